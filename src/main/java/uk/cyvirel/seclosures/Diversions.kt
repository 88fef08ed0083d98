package uk.cyvirel.seclosures

import java.net.URLEncoder
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Planned-event DIVERSIONS, from National Highways' Diversion Route Data Service.
 *
 * This is a separate data source from the live closures feed, with its own
 * parser and model.
 */
object Diversions {
    // ArcGIS feature service holding the diversion stretches, routes and restriction points.
    val SERVICE: String = System.getProperty("seclosures.diversions") ?:
        "https://services-eu1.arcgis.com/mZXeBXkkZpekxjXT/arcgis/rest/services/" +
        "Diversion_Route_Data_Service_(Production_View)/FeatureServer"
    const val LAYER_STRETCH = 1
    const val LAYER_ROUTE = 2
    const val LAYER_POINT = 3

    /**
     * Slip-road closures (junction exits/entries, links), detected from the
     * closure's wording.
     */
    private val SLIP = Regex(
        """\b(exit|entry|slip|slips|link road|connector|on-slip|off-slip|access from|access to)\b""",
        RegexOption.IGNORE_CASE)

    /** True when a closure looks like a junction-slip closure. */
    fun isSlip(c: Closure): Boolean = SLIP.containsMatchIn(c.description)

    /** WGS84 bbox query URL for one feature layer. Limiting to the corridor's
     *  bbox keeps each response small (the feed is filtered server-side). */
    fun queryUrl(layer: Int, line: List<Pair<Double, Double>>, pad: Double): String {
        val s = (line.minOf { it.first }) - pad
        val n = (line.maxOf { it.first }) + pad
        // At UK latitudes a degree of longitude is about 0.62 of a degree of latitude, so 1.6×
        // gives similar padding in metres. An empty line throws here.
        val w = (line.minOf { it.second }) - 1.6 * pad   // longitude padded wider
        val e = (line.maxOf { it.second }) + 1.6 * pad
        // The envelope order is xmin,ymin,xmax,ymax (lng,lat). resultRecordCount caps each
        // response at 300 features.
        val p = linkedMapOf(
            "where" to "1=1", "outFields" to "*", "f" to "geojson",
            "geometry" to "$w,$s,$e,$n",
            "geometryType" to "esriGeometryEnvelope", "inSR" to "4326",
            "outSR" to "4326", "spatialRel" to "esriSpatialRelIntersects",
            "resultRecordCount" to "300")
        return "$SERVICE/$layer/query?" + p.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
    }

    // ---- model -----------------------------------------------------------------
    /** A section of closed carriageway a diversion route leaves from. */
    data class Stretch(val guid: String, val road: String, val direction: String,
                       val from: String, val to: String, val line: List<Pair<Double, Double>>)

    /** One posted diversion route. [symbol] is its signage symbol. */
    data class Route(
        val guid: String, val stretchGuid: String, val id: String, val description: String,
        val number: Int, val symbol: String, val miles: Double?, val minutes: Int?,
        val heightLimit: Double?, val weightLimit: Double?, val widthLimit: Double?, val lengthLimit: Double?,
        val from: String, val to: String, val line: List<Pair<Double, Double>>)

    /** A restriction posted on a route (e.g. height/weight). */
    data class Restriction(
        val routeGuid: String, val type: String, val value: Double?, val unit: String,
        val at: Pair<Double, Double>?)

    data class Match(
        val stretches: List<Stretch>, val routes: List<Route>,
        val unsuitable: List<Route>,
        val restrictions: List<Restriction>,
        val slipOnly: Boolean = false)

    // ---- geometry --------------------------------------------------------------
    private fun guid(v: Any?) = (v as? String)?.trim('{', '}')?.lowercase() ?: ""
    private fun Any?.num() = (this as? Number)?.toDouble()
    private fun line(geom: Any?): List<Pair<Double, Double>> {
        val g = geom.obj()
        return when (g["type"]) {
            "LineString" -> linePts(g["coordinates"])
            "MultiLineString" -> g["coordinates"].list().flatMap { linePts(it) }
            "Point" -> linePts(listOf(g["coordinates"]))
            else -> emptyList()
        }
    }
    private fun linePts(arr: Any?): List<Pair<Double, Double>> = arr.list().mapNotNull {
        val c = it.list(); val lng = c.getOrNull(0).num(); val lat = c.getOrNull(1).num()
        // GeoJSON positions are [lng, lat]. They are stored as lat to lng, and malformed positions
        // are skipped.
        if (lat != null && lng != null) lat to lng else null
    }

    fun parseStretches(json: Any?): List<Stretch> =
        json.obj()["features"].list().mapNotNull { f ->
            val p = f.obj()["properties"].obj(); val l = line(f.obj()["geometry"])
            // Lines with fewer than two points are dropped, which includes every Point geometry.
            if (l.size < 2) null
            else Stretch(guid(p["SRNClosureStretchGUID"]),
                p["RoadName"].str() ?: "", p["Direction"].str() ?: "",
                p["JunctionNumberFrom"].str() ?: "", p["JunctionNumberTo"].str() ?: "", l)
        }

    fun parseRoutes(json: Any?): List<Route> =
        json.obj()["features"].list().mapNotNull { f ->
            val p = f.obj()["properties"].obj()
            // Any non-null decommission time drops the route.
            if (p["DecommissionedDatetime"] != null) null else {
            val l = line(f.obj()["geometry"]); if (l.size < 2) null else Route(
                guid(p["DiversionRouteGUID"]), guid(p["SRNClosureStretchGUID"]),
                p["DiversionRouteID"].str() ?: "", p["Description"].str() ?: "",
                p["RouteNumber"].num()?.toInt() ?: 1, p["SignageSymbol"].str() ?: "",
                p["RouteLengthMiles"].num(), p["EstimatedTravelTime"].num()?.toInt(),
                p["HeightLimitMetres"].num()?.takeIf { it > 0 }, p["WeightLimitTonnes"].num()?.takeIf { it > 0 },
                p["WidthLimitMetres"].num()?.takeIf { it > 0 }, p["LengthLimitMetres"].num()?.takeIf { it > 0 },
                p["JunctionFrom"].str() ?: "", p["JunctionTo"].str() ?: "", l)
            }
        }

    fun parseRestrictions(json: Any?): List<Restriction> =
        json.obj()["features"].list().map { f ->
            val p = f.obj()["properties"].obj()
            // Restrictions are never dropped, and at stays null when there is no geometry.
            Restriction(guid(p["DiversionRouteGUID"]), p["RestrictionType"].str() ?: "Restriction",
                p["MeasureValue"].num(), p["MeasureUnit"].str() ?: "",
                line(f.obj()["geometry"]).firstOrNull())
        }

    // ---- matching to a closure -------------------------------------------------
    /** Metres between two WGS84 points (flat-earth; fine at corridor scale). */
    fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        // About 111,320 m per degree of latitude. Longitude is scaled by cos of the mean latitude.
        val k = 111_320.0
        val dx = (b.second - a.second) * k * cos(Math.toRadians((a.first + b.first) / 2))
        val dy = (b.first - a.first) * k
        return sqrt(dx * dx + dy * dy)
    }
    /** TRUE shortest distance (metres) from [p] to the polyline [line] — point to
     *  each SEGMENT, not just vertices. */
    fun toLine(p: Pair<Double, Double>, line: List<Pair<Double, Double>>): Double {
        // An empty line returns Double.MAX_VALUE.
        if (line.size == 1) return metres(p, line[0])
        // project in a local flat frame (metres) and clamp to each segment
        val k = 111_320.0
        // The frame is centred on p and uses p's latitude for longitude scale. An empty line skips
        // the loop and returns Double.MAX_VALUE.
        val cosLat = cos(Math.toRadians(p.first))
        fun xy(q: Pair<Double, Double>) = ((q.second - p.second) * k * cosLat) to ((q.first - p.first) * k)
        var best = Double.MAX_VALUE
        for (i in 0 until line.size - 1) {
            val (ax, ay) = xy(line[i]); val (bx, by) = xy(line[i + 1])
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            // With p at the origin of this frame, t projects it onto the segment and is clamped to
            // 0..1 so the nearest point stays between the two ends. A zero-length segment uses its
            // start point.
            val t = if (len2 == 0.0) 0.0 else (((0 - ax) * dx + (0 - ay) * dy) / len2).coerceIn(0.0, 1.0)
            val cx = ax + t * dx; val cy = ay + t * dy
            best = minOf(best, sqrt(cx * cx + cy * cy))
        }
        return best
    }

    /** Points along [line] roughly every [step] metres, keeping every vertex. */
    fun sample(line: List<Pair<Double, Double>>, step: Double = 100.0): List<Pair<Double, Double>> {
        if (line.size < 2) return line
        val out = mutableListOf(line.first())
        for (i in 0 until line.size - 1) {
            val a = line[i]; val b = line[i + 1]
            val n = (metres(a, b) / step).toInt()
            // Spreads n interior points evenly, e.g. 350 m at a 100 m step gives n = 3 at quarters
            // (about 87.5 m apart). Segments under one step add no interior points.
            for (j in 1..n) { val t = j / (n + 1).toDouble()
                out.add((a.first + (b.first - a.first) * t) to (a.second + (b.second - a.second) * t)) }
            out.add(b)
        }
        return out
    }

    /** The base road ref, upper-cased without spaces or "(M)" — "A1(M)" -> "A1", "A46" -> "A46". */
    private fun roadBase(r: String) = r.uppercase().replace(" ", "").replace("(M)", "")

    /** A line's unit heading (east,north) from its first to last vertex. */
    private fun heading(line: List<Pair<Double, Double>>): Pair<Double, Double>? {
        val a = line.first(); val b = line.last()
        if (metres(a, b) < 150) return null                  // too short to read a direction from
        // Longitude is scaled by cos(latitude) so east and north are in comparable units. len is
        // non-zero because the ends are at least 150 m apart.
        val dx = (b.second - a.second) * cos(Math.toRadians(a.first)); val dy = b.first - a.first
        val len = sqrt(dx * dx + dy * dy)
        return dx / len to dy / len
    }

    /** Diversion stretches belonging to [closure]. Geometry alone is not enough,
     *  so candidates must ALSO share the road ref and agree in heading — that is
     *  what stops a short parallel slip road through a motorway junction matching
     *  the motorway it joins. */
    fun matchStretches(closure: Closure, stretches: List<Stretch>, tolerance: Double = 120.0): List<Stretch> {
        // A closure without a drawn line is matched from its single point.
        val cl = closure.line.ifEmpty { listOf(closure.lat to closure.lng) }
        val road = roadBase(closure.road)
        val samples = sample(cl)
        val ch = heading(cl)
        val dir = ClosureFilter.direction(closure.description)
        return stretches.filter { s ->
            // road (+direction when both sides state one) — stops the parallel sibling carriageway
            if (road.isNotEmpty() && roadBase(s.road) != road) return@filter false
            val sd = ClosureFilter.direction(s.direction)
            if (dir != null && sd != null && dir != sd) return@filter false
            // heading agreement — rejects stretches running against or across the closure
            val sh = heading(s.line)
            // The unit headings' dot product is the cosine of the angle between them. Below 0.3
            // means more than about 72° apart, so crossing or opposing stretches are dropped.
            if (ch != null && sh != null && (ch.first * sh.first + ch.second * sh.second) < 0.3) return@filter false
            // geometry: enough of the closure runs alongside the stretch, or enough of the stretch along the closure
            val onStretch = samples.count { toLine(it, s.line) <= tolerance }.toDouble() / samples.size
            val ss = sample(s.line)
            val stretchCovered = ss.count { toLine(it, cl) <= tolerance }.toDouble() / ss.size
            onStretch >= 0.5 || stretchCovered >= 0.5
        }.sortedBy { s -> samples.indexOfFirst { toLine(it, s.line) <= tolerance }.let { if (it < 0) Int.MAX_VALUE else it } }
    }

    /** True when [r]'s height and weight limits (where posted) clear the vehicle. */
    fun suits(r: Route, heightM: Double, weightT: Double): Boolean =
        (r.heightLimit == null || r.heightLimit >= heightM) &&
        (r.weightLimit == null || r.weightLimit >= weightT)

    /** The routes worth showing for this closure: per matching stretch, the
     *  lowest-numbered route the vehicle can use. Where none suits, the
     *  lowest-numbered route is kept as "unsuitable" instead. */
    fun choose(stretches: List<Stretch>, routes: List<Route>, restrictions: List<Restriction>,
               heightM: Double, weightT: Double): Match {
        val picked = mutableListOf<Route>(); val unsuitable = mutableListOf<Route>()
        for (s in stretches) {
            val forStretch = routes.filter { it.stretchGuid == s.guid }.sortedBy { it.number }
            if (forStretch.isEmpty()) continue
            // Takes the lowest-numbered route that passes both its own limits and every
            // restriction point posted on it.
            val ok = forStretch.firstOrNull { r -> suits(r, heightM, weightT) &&
                restrictions.none { x -> x.routeGuid == r.guid && blocks(x, heightM, weightT) } }
            if (ok != null) picked.add(ok) else unsuitable.add(forStretch.first())
        }
        val shown = (picked + unsuitable).map { it.guid }.toSet()
        // Only restrictions on shown routes are kept, and slipOnly stays false here.
        return Match(stretches, picked, unsuitable, restrictions.filter { it.routeGuid in shown })
    }

    /** Does a posted restriction actually bite at the vehicle's size? Only height
     *  and weight restrictions are tested. */
    fun blocks(r: Restriction, heightM: Double, weightT: Double): Boolean {
        // A restriction with no value never blocks.
        val v = r.value ?: return false
        val t = r.type.lowercase(); val unit = r.unit.lowercase()
        return when {
            // Feet and inches are converted to metres, and any other unit is taken as metres. A
            // limit equal to the vehicle height does not block.
            t.contains("height") -> (if (unit.startsWith("ft") || unit.startsWith("feet")) v * 0.3048
                                     else if (unit.startsWith("in")) v * 0.0254 else v) < heightM
            // The value is compared as tonnes without reading the unit.
            t.contains("weight") -> v < weightT
            else -> false
        }
    }

    // ---- driving to the diversion ----------------------------------------------
    /** A Google Maps driving URL along the drawn path of [routes]. Only routes
     *  whose ends join (within 1 km) are chained; up to [via] waypoints are taken
     *  from the middle of the path, each the point farthest from the closure. */
    fun googleUrl(routes: List<Route>, closureLine: List<Pair<Double, Double>>, via: Int = 3): String? {
        val chain = mutableListOf<Route>()
        for (r in routes) {
            // Chaining stops at the first gap of 1 km or more. Later routes are dropped even if
            // they join each other.
            if (chain.isEmpty() || metres(chain.last().line.last(), r.line.first()) < 1000) chain.add(r)
            else break
        }
        val line = chain.flatMap { it.line }
        if (line.size < 2) return null
        // Waypoints come from the middle 70% of the path, where it must avoid the closure.
        val pts = sample(line, 150.0)
        // With 20 sampled points and via = 3: from = 3, to = 17, 14 middle points in chunks of 5,
        // 5 and 4, giving 3 waypoints. The floor of from + via keeps short paths from yielding an
        // empty middle.
        val from = (pts.size * 0.15).toInt(); val to = (pts.size * 0.85).toInt().coerceAtLeast(from + via)
        // The start is clamped below pts.size, so the middle always holds at least one point.
        val middle = pts.subList(from.coerceAtMost(pts.size - 1), to.coerceAtMost(pts.size))
        val cl = closureLine.ifEmpty { listOf(line.first()) }
        val points = middle.chunked(((middle.size + via - 1) / via).coerceAtLeast(1))
            .map { part -> part.maxByOrNull { toLine(it, cl) }!! }.take(via)
        // Locale.UK forces a '.' decimal point, and %%2C writes an encoded comma between latitude
        // and longitude.
        fun ll(p: Pair<Double, Double>) = "%.5f%%2C%.5f".format(Locale.UK, p.first, p.second)
        return "https://www.google.com/maps/dir/?api=1&origin=${ll(line.first())}" +
            "&destination=${ll(line.last())}" +
            (if (points.isEmpty()) "" else "&waypoints=" + points.joinToString("%7C") { ll(it) }) +
            "&travelmode=driving"
    }

    // ---- presentation ----------------------------------------------------------
    /** Symbol -> a tiny glyph + word, so it reads at a glance. */
    fun symbolText(s: String): String {
        val l = s.lowercase()
        // "open" is treated as hollow as well.
        val hollow = l.contains("hollow") || l.contains("open")
        // Unrecognised symbols are returned as given, and blank ones become "diversion".
        return when {
            l.contains("diamond") -> if (hollow) "◇" to "hollow diamond" else "◆" to "solid diamond"
            l.contains("circle") -> if (hollow) "○" to "hollow circle" else "●" to "solid circle"
            l.contains("square") -> if (hollow) "□" to "hollow square" else "■" to "solid square"
            l.contains("triangle") -> if (hollow) "△" to "hollow triangle" else "▲" to "solid triangle"
            l.startsWith("x") || l.contains("cross") -> "✕" to "cross"
            else -> return s.ifBlank { "diversion" }
        }.let { (g, w) -> "$g $w" }
    }

    /** "Follow the ◆ solid diamond · 2.1 mi · about 4 min" */
    fun summary(r: Route): String {
        val bits = mutableListOf("Follow the ${symbolText(r.symbol)}")
        r.miles?.let { bits.add("%.1f mi".format(Locale.UK, it)) }
        r.minutes?.let { bits.add("about $it min") }
        return bits.joinToString(" · ")
    }
    /** 4.20 m as "13'9"" — feet and inches, rounded to the nearest inch. */
    fun feetInches(m: Double): String {
        // 4.20 m / 0.0254 = 165.35, which rounds to 165 in, i.e. 13'9".
        val totalIn = Math.round(m / 0.0254).toInt()
        return "${totalIn / 12}'${totalIn % 12}\""
    }
    /** Accepts "3.90", "13'6"", "13 ft 6 in", "4 m" — returns metres. */
    fun parseHeight(text: String): Double? {
        val t = text.trim().lowercase()
        // Feet must be a whole number, and inches are optional and may be decimal, e.g. "13'6"" ->
        // 162 in -> 4.11 m.
        Regex("""^(\d+)\s*(?:'|ft|feet)\s*(\d+(?:\.\d+)?)?\s*(?:"|in|inch|inches)?$""").find(t)?.let {
            val ft = it.groupValues[1].toDouble(); val inch = it.groupValues[2].toDoubleOrNull() ?: 0.0
            return (ft * 12 + inch) * 0.0254
        }
        Regex("""^(\d+(?:\.\d+)?)\s*m$""").find(t)?.let { return it.groupValues[1].toDouble() }
        // A bare number over 6 is taken as feet, e.g. "13.5" -> 4.11 m. Anything up to 6 stays
        // metres.
        return t.toDoubleOrNull()?.let { v -> if (v > 6) v * 0.3048 else v }   // bare number: read as m or ft
    }
}
