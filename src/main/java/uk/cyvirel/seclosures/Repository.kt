/*
 * Keeps the app's settings, last location fix, notification record and closure cache in private
 * shared preferences and a file in the app's files directory, and fetches closures and diversion
 * data over HTTP. Refresh runs under one shared lock. It asks the server for closures within the
 * larger of the display and alert radii plus 20 miles around the last fix, and overwrites the
 * cache file. Visible, find, members, needsFull and markNotified each decode that file again on
 * every call, so they reflect only the latest successful refresh.
 */
package uk.cyvirel.seclosures

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

class Repository(private val context: Context) {

    companion object {
        /**
         * The base URL can be overridden with this JVM system property; otherwise the built-in
         * default is used.
         */
        val SERVER: String = System.getProperty("seclosures.server", "https://api.roadclosures.example")
        /**
         * This lock lives in the companion, so refreshes from separate Repository instances also
         * run one at a time.
         */
        private val LOCK = Any()
    }

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * refreshLocked replaces this file whole on each successful fetch, and cached decodes it.
     */
    private val cache = File(context.filesDir, "closures.tsv")

    // Settings
    var includeLanes: Boolean
        get() = prefs.getBoolean("includeLanes", false)
        set(v) { prefs.edit().putBoolean("includeLanes", v).apply() }

    var hoursAhead: Int
        get() = prefs.getInt("hoursAhead", 12)
        set(v) { prefs.edit().putInt("hoursAhead", v).apply() }

    var roads: String
        get() = prefs.getString("roads", "") ?: ""
        set(v) { prefs.edit().putString("roads", v).apply() }

    /**
     * The value is stored as a float preference, so it loses precision on the round trip before
     * Diversions.choose receives it as a double.
     */
    var vehicleHeightM: Double
        get() = prefs.getFloat("vehicleHeightM", 3.454f).toDouble()   // 11'4"
        set(v) { prefs.edit().putFloat("vehicleHeightM", v.toFloat()).apply() }

    var vehicleWeightT: Double
        get() = prefs.getFloat("vehicleWeightT", 44.0f).toDouble()   // 44t
        set(v) { prefs.edit().putFloat("vehicleWeightT", v.toFloat()).apply() }

    /**
     * Makes three queries in sequence. The first finds stretches near the closure's line, or near
     * its single point when the line is empty. The second finds routes near all candidate
     * stretches combined and keeps only those whose stretchGuid belongs to a candidate. The third
     * finds restriction points near those routes. A slip closure skips every query and returns a
     * Match whose final flag is true. No matching stretch gives an empty Match. Errors from the
     * first two queries propagate to the caller.
     */
    fun officialDiversion(c: Closure): Diversions.Match {
        if (Diversions.isSlip(c)) return Diversions.Match(
            emptyList(), emptyList(), emptyList(), emptyList(), true
        )
        val line = if (c.line.isNotEmpty()) c.line
                   else listOf(c.lat to c.lng)
        val stretches = Diversions.parseStretches(
            Json.parse(httpGet(Diversions.queryUrl(Diversions.LAYER_STRETCH, line, 0.01)))
        )
        val candidates = Diversions.matchStretches(c, stretches)
        if (candidates.isEmpty()) return Diversions.Match(
            emptyList(), emptyList(), emptyList(), emptyList()
        )

        val corridor = candidates.flatMap { it.line }
        val routes = Diversions.parseRoutes(
            Json.parse(httpGet(Diversions.queryUrl(Diversions.LAYER_ROUTE, corridor, 0.04)))
        ).filter { r -> candidates.any { it.guid == r.stretchGuid } }

        // additional restrictions (height/weight) — only along our routes;
        // a failure here must not take the routes/stretches down
        val restrictions = if (routes.isEmpty()) emptyList() else try {
            Diversions.parseRestrictions(
                Json.parse(httpGet(Diversions.queryUrl(Diversions.LAYER_POINT,
                    routes.flatMap { it.line }, 0.005)))
            )
        } catch (e: Exception) { emptyList() }

        // The choice depends on the stored vehicle height and weight, so changing those settings
        // can change the result.
        return Diversions.choose(candidates, routes, restrictions,
            vehicleHeightM, vehicleWeightT)
    }

    /**
     * Returns the body text for any 2xx status and throws with the status code otherwise. Timeouts
     * and connection errors also propagate. The connection is disconnected on every path.
     */
    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 20_000
            conn.readTimeout = 40_000
            conn.setRequestProperty("User-Agent", "ConedOff/1.27 (Android)")
            if (conn.responseCode !in 200..299) throw Exception("HTTP ${conn.responseCode}")
            return conn.inputStream.reader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    var radiusMiles: Int
        get() = prefs.getInt("radiusMiles", 50)
        set(v) { prefs.edit().putInt("radiusMiles", v).apply() }

    var refreshMinutes: Int
        get() = prefs.getInt("refreshMinutes", 5)
        set(v) { prefs.edit().putInt("refreshMinutes", v).apply() }

    /**
     * This runs on every construction, but defaultsVersion makes each step happen once. Below 2,
     * it overwrites the radius and refresh interval; below 3, it sets the alert radius. apply
     * updates the in-memory values at once, so the second check sees the 2 written by the first. A
     * fresh install at 0 runs both steps and ends at 3.
     */
    init {
        // one-time migration of stored settings to the 50-mile / 5-min defaults
        if (prefs.getInt("defaultsVersion", 0) < 2) {
            prefs.edit()
                .putInt("radiusMiles", 50)
                .putInt("refreshMinutes", 5)
                .putInt("defaultsVersion", 2)
                .apply()
        }
        if (prefs.getInt("defaultsVersion", 0) < 3) {
            prefs.edit().putInt("alertMiles", 10).putInt("defaultsVersion", 3).apply()
        }
    }

    /**
     * This stays 0 until the first success. Only refreshLocked sets it, and it drives the
     * 30-second skip.
     */
    var lastSuccess: Long
        get() = prefs.getLong("lastSuccess", 0)
        private set(v) { prefs.edit().putLong("lastSuccess", v).apply() }

    var lastError: String
        get() = prefs.getString("lastError", "") ?: ""
        private set(v) { prefs.edit().putString("lastError", v).apply() }

    // Data access
    fun cached(): List<Closure> = try {
        if (cache.exists()) ClosureCodec.decode(cache.readText()) else emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Every setting is read at call time, and here() may save a newer fix as a side effect.
     */
    fun visible(now: Long = System.currentTimeMillis()): List<Closure> =
        ClosureFilter.select(
            cached(), now, hoursAhead, includeLanes,
            ClosureFilter.parseRoads(roads), here(), radiusMiles
        )

    fun find(id: String): Closure? = cached().firstOrNull { it.id == id }

    /** closures grouped with this one, ignoring those that have already ended */
    fun members(c: Closure): List<Closure> {
        val now = System.currentTimeMillis()
        // A closure with no end counts as live; one whose end is before now is dropped.
        val live = cached().filter { c0 -> c0.end?.let { it < now } != true }
        return ClosureFilter.membersOf(c, live)
    }

    // Location: last known fix, persisted so it survives the app closing
    fun here(): Pair<Double, Double>? {
        latestFix()?.let { saveFix(it.latitude, it.longitude, it.time) }
        val lat = prefs.getFloat("hereLat", Float.NaN)
        val lng = prefs.getFloat("hereLng", Float.NaN)
        return if (!lat.isNaN() && !lng.isNaN()) lat.toDouble() to lng.toDouble() else null
    }

    /**
     * An equal timestamp still overwrites. The stored default of 0 lets the first fix with a
     * non-negative time through.
     */
    fun saveFix(lat: Double, lng: Double, time: Long) {
        // never let an older fix overwrite a newer one
        if (time < prefs.getLong("hereTime", 0)) return
        prefs.edit().putFloat("hereLat", lat.toFloat()).putFloat("hereLng", lng.toFloat())
            .putLong("hereTime", time).apply()
    }

    fun hasLocationPermission(): Boolean =
        context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Takes the fix with the latest time across enabled providers. It returns null without
     * permission, without a location service, or when the call is refused with SecurityException.
     */
    private fun latestFix(): Location? {
        if (!hasLocationPermission()) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        return try {
            lm.getProviders(true).mapNotNull { p ->
                @Suppress("MissingPermission")
                lm.getLastKnownLocation(p)
            }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    private var lastFull: Long
        get() = prefs.getLong("lastFull", 0)
        set(v) { prefs.edit().putLong("lastFull", v).apply() }

    /**
     * True when more than 30 minutes have passed since the last fetch or the cache is empty or
     * unreadable. With lastFull still 0 this is always true.
     */
    fun needsFull(now: Long = System.currentTimeMillis()): Boolean =
        now - lastFull > 30 * 60_000 || cached().isEmpty()

    // Alerts / notifications
    var alertMiles: Int
        get() = prefs.getInt("alertMiles", 10)
        set(v) { prefs.edit().putInt("alertMiles", v).apply() }

    var alertsOn: Boolean
        get() = prefs.getBoolean("alertsOn", true)
        set(v) { prefs.edit().putBoolean("alertsOn", v).apply() }

    fun notified(): Set<String> = prefs.getStringSet("notified", emptySet()) ?: emptySet()

    /**
     * Keeps earlier keys whose text after the first ':' matches a cached closure's id or
     * situation; a key without ':' is compared whole. The new keys are then added without pruning.
     * An empty cache drops all earlier keys.
     */
    fun markNotified(keys: Collection<String>) {
        val live = cached().flatMap { listOfNotNull(it.id, it.situation) }.toSet()
        val pruned = notified()
            // drop keys whose closure has gone (the part after ':' is a situation or closure id)
            .filter { k -> k.substringAfter(':') in live }
        prefs.edit()
            .putStringSet("notified", pruned.toSet() + keys)
            .apply()
    }

    // Refresh
    /** Refresh the cache. Returns an error message or null. */
    fun refresh(full: Boolean = true): String? = synchronized(LOCK) { refreshLocked() }

    private fun refreshLocked(): String? {
        val now = System.currentTimeMillis()
        // Returning null here reports success even though nothing was fetched.
        if (now - lastSuccess < 30_000) return null  // skip if refreshed under 30s ago

        return try {
            // Ask the server for everything relevant around the last fix
            val centre = here() ?: (51.5 to 0.1)
            // For example, a radius of 50 and an alert radius of 10 request 70 miles.
            val miles = max(radiusMiles, alertMiles) + 20
            val body = httpGet(
                "$SERVER/v1/closures?lat=${centre.first}&lng=${centre.second}&miles=$miles"
            )
            val parsed = ClosureParser.fromServer(Json.parse(body))
            // The cache is written before the timestamps. A parse or write failure therefore
            // leaves the old timestamps in place and goes to the catch.
            cache.writeText(ClosureCodec.encode(parsed))

            lastSuccess = now
            lastFull = now
            lastError = ""
            null
        } catch (e: Exception) {
            val msg = "Can't reach the Coned Off server — will try again shortly"
            lastError = msg
            msg
        }
    }

}
