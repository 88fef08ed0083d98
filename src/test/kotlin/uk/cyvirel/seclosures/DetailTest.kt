/*
 * Opens closure details by deep link and checks their text, diversion, MapLibre map layers and
 * outward map links for several closures. Before each test the stub is up, locate() has run, and
 * Repository.refresh() must return null before any screen opens. open() resolves the link through
 * the package manager and then waits for the diversion text to move past its loading message,
 * unless the activity has already finished.
 */
package uk.cyvirel.seclosures

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner

/** Job 10: a closure's details, its official diversion and its map. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {

    @Before
    fun up() {
        Stub.up()
        locate()
        assertNull(Repository(context).refresh())
    }

    /** Opens a seclosures://closure/ link as Android resolves it, once the diversion is in. */
    private fun open(id: String): DetailActivity {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("seclosures://closure/$id"))
        // resolveActivity lets the manifest's intent filter decide which activity opens the link;
        // !! fails the test if none matches.
        val info = context.packageManager.resolveActivity(link, 0)!!.activityInfo
        val detail = launch<DetailActivity>(link.setClassName(info.packageName, info.name))
        // An unknown id finishes the activity at once, and its diversion text would never change,
        // so the wait is skipped in that case.
        if (!detail.isFinishing) until { detail.text(R.id.detail_diversion) != "Looking up the official National Highways diversion…" }
        return detail
    }

    private fun DetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * getMapAsync answers through a callback, so until waits for a non-null style before returning
     * it.
     */
    private fun DetailActivity.style() = findViewById<MapView>(R.id.map).let { map ->
        var s: org.maplibre.android.maps.Style? = null
        map.getMapAsync { s = it.style }
        until { s != null }
        s!!
    }

    @Test
    fun suitableRoute() {
        val d = open("M25-J4J5")
        assertEquals("M25 clockwise between J4 and J5", d.text(R.id.detail_title))
        assertEquals("PLANNED · ROAD CLOSED", d.text(R.id.detail_kind))
        assertTrue(d.text(R.id.detail_when).matches(Regex("[\\d.]+ mi away · Started .+ · Expected to clear .+")))
        assertEquals("Reason: Resurfacing\nLanes reopen in stages from 05:00\nAlso part of this closure:\n" +
            "• M25 clockwise approaching J4, lanes 2 and 3 closed", d.text(R.id.detail_cause))
        assertEquals("OFFICIAL DIVERSION · blue on the map\n" +
            "Follow the ● solid circle · 4.2 mi · about 9 min\nLeave at J4, A21 and A25, rejoin at J5\n" +
            "Notice: Follow the solid circle via the A21 and A25", d.text(R.id.detail_diversion))

        val style = d.style()
        assertEquals(Look.MAP_DARK, style.uri)
        // The list runs in draw order, so each layer draws above the ones before it; adding or
        // moving a layer changes this list.
        assertEquals(listOf("div-casing", "div-line", "closure-casing", "closure-line", "ends-dots", "me-dot"), style.layers.map { it.id })
        val div = (style.getSource("div") as GeoJsonSource).features.features()!!.single()
        // Only the diversion line's longitudes are compared, and its four points must keep this
        // order.
        assertEquals(listOf(0.10, 0.10, 0.16, 0.16), (div.geometry() as LineString).coordinates().map { it.longitude() })
        assertEquals(2, (style.getSource("closure") as GeoJsonSource).features.features()!!.size)

        val around = d.findViewById<Button>(R.id.btn_around)
        assertEquals("↪ Diversion", around.text)
        around.performClick()
        // The directions origin carries five decimal places, while the pin link below keeps the
        // shortest form of each number.
        assertTrue(d.started()!!.dataString!!.startsWith("https://www.google.com/maps/dir/?api=1&origin=51.30000%2C0.10000"))
        d.findViewById<Button>(R.id.btn_pin).performClick()
        assertEquals("https://www.google.com/maps/search/?api=1&query=51.3%2C0.13", d.started()!!.dataString)
    }

    @Test
    fun onlyRouteUnsuitable() {
        val d = open("A2-BEAN")
        // The only official route has a height limit lower than the vehicle's, so the text gives a
        // warning instead of directions, and the route's point markers get a layer of their own.
        assertEquals("OFFICIAL DIVERSION · blue on the map\n⚠ Leave at Dartford Heath, B2174 under the railway bridge, " +
            "rejoin at Bean: the official route (◆ solid diamond) has a height limit 10'6\" — not suitable for your 11'4\" / 44 t.",
            d.text(R.id.detail_diversion))
        assertTrue(d.style().layers.any { it.id == "div-points-dots" })
    }

    @Test
    fun slipRoadAndNoDiversion() {
        // A slip-road closure and an incident each get a fixed explanation, and the incident also
        // hides the diversion button.
        assertTrue(open("M20-J3-SLIP").text(R.id.detail_diversion).startsWith("Slip road closure only"))
        val incident = open("A282-CROSSING")
        assertEquals("INCIDENT · ACCIDENT", incident.text(R.id.detail_kind))
        assertTrue(incident.text(R.id.detail_diversion).startsWith("No official diversion is mapped"))
        assertEquals(View.GONE, incident.findViewById<View>(R.id.btn_around).visibility)
    }

    @Test
    fun serviceDownOrUnknownClosure() {
        // An id that isn't in the cache closes the screen. With the stub down, the screen still
        // opens but shows the reach failure; finally brings the stub back up.
        assertTrue(open("NO-SUCH-CLOSURE").isFinishing)
        Stub.down()
        try {
            assertTrue(open("M25-J4J5").text(R.id.detail_diversion).startsWith("Couldn't reach National Highways' diversion data"))
        } finally {
            Stub.up()
        }
    }
}
