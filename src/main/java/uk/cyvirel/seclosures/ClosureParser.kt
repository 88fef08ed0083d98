package uk.cyvirel.seclosures

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.abs

/** Extracts [Closure]s from a DATEX II page, within bounds — or from our own server's compact JSON. */
object ClosureParser {

    /**
     * Captures a leading road number such as "M4", "a40" or "A1(M)" after optional whitespace;
     * group 1 holds the number alone, and text after it is ignored.
     */
    private val ROAD = Regex("^\\s*((?:M|A)\\d+(?:\\(M\\))?)", RegexOption.IGNORE_CASE)

    /** Parses a decoded DATEX II page; [bounds] drops everything outside the area of interest. */
    fun parsePage(json: Any?, bounds: Bounds): List<Closure> =
        json.obj()["D2Payload"].obj()["situation"].list().flatMap { sitAny ->
            val sit = sitAny.obj()
            // The situation id is passed to every record as a fallback id and is stored as each
            // closure's situation.
            val sitId = sit["idG"].str()
            sit["situationRecord"].list().flatMap { recAny ->
                recAny.obj().mapNotNull { (recKey, value) ->
                    val r = value as? Map<*, *> ?: return@mapNotNull null
                    parseRecord(recKey, r.obj(), sitId, bounds)
                }
            }
        }

    /** Parses the compact JSON published by our own server into closures. */
    fun fromServer(json: Any?): List<Closure> =
        json.obj()["closures"].list().mapNotNull { cAny ->
            val c = cAny.obj()
            // Reads any numeric field as Double; a missing or non-number value gives null.
            fun num(k: String): Double? = (c[k] as? Number)?.toDouble()
            // A server entry with no id, lat or lng is dropped whole; every other field falls back
            // to a default or null.
            val id = c["id"].str() ?: return@mapNotNull null
            val lat = num("lat") ?: return@mapNotNull null
            val lng = num("lng") ?: return@mapNotNull null
            // An unknown kind name makes valueOf throw, which runCatching turns into OTHER; start
            // and end numbers are truncated to Long.
            Closure(
                id = id,
                road = c["road"].str().orEmpty(),
                description = c["description"].str().orEmpty(),
                kind = runCatching { Kind.valueOf(c["kind"].str() ?: "OTHER") }.getOrDefault(Kind.OTHER),
                kindLabel = c["kindLabel"].str() ?: "Closure",
                active = c["active"] == true,
                start = num("start")?.toLong(),
                end = num("end")?.toLong(),
                lat = lat,
                lng = lng,
                daily = c["daily"].str(),
                cause = c["cause"].str(),
                line = c["line"].list().mapNotNull { pAny ->
                    val p = pAny.list()
                    // Each line point must be a list whose first two items are numbers; shorter or
                    // non-numeric entries are skipped.
                    val first = (p.getOrNull(0) as? Number)?.toDouble() ?: return@mapNotNull null
                    val second = (p.getOrNull(1) as? Number)?.toDouble() ?: return@mapNotNull null
                    first to second
                },
                diversion = c["diversion"].str(),
                unplanned = c["unplanned"] == true,
                note = c["note"].str(),
                situation = c["situation"].str(),
            )
        }

    /**
     * Returns null for suspended records or when no position lies inside bounds; otherwise builds
     * a closure placed at the located line's midpoint.
     */
    private fun parseRecord(recKey: String, r: Map<String, Any?>, sitId: String?, bounds: Bounds): Closure? {
        val validity = r["validity"].obj()
        // Any status other than "active", including null, yields an inactive closure, and only
        // "suspended" is rejected.
        val status = textOf(validity["validityStatus"])
        if (status == "suspended") return null                 // suspended records are skipped

        // Every line collected by collectPositions is non-empty, so the midpoint index is safe: 5
        // points give index 2, 4 points also give index 2.
        val located = locate(r["locationReference"], bounds) ?: return null
        val midpoint = located[located.size / 2]

        // The management type decides the kind; without one, the record's own type names an incident.
        val (kind, kindLabel) = when (val mgmt = textOf(r["roadOrCarriagewayOrLaneManagementType"])) {
            "carriagewayClosures", "roadClosed" -> Kind.FULL to "Road closed"
            "laneClosures" -> Kind.LANE to "Lane closure"
            // A record keyed "sitAbnormalTraffic" is labelled "Abnormal traffic"; an unlisted
            // management type such as "narrowLanes" becomes "Narrow lanes".
            null -> Kind.INCIDENT to humanize(recKey.removePrefix("sit"))
            else -> Kind.OTHER to humanize(mgmt)
        }

        val period = validity["validityTimeSpecification"].obj()
        // Missing or unparseable times become null rather than failing the record.
        val start = parseTime(period["overallStartTime"].str())
        val end = parseTime(period["overallEndTime"].str())
        val description = findText(r["locationReference"], "locationDescription").orEmpty()
        // Road comes from the description's leading number, then a roadNumber, then a roadName,
        // else empty; the roadName fallback keeps its case.
        val road = ROAD.find(description)?.groupValues?.get(1)?.uppercase()
            ?: findText(r["locationReference"], "roadNumber")?.uppercase()
            ?: findText(r["locationReference"], "roadName").orEmpty()
        // Times such as "08:00:00" are cut to "08:00", giving "08:00–17:00"; if either end is
        // missing there is no daily window.
        val daily = run {
            val from = findText(validity, "startTimeOfPeriod")?.take(5)
            val to = findText(validity, "endTimeOfPeriod")?.take(5)
            if (from != null && to != null) "$from–$to" else null
        }

        // The id falls back from the record's idG to the situation id to a hash of the description
        // plus start; a null start still yields a string ending "-null".
        return Closure(
            id = r["idG"].str() ?: sitId ?: "${description.hashCode()}-$start",
            road = road,
            description = description.ifBlank { road.ifBlank { "Unnamed location" } },
            kind = kind,
            kindLabel = kindLabel,
            active = status == "active",
            start = start,
            end = end,
            lat = midpoint.first,
            lng = midpoint.second,
            daily = daily,
            cause = findKey(r["cause"], "causeType")?.let(::textOf)?.let(::humanize),
            line = thin(located),
            diversion = findDiversion(r),
            note = findText(r["generalPublicComment"], "value") ?: findText(r, "generalPublicComment"),
            situation = sitId,
        )
    }

    /** Keeps long lines to 80 points: 79 evenly spaced samples plus the last point. */
    private fun thin(line: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        // Lines of 80 points or fewer are kept unchanged.
        if (line.size <= 80) return line
        // For 158 points the step is 2.0, sampling indices 0, 2 … 156, then the last point 157,
        // giving 80; the largest sampled index is below the size because 78 × step < size.
        val step = line.size / 79.0
        return (0 until 79).map { line[(it * step).toInt()] } + line.last()
    }

    /** Best guess at a diversion route anywhere in the record — text under a key naming a diversion
     *  first, then any text of decent length mentioning a diversion or detour. */
    fun findDiversion(r: Any?): String? {
        // walk flattens the record into (key, string) pairs in document order; strings inside a
        // list take the list's key.
        val strings = buildList { walk(this, "", r) }
        strings.firstOrNull { (key, value) ->
            key.contains("diversion", ignoreCase = true) && value.length > 12 && ' ' in value
        }?.let { return it.second.trim() }
        // Fallback pass ignores keys, so text like "Follow the diversion via A40" matches on
        // "divers".
        return strings.map { it.second }.firstOrNull { s ->
            s.length > 12 && ' ' in s && (s.contains("divers", true) || s.contains("detour", true))
        }?.trim()
    }

    /**
     * Numbers, booleans and nulls are ignored; only strings are collected.
     */
    private fun walk(out: MutableList<Pair<String, String>>, key: String, v: Any?) {
        when (v) {
            is String -> out.add(key to v)
            is Map<*, *> -> v.forEach { (k, value) -> walk(out, k.toString(), value) }
            is List<*> -> v.forEach { walk(out, key, it) }
            else -> {}
        }
    }

    /** Returns the first collected coordinate line with a point inside [bounds]. */
    private fun locate(loc: Any?, bounds: Bounds): List<Pair<Double, Double>>? {
        val lines = mutableListOf<List<Pair<Double, Double>>>()
        collectPositions(loc, lines)
        // Only the first line with any in-bounds point is returned, even if later lines lie wholly
        // inside.
        return lines.firstOrNull { line -> line.any { bounds.contains(it.first, it.second) } }
    }

    /** Gathers positions grouped by the line they belong to, in document order. */
    private fun collectPositions(v: Any?, out: MutableList<List<Pair<Double, Double>>>) {
        when (v) {
            is Map<*, *> -> {
                val m = v.obj()
                val lat = (m["latitude"] as? Number)?.toDouble()
                val lng = (m["longitude"] as? Number)?.toDouble()
                // A map with numeric latitude and longitude becomes a one-point line, and its
                // children are still searched.
                if (lat != null && lng != null) out += listOf(lat to lng)
                m.forEach { (k, child) ->
                    if (k == "posList" && child is String) {
                        // Non-numeric tokens are dropped before pairing; "51.5 -0.1 51.6 -0.2"
                        // yields two points, and a trailing odd number is ignored because the
                        // range stops at size − 1.
                        val nums = child.trim().split(Regex("\\s+")).mapNotNull { it.toDoubleOrNull() }
                        val line = (0 until nums.size - 1 step 2)
                            .map { nums[it] to nums[it + 1] }
                            .filter { abs(it.first) <= 90.0 } // drop points whose first value can't be a latitude
                        if (line.isNotEmpty()) out += line
                    } else collectPositions(child, out)
                }
            }
            is List<*> -> v.forEach { collectPositions(it, out) }
            else -> {}
        }
    }

    /** Recursive search for the first value under [key], whatever depth it sits at. */
    fun findKey(v: Any?, key: String): Any? = when (v) {
        is Map<*, *> -> if (key in v) v[key] else v.values.firstNotNullOfOrNull { findKey(it, key) }
        is List<*> -> v.firstNotNullOfOrNull { findKey(it, key) }
        else -> null
    }

    /**
     * Text is trimmed, and blank text counts as absent.
     */
    private fun findText(v: Any?, key: String): String? =
        findKey(v, key)?.let(::textOf)?.trim()?.ifBlank { null }

    /**
     * Deliberately lenient: takes `value`, then `values`, then the first text found anywhere inside.
     */
    fun textOf(v: Any?): String? = when (v) {
        is String -> v
        is Map<*, *> -> textOf(v["value"])
            ?: textOf(v["values"])
            ?: v.values.firstNotNullOfOrNull { textOf(it) }
        is List<*> -> v.firstNotNullOfOrNull { textOf(it) }
        else -> null
    }

    /** "roadworks" → "Roadworks", "newIncident" → "New incident" — readable fallback labels. */
    fun humanize(camel: String): String {
        // Only a lowercase-then-uppercase boundary gets a space, so "newIncident" becomes "new
        // incident" before capitalising, while "ABC" stays one word.
        val words = camel.replace(Regex("([a-z])([A-Z])"), "$1 $2").lowercase(Locale.UK)
        return words.replaceFirstChar { it.titlecase(Locale.UK) }
    }

    /**
     * Text with an offset or Z parses first; text without an offset is read as UTC; anything else,
     * or blank or null input, gives null.
     */
    fun parseTime(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        return try {
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        } catch (e: Exception) {
            try {
                LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (e: Exception) {
                null
            }
        }
    }
}
