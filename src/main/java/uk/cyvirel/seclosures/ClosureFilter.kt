package uk.cyvirel.seclosures

/** Pure window/roads selection, grouping and sorting for [Closure]s. */
object ClosureFilter {

    // Carriageway direction words recognised in closure descriptions.
    private val DIRECTIONS = listOf("anticlockwise", "clockwise",
        "northbound", "southbound", "eastbound", "westbound")

    fun select(
        all: List<Closure>,
        now: Long,
        hoursAhead: Int,
        includeLanes: Boolean,
        roads: Set<String>,
        here: Pair<Double, Double>? = null,
        radiusMiles: Int = 100,
    ): List<Closure> {
        // The Long literal makes the multiply a Long, so 24 hours gives 86,400,000 ms without Int
        // overflow.
        val horizon = now + hoursAhead * 3_600_000L
        // Drop repeated ids, then MERGE near-duplicates ([merge]) and show once.
        return all
            .distinctBy { it.id }
            .filter { (it.end ?: Long.MAX_VALUE) >= now }   // hasn't ended: covers "ongoing now" too
            .filter { (it.start ?: Long.MIN_VALUE) <= horizon }
            .let { merge(it) }
            .filter { if (here != null) distanceTo(here, it) <= radiusMiles else Bounds.SOUTH_EAST.contains(it.lat, it.lng) }
            .filter { includeLanes || it.kind == Kind.FULL || it.kind == Kind.INCIDENT }
            // Road filter matches the exact road or its bracketed variant,
            // so "A12" also matches "A12(M)".
            .filter { c ->
                roads.isEmpty() || roads.any { r ->
                    val base = c.road.uppercase()
                    // Road names are compared uppercase. The "(" suffix keeps "A1" from matching
                    // "A12".
                    base == r || base.startsWith("$r(")
                }
            }
            .sortedWith(
                compareBy({ group(it, now) },          // in-force first
                    { if (it.kind != Kind.FULL && it.kind != Kind.INCIDENT) 1 else 0 },  // full closures before lanes
                    { distanceTo(here, it) },              // nearest the anchor first
                    { it.start ?: 0L },
                    { it.road })
            )
    }

    /** Distance from the anchor to the nearest point of a closure.
     *  0 when there is no anchor. */
    private fun distanceTo(here: Pair<Double, Double>?, c: Closure): Double =
        here?.let { milesBetween(it, c.nearestTo(it)) } ?: 0.0

    // ---- merging near-duplicates ------------------------------------------

    /**
     * Events in the SAME cluster are treated as the same real-world closure and
     * are merged into one entry. Two closures cluster when they overlap in time
     * AND are either the same `situation` within a few miles, or equally
     * planned/unplanned on the same base road, in the same carriageway
     * direction, and at the same place.
     */
    fun clusters(items: List<Closure>): List<List<Closure>> {
        // Union-find over index pairs: merging is transitive, A~B and B~C
        // give one group even if A, C never compare directly.
        val parent = IntArray(items.size) { it }
        // Path halving: each step re-points a node to its grandparent, so later lookups on the
        // same chain get shorter.
        fun find(i: Int): Int { var j = i; while (parent[j] != j) { parent[j] = parent[parent[j]]; j = parent[j] }; return j }
        fun union(a: Int, b: Int) { parent[find(a)] = find(b) }
        // Each unordered pair is compared once, so cost grows with the square of the list size.
        for (i in items.indices) for (j in i + 1 until items.size)
            if (sameEvent(items[i], items[j])) union(i, j)
        // Members keep their input order within each cluster.
        return items.indices.groupBy { find(it) }.values.map { idx -> idx.map(items::get) }
    }

    /** Whether two closures are near-duplicates of the same real event. */
    fun sameEvent(a: Closure, b: Closure): Boolean {
        // A missing start counts as open in the past and a missing end as never ending, so a null
        // always overlaps on that side.
        fun s(c: Closure) = c.start ?: Long.MIN_VALUE
        fun e(c: Closure) = c.end ?: Long.MAX_VALUE
        // Equal endpoints still count as overlapping, because only strict gaps are rejected.
        if (s(a) > e(b) || s(b) > e(a)) return false   // must overlap in time
        // Same upstream `situation` and roughly the same place → same event.
        if (a.situation != null && a.situation == b.situation &&
            milesBetween(a.lat to a.lng, b.lat to b.lng) <= 5.0) return true
        // Otherwise unplanned and scheduled never merge.
        if (a.unplanned != b.unplanned) return false
        val rb = roadBase(a.road); val rc = roadBase(b.road)
        // A blank road never merges on this path.
        if (rb.isEmpty() || rb != rc) return false
        // Carriageways that are both directional but opposite are different events.
        val da = direction(a.description); val dc = direction(b.description)
        // A closure with no direction word can still merge with a directional one.
        if (da != null && dc != null && da != dc) return false
        fun pts(c: Closure) = if (c.line.isEmpty()) listOf(c.lat to c.lng) else c.line
        val pa = pts(a); val pc = pts(b)
        // Positions farther apart than both lengths plus half a mile cannot touch.
        val endGap = milesBetween(a.lat to a.lng, b.lat to b.lng)
        // For example, two 1-mile lines allow their anchor points to be up to 2.5 miles apart.
        val contiguous = endGap <= lineMiles(pa) + lineMiles(pc) + 0.5
        if (!contiguous) return false
        // Touching means some pair of points, one from each closure, lies within a quarter mile.
        return pa.any { x -> pc.any { y -> milesBetween(x, y) <= 0.25 } }
    }

    /** Length in miles of a polyline; 0 for fewer than two points. */
    fun lineMiles(line: List<Pair<Double, Double>>) =
        line.zipWithNext(::milesBetween).sum()

    /** Collapse each cluster to one representative. Times take the widest;
     *  missing text fields are filled from other members.
     *
     *  `sameEvent` is chained transitively (union-find joins A~B and B~C
     *  into one cluster), so A and C may merge without a common time, and the
     *  displayed times are then the union. */
    fun merge(items: List<Closure>): List<Closure> = clusters(items).map { c ->
        // Representative = a full closure or incident first, then a non-slip-road
        // one, then an active one, then length.
        val best = c.maxWithOrNull(
            compareBy({ if (it.kind != Kind.FULL && it.kind != Kind.INCIDENT) 0 else 1 }, { if (Diversions.isSlip(it)) 0 else 1 },
                { if (it.active) 1 else 0 }, { lineMiles(it.line) })
        )!!
        if (c.size == 1) best else {
            val start     = if (c.any { it.start == null }) null else c.mapNotNull { it.start }.minOrNull()
            val end       = if (c.any { it.end == null }) null else c.mapNotNull { it.end }.maxOrNull()
            val unplanned = c.any { it.unplanned }
            // This counts every member except the representative.
            val lanes     = c.size - 1
            best.copy(
                start = start, end = end, unplanned = unplanned, otherLanes = lanes,
                cause = best.cause ?: c.firstNotNullOfOrNull { it.cause },
                note = best.note ?: c.firstNotNullOfOrNull { it.note },
                diversion = best.diversion ?: c.firstNotNullOfOrNull { it.diversion },
            )
        }
    }

    /** The raw closures that a (merged) card represents, re-derived from the
     *  unmerged set: the cluster containing a closure with the same `id`,
     *  or just [c] when there is none. */
    fun membersOf(c: Closure, all: List<Closure>): List<Closure> {
        // Ids are deduplicated as in select. Clusters are rebuilt from the whole list with no time
        // or area window.
        val cluster = clusters(all.distinctBy { it.id })
            .firstOrNull { group -> group.any { it.id == c.id } }
        return cluster ?: listOf(c)
    }

    /**
     * For example, "a1 (M)" becomes "A1(M)" and then "A1", so motorway and all-purpose stretches
     * compare equal.
     */
    private fun roadBase(r: String) = r.uppercase().replace(" ", "").replace("(M)", "")
    fun direction(text: String): String? {
        val t = text.lowercase()
        // Word boundaries stop "clockwise" matching inside "anticlockwise". The first match in
        // list order wins, not the first in the text.
        return DIRECTIONS.firstOrNull { Regex("""\b$it\b""").containsMatchIn(t) }
    }

    /**
     * inForce is tested first, so a long scheme that is in force sorts into group 0.
     */
    fun group(c: Closure, now: Long): Int = when {
        c.inForce(now) -> 0       // closed now
        c.longScheme -> 2         // long ongoing works: last
        else -> 1                 // not in force now
    }

    /**
     * For example, "a12, M25;;m11" gives {A12, M25, M11}. Empty input gives an empty set, which
     * select treats as no road filter.
     */
    fun parseRoads(text: String): Set<String> =
        text.split(',', ' ', ';').map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet()
}
