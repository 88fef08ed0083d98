/*
 * Runs the app's main screen, which lists road closures from a Repository under two tabs: those in
 * force now and those still to come. A list header holds the search and filter controls, and a
 * footer holds the empty-state text. onCreate sends signed-out users away, builds the list, fills
 * the controls from Repository, wires the listeners, asks for permissions, schedules background
 * refresh and fetches if the data is stale. refresh() calls Repository.refresh on a worker thread
 * and then redraws on the UI thread through show(). show() is the single redraw path after any
 * setting, tab, permission or location change, and most changes also call ClosuresWidget.updateAll
 * so the widget matches.
 */
package uk.cyvirel.seclosures

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView

class MainActivity : Activity() {

    companion object {
        /**
         * onRequestPermissionsResult handles both request codes the same way and re-reads the
         * current permission state.
         */
        private const val REQ_LOCATION = 1
        private const val REQ_BACKGROUND = 2
        /**
         * Item ids matched in onOptionsItemSelected; the order argument passed to menu.add sets
         * their menu order separately.
         */
        private const val MENU_SEARCH = 1
        private const val MENU_REFRESH = 2
        private const val MENU_THEME = 3
        private const val MENU_UPDATE = 4
        private const val MENU_ACCOUNT = 5
        private const val MENU_NAV = 6
    }

    private lateinit var repo: Repository
    private val adapter = ClosureAdapter()
    private lateinit var status: TextView
    private lateinit var empty: TextView
    private lateinit var summary: TextView
    private lateinit var filters: View
    private lateinit var backgroundButton: Button
    private lateinit var tabLive: TextView
    private lateinit var tabSoon: TextView
    /**
     * Restored in onCreate and written in onSaveInstanceState, so rotation and the theme
     * recreate() keep the selected tab.
     */
    private var liveTab = true
    /**
     * Set and cleared only on the UI thread. While it is true, refresh() ignores new requests and
     * show() leaves the "Updating…" status alone.
     */
    private var busy = false

    // The search panel's open/close handler, bound in onCreate.
    private var toggleFilters: () -> Unit = {}

    /**
     * Each map links a stored setting value to its radio button id, and reading a choice back
     * scans the entries by id. A stored value with no key, such as 36 hours, checks the default
     * button instead.
     */
    private val hourButtons = mapOf(6 to R.id.hours_6, 12 to R.id.hours_12, 24 to R.id.hours_24, 48 to R.id.hours_48)
    private val radiusButtons = mapOf(25 to R.id.radius_25, 50 to R.id.radius_50, 75 to R.id.radius_75, 100 to R.id.radius_100)
    private val alertButtons = mapOf(10 to R.id.alert_10, 25 to R.id.alert_25, 50 to R.id.alert_50)
    private val refreshButtons = mapOf(5 to R.id.every_5, 15 to R.id.every_15, 30 to R.id.every_30)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Not signed in → straight to welcome; don't even show this screen first.
        if (!Auth(this).signedIn) {
            startActivity(Intent(this, WelcomeActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_main)
        Brand.apply(this)
        repo = Repository(this)
        val list = findViewById<ListView>(R.id.list)
        val header = layoutInflater.inflate(R.layout.settings_header, list, false)
        // The header is inflated without being attached and added as non-selectable, so every list
        // position is shifted by headerViewsCount.
        list.addHeaderView(header, null, false)
        // Padding is in raw pixels, and the colour is hard-coded rather than taken from Look.
        empty = TextView(this).apply { setPadding(48, 64, 48, 64); gravity = android.view.Gravity.CENTER; setTextColor(0xffb0bec5.toInt()); textSize = 15f }
        list.addFooterView(empty, null, false)
        list.adapter = adapter
        tabLive = findViewById(R.id.tab_live)
        tabSoon = findViewById(R.id.tab_soon)
        // With no saved state, the screen opens on the live tab.
        liveTab = savedInstanceState?.getBoolean("liveTab", true) ?: true
        tabLive.setOnClickListener { liveTab = true; show() }
        tabSoon.setOnClickListener { liveTab = false; show() }
        list.setOnItemClickListener { _, _, pos, _ ->
            (adapter.getItem(pos - list.headerViewsCount) as? Closure)?.let {
                startActivity(Intent(this, DetailActivity::class.java).setData(DetailActivity.uriFor(it)))
            }
        }

        status = header.findViewById(R.id.status)
        summary = header.findViewById(R.id.filter_summary)
        filters = header.findViewById(R.id.filters)
        backgroundButton = header.findViewById(R.id.background_location)
        val lanes = header.findViewById<CheckBox>(R.id.include_lanes)
        val roads = header.findViewById<EditText>(R.id.roads)
        val hours = header.findViewById<RadioGroup>(R.id.hours)
        val radius = header.findViewById<RadioGroup>(R.id.radius)
        val every = header.findViewById<RadioGroup>(R.id.every)
        val alerts = header.findViewById<CheckBox>(R.id.alerts_on)
        val alertMiles = header.findViewById<RadioGroup>(R.id.alert_miles)

        lanes.isChecked = repo.includeLanes
        roads.setText(repo.roads)
        alerts.isChecked = repo.alertsOn
        alertMiles.check(alertButtons[repo.alertMiles] ?: R.id.alert_10)
        hours.check(hourButtons[repo.hoursAhead] ?: R.id.hours_12)
        radius.check(radiusButtons[repo.radiusMiles] ?: R.id.radius_50)
        every.check(refreshButtons[repo.refreshMinutes] ?: R.id.every_5)

        val toggle = header.findViewById<Button>(R.id.search_toggle)
        // The header button and the menu's search item share this lambda, so both flip the panel's
        // current visibility.
        toggleFilters = { setFilters(toggle, filters.visibility != View.VISIBLE) }
        toggle.setOnClickListener { toggleFilters() }

        // Distance → applied live, no Save needed: this handler is attached after
        // the check() seeding above, so seeding doesn't trigger it.
        radius.setOnCheckedChangeListener { _, checkedId ->
            val r = radiusButtons.entries.firstOrNull { it.value == checkedId }?.key ?: 50
            // A checked id missing from the map is stored as 50 miles.
            repo.radiusMiles = r
            show()
            ClosuresWidget.updateAll(this)
        }

        // Apart from radius, settings are written to Repository only here.
        header.findViewById<Button>(R.id.save).setOnClickListener {
            // Read before the new value is written; otherwise the comparison below could never be
            // true.
            val prevEvery = repo.refreshMinutes
            repo.includeLanes = lanes.isChecked
            repo.roads = roads.text.toString()
            repo.alertsOn = alerts.isChecked
            // checkedRadioButtonId is -1 when nothing is checked, which matches no entry and falls
            // back to the default.
            repo.alertMiles = alertButtons.entries.firstOrNull { it.value == alertMiles.checkedRadioButtonId }?.key ?: 10
            repo.hoursAhead = hourButtons.entries.firstOrNull { it.value == hours.checkedRadioButtonId }?.key ?: 12
            repo.refreshMinutes = refreshButtons.entries.firstOrNull { it.value == every.checkedRadioButtonId }?.key ?: 5
            // Re-apply the interval only when it actually changed (so a no-change save
            // doesn't keep the background job stopping/starting).
            RefreshWorker.schedule(this, repo.refreshMinutes != prevEvery)
            // All settings are written before these calls, so the redraw, the widget and the
            // background refresh all read the new values.
            setFilters(toggle, false)
            updateBackgroundButton()
            show()
            ClosuresWidget.updateAll(this)
            refresh()
        }

        backgroundButton.setOnClickListener {
            // Background location is requested on its own, apart from the foreground location
            // request.
            requestPermissions(arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION"), REQ_BACKGROUND)
        }

        val wanted = mutableListOf<String>()
        if (!repo.hasLocationPermission()) wanted.addAll(listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
        if (Build.VERSION.SDK_INT >= 33 && !Notifier.allowed(this)) {
            wanted.add("android.permission.POST_NOTIFICATIONS")
        }
        // When nothing needs asking, a fix is taken at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (wanted.isNotEmpty()) requestPermissions(wanted.toTypedArray(), REQ_LOCATION) else freshFix()
        Notifier.ensureChannel(this)
        RefreshWorker.schedule(this)
        Look.paint(findViewById(R.id.main_root), this)
        Look.paint(header, this)
        show()
        // Refreshes when the last success is more than 120,000 ms (two minutes) old. A lastSuccess
        // of 0, which show() treats as never loaded, always passes.
        if (System.currentTimeMillis() - repo.lastSuccess > 2 * 60_000L) refresh()
    }

    private fun setFilters(toggle: Button, open: Boolean) {
        // GONE also removes the panel's height from the list header.
        filters.visibility = if (open) View.VISIBLE else View.GONE
        toggle.text = if (open) "🔍  Search & filters  ▴" else "🔍  Search & filters  ▾"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_SEARCH, 0, "Search settings")
            .setIcon(android.R.drawable.ic_menu_search)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, MENU_REFRESH, 1, "Refresh now")
        // The title is fixed when the menu is built, and the theme item recreates the activity,
        // which rebuilds the menu.
        menu.add(0, MENU_THEME, 2, if (Look.isDark(this)) "Light mode" else "Dark mode")
        menu.add(0, MENU_UPDATE, 3, "Check for updates")
        menu.add(0, MENU_ACCOUNT, 4, "Account")
        menu.add(0, MENU_NAV, 5, "Kingpin Nav — HGV sat nav")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SEARCH -> toggleFilters()
            MENU_REFRESH -> refresh(force = true)
            // The widget is updated before recreate() so it repaints with the new theme too.
            MENU_THEME -> { Look.toggle(this); ClosuresWidget.updateAll(this); recreate() }
            MENU_UPDATE -> checkForUpdate()
            MENU_ACCOUNT -> AccountDialog.show(this)
            // Any failure to open the link, such as no app able to handle it, is swallowed.
            MENU_NAV -> try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://satnav.example"))) } catch (_: Exception) {}
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("liveTab", liveTab)
    }

    /**
     * Re-checked on every resume, because background location can be granted in system settings
     * while this screen is away.
     */
    override fun onResume() { super.onResume(); updateBackgroundButton() }

    /**
     * Works from the current permission state rather than grantResults, so a partial grant still
     * gets a fix if hasLocationPermission accepts it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (repo.hasLocationPermission()) freshFix()
        updateBackgroundButton()
        show(); ClosuresWidget.updateAll(this)
    }

    private fun updateBackgroundButton() {
        val granted = checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED
        // The button shows only when foreground location is granted, background location is not,
        // and alerts are on.
        backgroundButton.visibility = if (repo.hasLocationPermission() && !granted && repo.alertsOn) View.VISIBLE else View.GONE
    }

    private fun freshFix() {
        // getCurrentLocation needs API 30, so older devices return without a fix.
        if (!repo.hasLocationPermission() || Build.VERSION.SDK_INT < 30) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled = lm.getProviders(true)
        val provider = when {
            // Prefers the "fused" provider on API 31 and later, then network, then GPS. If none is
            // enabled, no fix is attempted.
            Build.VERSION.SDK_INT >= 31 && enabled.contains("fused") -> "fused"
            enabled.contains(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            enabled.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> return
        }
        try {
            // The callback runs on the main executor, so it can redraw directly; a null location
            // is ignored.
            lm.getCurrentLocation(provider, null, mainExecutor) { loc ->
                if (loc != null) { repo.saveFix(loc.latitude, loc.longitude, loc.time); show(); ClosuresWidget.updateAll(this) }
            }
        } catch (_: SecurityException) {}
    }

    private fun refresh(force: Boolean = false) {
        // A forced refresh is dropped too while another one is running.
        if (busy) return
        busy = true
        status.visibility = View.VISIBLE
        status.text = "Updating…"
        Thread {
            // Repository.refresh returns an error string, which is handed to show(); a full
            // refresh happens when the caller forces it or Repository asks for one.
            val err = repo.refresh(full = force || repo.needsFull())
            // Notifier.check runs on the worker thread, after the data has been refreshed.
            Notifier.check(this)
            // busy is cleared before show(), because show() skips the status update while busy.
            runOnUiThread { busy = false; show(err); ClosuresWidget.updateAll(this) }
        }.start()
    }

    /**
     * By default the stored lastError is shown, with an empty string treated as no error.
     */
    private fun show(error: String? = repo.lastError.ifEmpty { null }) {
        val here = repo.here()
        val now = System.currentTimeMillis()
        // Closures in force now go under "live"; the rest are coming up.
        val (live, soon) = repo.visible(now).partition { it.inForce(now) }
        val items = if (liveTab) live else soon
        adapter.set(items, now, here)
        paintTabs(live, soon.size)
        empty.text = when {
            items.isNotEmpty() -> ""
            liveTab -> "Nothing closed right now within ${repo.radiusMiles} miles."
            else -> "Nothing else due to close in the next ${repo.hoursAhead} hours within ${repo.radiusMiles} miles."
        }
        // Stays hidden until a refresh has succeeded once, so a first launch shows "Loading…"
        // rather than "nothing closed".
        empty.visibility = if (items.isEmpty() && repo.lastSuccess > 0) View.VISIBLE else View.GONE
        // A parsed list of A2 and M20 gives " · A2, M20"; an empty list gives nothing.
        val roadsDesc = ClosureFilter.parseRoads(repo.roads).takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { " · $it" } ?: ""
        // The count covers both tabs, whichever one is selected.
        summary.text = if (here != null) "${live.size + soon.size} closures within ${repo.radiusMiles} miles$roadsDesc"
            else "${live.size + soon.size} in the South East$roadsDesc (allow location for distances)"
        if (busy) return
        // The status line shows the error first, then "Loading…" if nothing has loaded yet; an
        // empty result hides it.
        status.text = error ?: if (repo.lastSuccess <= 0) "Loading…" else ""
        status.visibility = if (status.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun paintTabs(live: List<Closure>, soonCount: Int) {
        // Only live closures are counted; any unplanned one puts a dot before the label.
        val incidents = live.count { it.unplanned }
        tabLive.text = (if (incidents > 0) "● " else "") + "LIVE NOW  ${live.size}"
        tabSoon.text = "COMING UP  $soonCount"
        // The selected tab is filled, and the other is transparent with an outline. At density 2,
        // the radius is 44 px and the stroke is 3 px.
        listOf(tabLive to liveTab, tabSoon to !liveTab).forEach { (tab, on) ->
            tab.background = GradientDrawable().apply {
                cornerRadius = 22f * resources.displayMetrics.density
                if (on) setColor(0xffffc928.toInt()) else {
                    setColor(0x00000000)
                    setStroke((1.5f * resources.displayMetrics.density).toInt(), 0x66ffffff)
                }
            }
            tab.setTextColor(if (on) 0xff0f1720.toInt() else 0xffe0e6ee.toInt())
        }
        // Applied after the loop so it overrides the unselected colour, flagging live incidents
        // while the user is on the coming-up tab.
        if (incidents > 0 && !liveTab) tabLive.setTextColor(0xffff8a80.toInt())
    }

    private fun checkForUpdate() {
        status.visibility = View.VISIBLE
        val u = Updater(this)
        // Without install permission, the user is sent to this package's settings page and must
        // run the check again.
        if (!u.canInstall()) {
            // Installing updates needs the "install unknown apps" permission.
            status.text = "Allow Coned Off to install updates, then try ⋮ → Check for updates again"
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        status.text = "Checking for updates…"
        Thread {
            val latest = u.latest()
            when {
                // Only a strictly newer build is downloaded.
                latest != null && latest > u.current -> {
                    runOnUiThread { status.text = "Downloading build $latest…" }
                    try {
                        // The download runs on the worker thread, and any exception from it ends
                        // in the failure message. The install intent is started on the UI thread.
                        val apk = u.download()
                        runOnUiThread {
                            status.text = "Installing build $latest…"
                            startActivity(u.installIntent(apk))
                        }
                    } catch (_: Exception) {
                        runOnUiThread { status.text = "Download failed — try again" }
                    }
                }
                else -> runOnUiThread {
                    // A null result means the latest build could not be fetched.
                    status.text = if (latest == null) "Couldn't reach GitHub — try again"
                    else "You're up to date (build ${u.current})"
                }
            }
        }.start()
    }

    /**
     * Keeps one list with a single now and location, so every row is formatted against the same
     * moment.
     */
    private inner class ClosureAdapter : BaseAdapter() {
        private var items: List<Closure> = emptyList()
        private var now = 0L
        private var here: Pair<Double, Double>? = null
        fun set(list: List<Closure>, at: Long, where: Pair<Double, Double>?) {
            items = list; now = at; here = where; notifyDataSetChanged()
        }
        override fun getCount() = items.size
        /**
         * getOrNull returns null for positions outside the list, which the click handler depends
         * on.
         */
        override fun getItem(position: Int) = items.getOrNull(position)
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when there is one, and inflates the same row layout the
            // widget uses.
            val view = convertView ?: layoutInflater.inflate(R.layout.widget_item, parent, false)
            val c = items[position]
            view.findViewById<TextView>(R.id.item_title).text = (if (c.unplanned) "⚠ " else "") + Format.title(c)
            view.findViewById<TextView>(R.id.item_subtitle).text = Format.subtitle(c, now, here = here)
            view.findViewById<View>(R.id.item_strip).setBackgroundColor(Colours.strip(c, now))
            val p = Look.palette(this@MainActivity)
            view.findViewById<TextView>(R.id.item_title).setTextColor(p.text)
            view.findViewById<TextView>(R.id.item_subtitle).setTextColor(p.sub)
            view.findViewById<View>(R.id.item_divider).setBackgroundColor(p.divider)
            // The background is set on every bind, including 0 for planned closures, so a recycled
            // row never keeps an alert colour. The palette is read per row, so theme colours apply
            // to every row.
            view.setBackgroundColor(if (c.unplanned) p.alert else 0)
            return view
        }
    }
}
