/*
 * Shows one road closure. It looks the closure up from the intent, merges the closure's members,
 * fills the text views with its kind, timing and reason, and draws it on a MapLibre map. The
 * official diversion is fetched on a background thread and stored in `diversion`. The fetch and
 * the style load can finish in either order, so the diversion is drawn by whichever finishes last,
 * and drawDiversion's source check stops a second draw. Buttons open a pin, or the diversion or a
 * detour in an external app. Every lifecycle callback is forwarded to the MapView.
 */
package uk.cyvirel.seclosures

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.module.http.HttpRequestUtil
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.lineCap
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineJoin
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Details of one closure: its kind, timing, reason, the official
 * National Highways diversion and a map of the closure.
 *
 * The closure id arrives as a `seclosures://closure/<id>` deep link or
 * as the `id` extra.
 */
class DetailActivity : Activity() {

    /**
     * Set by loadStyle once the map is ready. The diversion thread checks it for null to tell
     * whether it can draw yet.
     */
    private var map: MapLibreMap? = null
    /**
     * Assigned only inside the setStyle callback, so a non-null value means the style has finished
     * loading and layers can be added.
     */
    private var style: Style? = null
    private var mapView: MapView? = null
    private var closure: Closure? = null
    /**
     * Written only on the UI thread, after the fetch. Both the diversion button's click handler
     * and loadStyle read it from there.
     */
    private var diversion: Diversions.Match? = null
    /** Line of every member of the closure (a point where a member has no line). */
    private var lines: List<List<Pair<Double, Double>>> = emptyList()

    /**
     * If no closure can be found for the id, the activity finishes before any view is filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre has to be initialised before setContentView inflates the layout's MapView.
        MapLibre.getInstance(this)
        // Map requests go through this client.
        HttpRequestUtil.setOkHttpClient(
            OkHttpClient.Builder().addNetworkInterceptor(Interceptor { chain -> chain.proceed(chain.request()) }).build(),
        )
        setContentView(R.layout.activity_detail)
        Brand.apply(this, "Closure details")

        val repo = Repository(this)
        // The deep link's last path segment comes first; the `id` extra is used only when there is
        // no data URI. If neither is present, id is null and the activity finishes.
        val id = intent.data?.lastPathSegment ?: intent.getStringExtra(EXTRA_ID)
        val c = id?.let { repo.find(it) }
        if (c == null) { finish(); return }

        // Merge the members of the closure into one, and keep each
        // member's line for the map.
        val members = repo.members(c)
        // The first merged closure is used; when merge yields nothing, the closure that was looked
        // up is used instead.
        val thisClosure = ClosureFilter.merge(members).firstOrNull() ?: c
        // A member with an empty line becomes a one-point list of its lat/lng. draw() then drops
        // it from the line layer but still counts it when framing.
        lines = members.map { m -> m.line.ifEmpty { listOf(m.lat to m.lng) } }
        // May be null. In that case the distance prefix is left out and no "me" dot is drawn.
        val here = repo.here()
        // A single timestamp is used for every timing check below, so in-force state and the
        // clear-by text agree.
        val now = System.currentTimeMillis()

        findViewById<TextView>(R.id.detail_title).text = thisClosure.description
        val dist = if (here != null) {
            // Measures to the closure's nearestTo(here), not to its stored lat/lng, and is
            // followed by " away · " ahead of the timing text.
            Format.miles(milesBetween(here, thisClosure.nearestTo(here))) + " away · "
        } else ""
        findViewById<TextView>(R.id.detail_kind).text =
            ((if (thisClosure.unplanned) "INCIDENT · " else "PLANNED · ") + thisClosure.kindLabel)
                .uppercase()
        // mutate() keeps this tint from changing other drawables loaded from the same background
        // resource.
        findViewById<View>(R.id.detail_kind).background.mutate().setTint(
            when {
                thisClosure.unplanned -> Colours.RED
                // Incidents are red, lane and other closures grey, and everything else amber.
                // Because the unplanned check comes first, an unplanned lane closure is still red.
                thisClosure.kind == Kind.LANE || thisClosure.kind == Kind.OTHER -> Colours.GREY
                else -> Colours.AMBER
            },
        )
        // The start is only mentioned while the closure is in force.
        findViewById<TextView>(R.id.detail_when).text = dist + (
            Format.clearBy(thisClosure, now)?.let { clearBy ->
                listOfNotNull(
                    thisClosure.start?.takeIf { thisClosure.inForce(now) }
                        ?.let { "Started " + Format.at(it, now) },
                    clearBy,
                ).joinToString(" · ")
            }
                ?: Format.timing(thisClosure, now)
            )

        // Holds the descriptions of the other merged members, with duplicates removed, for the
        // "Also part of this closure" list.
        val others = members.filter { it.id != thisClosure.id }.map { it.description }.distinct()
        // Up to three parts joined by newlines. The note is skipped when it equals the closure's
        // diversion text, because diversionText already shows that as "Notice:".
        val reason = listOfNotNull(
            thisClosure.cause?.let { "Reason: $it" },
            thisClosure.note?.takeIf { it != thisClosure.diversion },
            others.takeIf { it.isNotEmpty() }
                ?.joinToString("\n", prefix = "Also part of this closure:\n") { "• $it" },
        ).joinToString("\n")
        findViewById<TextView>(R.id.detail_cause).apply {
            text = reason
            // The whole view is hidden when no part survived, rather than showing an empty box.
            visibility = if (reason.isBlank()) View.GONE else View.VISIBLE
        }

        closure = thisClosure
        val diversionView = findViewById<TextView>(R.id.detail_diversion)
        // This placeholder stays until the background fetch posts its result.
        diversionView.text = "Looking up the official National Highways diversion…"

        // Fetch the diversion off the main thread and show it when it's in.
        Thread {
            // Any exception becomes null, which diversionText shows as the couldn't-reach message.
            val m = try { repo.officialDiversion(thisClosure) } catch (e: Exception) { null }
            runOnUiThread {
                // The user may have left (or the activity died) while we
                // were fetching; touching its views then crashes.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Stored before drawing so that a style load finishing later can still draw it
                // from loadStyle.
                diversion = m
                diversionView.text = diversionText(
                    thisClosure, m, repo.vehicleHeightM, repo.vehicleWeightT,
                )
                // Only offer the diversion when there's one to give.
                if (m != null && (m.routes.isNotEmpty() || m.unsuitable.isNotEmpty())) {
                    findViewById<Button>(R.id.btn_around).apply {
                        text = "↪ Diversion"; visibility = View.VISIBLE
                    }
                }
                // If the style hasn't loaded yet, nothing is drawn here; loadStyle's callback
                // draws it from `diversion` later.
                val s = style; val mp = map
                if (s != null && mp != null && m != null) {
                    drawDiversion(mp, s, thisClosure, m, repo.here())
                }
            }
        }.start()

        // "Around" opens the official diversion in Google (the unsuitable
        // routes when there are no others), falling back to a detour
        // around the closure when there is no diversion.
        findViewById<Button>(R.id.btn_pin).setOnClickListener { open(Format.mapUrl(thisClosure)) }
        findViewById<Button>(R.id.btn_around).apply {
            setOnClickListener {
                // Routes are preferred and unsuitable routes are the fallback. The elvis falls
                // back to the detour URL whenever this let yields null, for example before the
                // fetch has finished.
                val target = diversion?.let {
                    val stops = it.routes.ifEmpty { it.unsuitable }
                    Diversions.googleUrl(
                        stops,
                        thisClosure.line.ifEmpty { listOf(thisClosure.lat to thisClosure.lng) },
                    )
                } ?: Format.aroundUrl(thisClosure)
                // A null target, meaning neither a diversion link nor a detour, makes the tap do
                // nothing.
                if (target != null) open(target)
            }
            // Hidden at start only when there is no detour URL. The diversion result can still
            // reveal the button.
            if (Format.aroundUrl(thisClosure) == null) visibility = View.GONE
        }

        Look.paint(findViewById(R.id.detail_root), this)

        // The MapView's onCreate must run before getMapAsync; the lifecycle overrides below
        // forward the remaining callbacks.
        mapView = findViewById<MapView>(R.id.map).also { mv ->
            mv.onCreate(savedInstanceState)
            mv.getMapAsync { m ->
                m.uiSettings.isRotateGesturesEnabled = false
                m.uiSettings.isTiltGesturesEnabled = false
                // `here` is the value captured at creation, not re-read when the map becomes
                // ready.
                loadStyle(m, Look.mapStyle(this), thisClosure, here)
            }
        }
    }

    /**
     * Loads the style, then draws the closure; a diversion that arrived before the style is drawn
     * as well.
     */
    private fun loadStyle(map: MapLibreMap, url: String, c: Closure, here: Pair<Double, Double>?) {
        // Stored before setStyle so the diversion thread sees a map, but it still waits for
        // `style` before drawing.
        this.map = map
        map.setStyle(Style.Builder().fromUri(url)) { s ->
            style = s
            draw(map, s, c, here)
            // The diversion can arrive before the style has loaded: draw
            // it here too.
            diversion?.let { drawDiversion(map, s, c, it, here) }
        }
    }

    /**
     * Builds the diversion text by joining lines with newlines. Exactly one of four cases is
     * chosen (no data, slip road only, routes or unsuitable routes, nothing mapped), then the
     * notice is added when there is one.
     */
    private fun diversionText(
        c: Closure,
        m: Diversions.Match?,
        heightM: Double,
        weightT: Double,
    ) = buildList {
        // Height goes through Diversions.feetInches, and the weight is truncated by toInt, so 7.9
        // t shows as "7 t".
        val lorry = "${Diversions.feetInches(heightM)} / ${weightT.toInt()} t"
        if (m == null) add("Couldn't reach National Highways' diversion data just now.")
        else if (m.slipOnly) add(
            "Slip road closure only: the main carriageway stays open. Carry on to the " +
                "next junction and come back on yourself, or follow the yellow " +
                "diversion signs. \"Route around\" shows that in Google.",
        )
        else if (m.routes.isNotEmpty() || m.unsuitable.isNotEmpty()) {
            // This heading appears only when at least one usable or unsuitable route exists.
            add("OFFICIAL DIVERSION · blue on the map")
            m.routes.forEachIndexed { i, r ->
                val n = if (m.routes.size > 1) "${i + 1}. " else ""
                add("$n${Diversions.summary(r)}")
                add(r.description)
            }
            m.unsuitable.forEach { r ->
                // The route's own limits, or else the restrictions tied to it.
                val why = listOfNotNull(
                    r.heightLimit?.let { "height limit ${Diversions.feetInches(it)}" },
                    r.weightLimit?.let { "weight limit ${it.toInt()} t" },
                ).ifEmpty {
                    // Only when the route has neither limit are the match's restrictions with this
                    // route's guid used. A restriction of type "HEIGHT", value 4.4 and unit "m"
                    // becomes "height 4.4m", and a null value leaves just the type and unit.
                    m.restrictions.filter { it.routeGuid == r.guid }
                        .map { "${it.type.lowercase()} ${it.value ?: ""}${it.unit}" }
                }
                add("⚠ ${r.description}: the official route " +
                    "(${Diversions.symbolText(r.symbol)}) has a ${why.joinToString(", ")} — " +
                    "not suitable for your $lorry.")
            }
        } else add("No official diversion is mapped for this exact section " +
            "(often the case for slip roads).")
        // Added after whichever case ran, so the notice shows even when the lookup failed.
        c.diversion?.let { add("Notice: $it") }
    }.joinToString("\n")

    /**
     * Draws the diversion routes over the map (blue where usable, orange
     * where unsuitable) and the located restrictions as orange dots, then
     * frames the closure and every route.
     */
    private fun drawDiversion(
        map: MapLibreMap, style: Style, closure: Closure,
        match: Diversions.Match, here: Pair<Double, Double>?,
    ) {
        // The fetch and the style callback can both reach here; this check keeps the second call
        // from adding the "div" source and layers again.
        if (style.getSource("div") != null) return  // already drawn
        val routes = match.routes + match.unsuitable
        // A slip-only or empty match adds nothing to the map.
        if (routes.isEmpty()) return
        // Route points are stored latitude first, while GeoJSON points take longitude first, hence
        // the swapped arguments.
        val feats = routes.map { r ->
            Feature.fromGeometry(LineString.fromLngLats(
                r.line.map { Point.fromLngLat(it.second, it.first) })).apply {
                // The "ok" property drives the switchCase below: true gives blue and false gives
                // orange.
                addBooleanProperty("ok", r in match.routes)
            }
        }
        style.addSource(GeoJsonSource("div", FeatureCollection.fromFeatures(feats)))
        // The diversion goes beneath the closure's casing so the closure stays on top. That layer
        // exists only when draw() had a segment of two or more points; otherwise the diversion is
        // added on top.
        val under = if (style.getLayer("closure-casing") != null) "closure-casing" else null
        val casing = LineLayer("div-casing", "div").withProperties(
            lineColor(Color.WHITE), lineWidth(9f),
            lineCap("round"), lineJoin("round"),
        )
        // Blue for usable routes, orange for unsuitable ones.
        val line = LineLayer("div-line", "div").withProperties(
            lineColor(Expression.switchCase(
                Expression.get("ok"), Expression.color(0xFF1E88E5.toInt()), Expression.color(0xFFFB8C00.toInt()),
            )),
            lineWidth(5f), lineCap("round"), lineJoin("round"),
        )
        // Each layer is inserted directly below "closure-casing", so the line ends up above its
        // own casing.
        if (under != null) { style.addLayerBelow(casing, under); style.addLayerBelow(line, under) }
        else { style.addLayer(casing); style.addLayer(line) }
        // Restrictions that have a location.
        val pins = match.restrictions.mapNotNull { r ->
            r.at?.let { Feature.fromGeometry(Point.fromLngLat(it.second, it.first)) }
        }
        // The "div-points" source is added only when at least one restriction has a location.
        if (pins.isNotEmpty()) {
            style.addSource(GeoJsonSource("div-points", FeatureCollection.fromFeatures(pins)))
            style.addLayer(CircleLayer("div-points-dots", "div-points").withProperties(
                circleRadius(7f), circleColor(0xFFFB8C00.toInt()),
                circleStrokeColor(Color.WHITE), circleStrokeWidth(2f),
            ))
        }
        // Frame the whole diversion, closure included.
        val pts = (closure.line.ifEmpty { listOf(closure.lat to closure.lng) } +
            routes.flatMap { it.line })
        // Eases over 600 ms with 120 px padding. If the bounds can't be built, the exception is
        // swallowed and the camera stays where draw() put it.
        try {
            map.easeCamera(
                CameraUpdateFactory.newLatLngBounds(
                    org.maplibre.android.geometry.LatLngBounds.Builder()
                        .includes(pts.map { org.maplibre.android.geometry.LatLng(it.first, it.second) })
                        .build(), 120),
                600,
            )
        } catch (e: Exception) {}
    }

    /**
     * Adds the closure's sources and layers ("closure", "ends", "me") and moves the camera to
     * frame it. It runs once per style load, before any diversion.
     */
    private fun draw(map: MapLibreMap, style: Style, c: Closure, here: Pair<Double, Double>?) {
        // A point closure becomes a one-element list. This list is used for the end dots and as a
        // fallback for the lines and the framing.
        val pts = c.line.ifEmpty { listOf(c.lat to c.lng) }
        val geo = pts.map { (la, lo) -> Point.fromLngLat(lo, la) }

        // One line per member, so separate stretches aren't joined by a
        // false straight.
        val segs = lines.ifEmpty { listOf(pts) }.filter { it.size >= 2 }
        if (segs.isNotEmpty()) {
            style.addSource(
                GeoJsonSource(
                    "closure",
                    FeatureCollection.fromFeatures(
                        segs.map { s ->
                            Feature.fromGeometry(LineString.fromLngLats(
                                s.map { (la, lo) -> Point.fromLngLat(lo, la) }))
                        },
                    ),
                )
            )
            // The casing is added before the red line so the white outline sits underneath it.
            style.addLayer(
                LineLayer("closure-casing", "closure").withProperties(
                    lineColor(Color.WHITE), lineWidth(12f),
                    lineCap("round"), lineJoin("round"),
                ),
            )
            style.addLayer(
                LineLayer("closure-line", "closure").withProperties(
                    lineColor(0xFFE53935.toInt()), lineWidth(7f),
                    lineCap("round"), lineJoin("round"),
                ),
            )
        }

        // The closure's two ends (just a single dot for a point closure).
        val ends = if (geo.size >= 2) listOf(geo.first(), geo.last()) else geo
        style.addSource(GeoJsonSource("ends", FeatureCollection.fromFeatures(ends.map { Feature.fromGeometry(it) })))
        style.addLayer(
            CircleLayer("ends-dots", "ends").withProperties(
                circleRadius(8f), circleColor(0xFFE53935.toInt()),
                circleStrokeColor(Color.WHITE), circleStrokeWidth(3f),
            ),
        )

        // Where the user is.
        if (here != null) {
            style.addSource(
                GeoJsonSource("me", Feature.fromGeometry(Point.fromLngLat(here.second, here.first)))
            )
            style.addLayer(
                CircleLayer("me-dot", "me").withProperties(
                    circleRadius(7f), circleColor(0xFF1E88E5.toInt()),
                    circleStrokeColor(Color.WHITE), circleStrokeWidth(3f),
                ),
            )
        }

        // Frame the whole closure, not just its entry.
        try {
            // check throws when fewer than two points are known, which sends control to the catch
            // below. For example, a closure with one point-only member has one point in total, so
            // it is centred at zoom 15.
            val every = lines.flatten().ifEmpty { pts }
            check(every.size >= 2)
            map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    org.maplibre.android.geometry.LatLngBounds.Builder()
                        .includes(every
                            .map { org.maplibre.android.geometry.LatLng(it.first, it.second) })
                        .build(),
                    160,
                ),
            )
            // Capped at zoom 16.5 so a very short closure isn't framed closer than that.
            if (map.cameraPosition.zoom > 16.5) map.moveCamera(CameraUpdateFactory.zoomTo(16.5))
        } catch (e: Exception) {
            // Too few points to bound: centre on the first one.
            map.cameraPosition = CameraPosition.Builder()
                .target(org.maplibre.android.geometry.LatLng(pts[0].first, pts[0].second))
                .zoom(15.0)
                .build()
        }
    }

    /**
     * With no app to handle the URL, the tap is silently ignored.
     */
    private fun open(url: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))) }
        catch (e: ActivityNotFoundException) {}
    }

    /**
     * MapLibre's MapView needs each of these activity callbacks forwarded. The null-safe call
     * covers the case where the activity finished before the map was set up.
     */
    override fun onStart() { super.onStart(); mapView?.onStart() }
    override fun onResume() { super.onResume(); mapView?.onResume() }
    override fun onPause() { super.onPause(); mapView?.onPause() }
    override fun onStop() { super.onStop(); mapView?.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView?.onLowMemory() }
    override fun onDestroy() { super.onDestroy(); mapView?.onDestroy() }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState); mapView?.onSaveInstanceState(outState)
    }

    /**
     * EXTRA_ID is the extra read in onCreate. uriFor encodes the id, and lastPathSegment returns
     * it decoded, so an id containing characters such as '/' survives the round trip.
     */
    companion object {
        const val EXTRA_ID = "id"
        /** The `seclosures://closure/<id>` deep link for a closure. */
        fun uriFor(c: Closure): android.net.Uri =
            android.net.Uri.parse("seclosures://closure/${android.net.Uri.encode(c.id)}")
    }
}
