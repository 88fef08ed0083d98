package uk.cyvirel.seclosures

/** One closure, incident or lane closure, as parsed from a feed or read back from the cache. */
data class Closure(
    val id: String,
    val road: String,
    val description: String,
    val kind: Kind,
    val kindLabel: String,
    val active: Boolean,
    val start: Long?,
    val end: Long?,
    val lat: Double,
    val lng: Double,
    val daily: String? = null,
    val cause: String? = null,
    val line: List<Pair<Double, Double>> = emptyList(),
    val diversion: String? = null,
    val unplanned: Boolean = false,
    val note: String? = null,
    val situation: String? = null,
    /** How many other closures were merged into this one. */
    val otherLanes: Int = 0,
) {
    /** Active in the feed, started (or with no start) and not yet ended. */
    fun inForce(now: Long): Boolean =
        active && (start ?: now) <= now && (end ?: Long.MAX_VALUE) > now

    /** Works planned to last more than a week. */
    val longScheme: Boolean
        get() = start != null && end != null && end - start > 7 * 24 * 3_600_000L
}

/** A lat/lng box. */
data class Bounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    fun contains(lat: Double, lng: Double): Boolean = lat in south..north && lng in west..east

    companion object {
        /** London and the South East of England. */
        val SOUTH_EAST = Bounds(50.5, -1.95, 52.2, 1.8)
    }
}

/** The closures.tsv cache: one closure a line, fields tab-separated, `\N` for null. */
object ClosureCodec {

    private const val NULL = "\\N"

    fun encode(list: List<Closure>): String = list.joinToString("") { c ->
        listOf(
            c.id, c.road, c.description, c.kind.name, c.kindLabel, c.active.toString(),
            c.start?.toString(), c.end?.toString(), c.lat.toString(), c.lng.toString(), c.daily,
            c.cause, c.line.joinToString(";") { "${it.first},${it.second}" }, c.diversion,
            c.unplanned.toString(), c.note, c.situation, c.otherLanes.toString(),
        ).joinToString("\t") { it?.let(::escape) ?: NULL } + "\n"
    }

    fun decode(text: String): List<Closure> = text.lines().filter { it.isNotEmpty() }.map { row ->
        val f = row.split('\t').map { if (it == NULL) null else unescape(it) }
        Closure(
            id = f[0]!!, road = f[1]!!, description = f[2]!!, kind = Kind.valueOf(f[3]!!),
            kindLabel = f[4]!!, active = f[5].toBoolean(), start = f[6]?.toLong(), end = f[7]?.toLong(),
            lat = f[8]!!.toDouble(), lng = f[9]!!.toDouble(), daily = f[10], cause = f[11],
            line = f[12]!!.split(';').filter { it.isNotEmpty() }.map { p ->
                p.split(',').let { it[0].toDouble() to it[1].toDouble() }
            },
            diversion = f[13], unplanned = f[14].toBoolean(), note = f[15], situation = f[16],
            otherLanes = f[17]!!.toInt(),
        )
    }

    private fun escape(s: String) =
        s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")

    private fun unescape(s: String) = buildString {
        var i = 0
        while (i < s.length) {
            val ch = s[i++]
            if (ch != '\\') { append(ch); continue }
            append(when (val e = s[i++]) { 't' -> '\t'; 'n' -> '\n'; 'r' -> '\r'; else -> e })
        }
    }
}
