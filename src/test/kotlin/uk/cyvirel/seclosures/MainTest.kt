/*
 * Checks the main screen: the live and coming-up tabs and their rows, search settings, the options
 * menu, the update check and location permissions. Each test runs with the stub up, the host
 * started and an account signed in, so the launcher stays on MainActivity instead of going to
 * Welcome. open() launches it and waits for the first refresh to end. rows() builds each list row
 * from the adapter wrapped behind the list's header and reads its title and subtitle. Settings
 * changed on screen are read back through a new Repository.
 */
package uk.cyvirel.seclosures

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/** Jobs 4 to 7 and 9: the list, search and filters, the menu, checking for updates, location. */
@RunWith(RobolectricTestRunner::class)
class MainTest {

    @Before
    fun up() { Stub.up(); startHost(); signIn() }

    /**
     * Set by open(); any view lookup made before it throws.
     */
    private lateinit var main: MainActivity
    private fun <T : View> v(id: Int): T = main.findViewById(id)
    private val status get() = v<TextView>(R.id.status)

    /** The launcher's screen, once its first refresh is over. */
    private fun open() {
        main = launch(launcher)
        // The status reads Updating… while the first refresh runs, so this waits for the text to
        // change before any row is read.
        until { status.text != "Updating…" }
    }

    private fun rows(): List<Pair<String, String>> {
        val list = v<ListView>(R.id.list)
        // The list has a header, so its adapter is a HeaderViewListAdapter. Positions here count
        // on the wrapped adapter and leave the header out.
        val adapter = (list.adapter as HeaderViewListAdapter).wrappedAdapter
        return (0 until adapter.count).map { i ->
            adapter.getView(i, null, list).let {
                it.findViewById<TextView>(R.id.item_title).text.toString() to it.findViewById<TextView>(R.id.item_subtitle).text.toString()
            }
        }
    }

    private fun titles() = rows().map { it.first }

    @Test
    fun closuresList() {
        open()
        assertEquals("● LIVE NOW  3", v<TextView>(R.id.tab_live).text)
        assertEquals("COMING UP  3", v<TextView>(R.id.tab_soon).text)
        assertEquals(listOf("M25 clockwise between J4 and J5  (+1 related)", "M20 J3 exit slip road closed",
            "⚠ A282 northbound at the Dartford Crossing"), titles())
        assertTrue(rows()[0].second.matches(Regex("Road closed · Now until \\d\\d:\\d\\d · Resurfacing")))
        // This position goes to the outer adapter, where header views come first in the count.
        val row = v<ListView>(R.id.list).adapter.getView(1, null, v(R.id.list))
        assertEquals(Colours.RED, (row.findViewById<View>(R.id.item_strip).background as ColorDrawable).color)
        assertEquals("6 in the South East (allow location for distances)", v<TextView>(R.id.filter_summary).text)
        assertEquals(View.GONE, status.visibility)
        // All 8 feed closures are cached, though only 6 pass the tabs' filters.
        assertEquals(8, ClosureCodec.decode(File(context.filesDir, "closures.tsv").readText()).size)

        v<TextView>(R.id.tab_soon).performClick()
        assertEquals(listOf("A2 eastbound between Dartford Heath and Bean", "A23 southbound at Patcham",
            "A13 westbound Wennington to Rainham"), titles())
        assertTrue(rows()[2].second.startsWith("Road closed · Works 20:00–06:00 until "))
        // Through the outer adapter, position 1 lands on the first coming-up row, the one whose id
        // the started link must carry.
        v<ListView>(R.id.list).performItemClick(null, 1, 0)
        val detail = main.started()!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("seclosures://closure/A2-BEAN", detail.dataString)

        Stub.down()
        try {
            // Calls ageLastFetch() with the server down, then makes a manual refresh. That refresh
            // must show the reach error and keep the 3 rows already listed; finally restores the
            // stub.
            ageLastFetch()
            shadowOf(main).clickMenuItem(2)
            until { status.text == "Can't reach the Coned Off server — will try again shortly" }
            assertEquals(3, rows().size)
        } finally {
            Stub.up()
        }
    }

    @Test
    fun searchAndFilters() {
        locate()
        open()
        val filters = v<View>(R.id.filters)
        // The search toggle opens the filters, and menu item 1 closes them; the second click
        // reopens them for the steps below.
        v<Button>(R.id.search_toggle).performClick()
        assertEquals(View.VISIBLE, filters.visibility)
        shadowOf(main).clickMenuItem(1)
        assertEquals(View.GONE, filters.visibility)
        shadowOf(main).clickMenuItem(1)

        v<TextView>(R.id.tab_soon).performClick()
        assertEquals("COMING UP  3", v<TextView>(R.id.tab_soon).text)
        // Picking 25 miles is stored at once, without Save, and drops the count of coming-up
        // closures from 3 to 2.
        v<View>(R.id.radius_25).performClick()
        assertEquals(25, Repository(context).radiusMiles)
        assertEquals("COMING UP  2", v<TextView>(R.id.tab_soon).text)

        v<CheckBox>(R.id.include_lanes).performClick()
        v<EditText>(R.id.roads).setText("m25")
        // These clicks set hours, alerts, alert distance and the refresh interval; alertsOn is
        // read back as false after the click on alerts_on.
        listOf(R.id.hours_24, R.id.alerts_on, R.id.alert_25, R.id.every_15).forEach { v<View>(it).performClick() }
        v<Button>(R.id.save).performClick()
        val repo = Repository(context)
        // Save stores each field and closes the panel. The road filter is kept lower case as
        // typed, yet still matches the M25 rows, and the summary shows it in capitals.
        assertEquals(listOf(true, "m25", 24, false, 25, 15),
            listOf(repo.includeLanes, repo.roads, repo.hoursAhead, repo.alertsOn, repo.alertMiles, repo.refreshMinutes))
        assertEquals(View.GONE, filters.visibility)
        v<TextView>(R.id.tab_live).performClick()
        assertEquals(listOf("M25 clockwise between J4 and J5  (+1 related)", "M25 anticlockwise J2 to J1a, lane 1 closed"), titles())
        assertEquals("2 closures within 25 miles · M25", v<TextView>(R.id.filter_summary).text)

        v<EditText>(R.id.roads).setText("M1")
        v<Button>(R.id.save).performClick()
        // When nothing matches, the last adapter entry is the empty-message TextView, and it is
        // shown.
        val empty = main.findViewById<ListView>(R.id.list).let { it.adapter.getView(it.adapter.count - 1, null, it) as TextView }
        assertEquals("Nothing closed right now within 25 miles.", empty.text)
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test
    fun menu() {
        open()
        // A fresh RoboMenu on each call, so its titles reflect the current theme.
        fun menu() = RoboMenu(main).also { main.onCreateOptionsMenu(it) }
        val menu = menu()
        assertEquals(listOf("Search settings", "Refresh now", "Light mode", "Check for updates", "Account", "Kingpin Nav — HGV sat nav"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })

        // lastSuccess is read first so the refresh can be shown not to move it backwards.
        val before = Repository(context).lastSuccess
        ageLastFetch()
        shadowOf(main).clickMenuItem(2)
        assertEquals("Updating…", status.text)
        until { status.text != "Updating…" }
        assertTrue(Repository(context).lastSuccess >= before)

        shadowOf(main).clickMenuItem(6)
        assertEquals("https://satnav.example", main.started()!!.dataString)

        // Item 3 switches the map style to light. open() then relaunches the screen so the new
        // palette reaches the layout and the menu offers Dark mode.
        shadowOf(main).clickMenuItem(3)
        assertEquals(Look.MAP_LIGHT, Look.mapStyle(context))
        open()
        assertEquals(Look.LIGHT.bg, (v<View>(R.id.main_root).background as ColorDrawable).color)
        assertEquals(0xff14213d.toInt(), (v<View>(R.id.tabs).background as ColorDrawable).color)
        assertEquals("Dark mode", menu().findItem(3).title)
    }

    @Test
    fun checkForUpdates() {
        open()
        shadowOf(main).clickMenuItem(4)
        // Without permission to install packages, the check sends the user to the system setting
        // and stops there.
        assertEquals("Allow Coned Off to install updates, then try ⋮ → Check for updates again", status.text)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, main.started()!!.action)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val release = Stub.releases
        // Each call writes the served build number and the offered file. Build 27 reports up to
        // date, a non-package file fails the download, and a real resource package starts the
        // install.
        fun check(build: Int, apk: File?, outcome: String) {
            Files.writeString(release.resolve("version.txt"), "$build\n")
            Files.deleteIfExists(release.resolve("SEClosures.apk"))
            apk?.let { Files.copy(it.toPath(), release.resolve("SEClosures.apk")) }
            shadowOf(main).clickMenuItem(4)
            until { status.text == outcome }
        }
        check(27, null, "You're up to date (build 27)")
        check(28, File("pom.xml"), "Download failed — try again")
        check(28, File("target/resources.ap_"), "Installing build 28…")
        // The install intent carries the package through a content URI under the app's updates
        // authority, since Android rejects file URIs passed to other apps.
        val install = main.started()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://uk.cyvirel.seclosures.updates/updates/SEClosures.apk", install.dataString)

        Stub.down()
        // With the stub down, the check reports that the release host can't be reached.
        try { check(28, null, "Couldn't reach GitHub — try again") } finally { Stub.up() }
    }

    @Test
    fun location() {
        open()
        // Opening the screen asks for fine location and notifications together. The
        // background-location button stays hidden until foreground access is given.
        val asked = shadowOf(main).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
        assertEquals(View.GONE, v<View>(R.id.background_location).visibility)

        locate()
        // The result for request code 1 is fed by hand with every entry 0, which is
        // PERMISSION_GRANTED. The rows then gain distances.
        main.onRequestPermissionsResult(1, asked.toTypedArray(), IntArray(asked.size))
        until { rows().all { it.second.matches(Regex("\\d+\\.\\d mi · .*")) } }
        assertTrue(v<TextView>(R.id.filter_summary).text.matches(Regex("\\d+ closures within 50 miles")))

        val background = v<Button>(R.id.background_location)
        assertEquals(View.VISIBLE, background.visibility)
        background.performClick()
        // The background button asks for that permission alone. After it is granted and the result
        // for request code 2 is fed in, the button hides.
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        main.onRequestPermissionsResult(2, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), intArrayOf(0))
        assertEquals(View.GONE, background.visibility)
    }
}
