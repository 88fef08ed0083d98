/*
 * Drives the home-screen widget panel: system broadcasts and the widget's own button taps all
 * arrive in onReceive, which for tab, theme and refresh actions stores a setting and then calls
 * updateAll. updateAll rebuilds a RemoteViews for every placed widget through build and then tells
 * each list to reload, which makes the list service's factory fetch its rows again. build reads
 * closures from a fresh Repository and the tab and loading flags from the "widget" preferences
 * file, so the tab counts and the list rows come from the same forTab split. In this file the
 * loading flag is only ever set to true, just before a refresh is requested.
 */
package uk.cyvirel.seclosures

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

/**
 * The home-screen widget: a panel listing closures in Live / Coming-up tabs, with
 * tappable rows, a refresh button and a theme toggle.
 *
 * State such as the selected tab and the loading flag is read from shared
 * preferences rather than kept in memory — the widget process is short-lived,
 * so in-memory state would simply be lost.
 */
class ClosuresWidget : AppWidgetProvider() {

    /**
     * Runs when the first instance is placed; it asks for an immediate refresh as well as the
     * periodic one, so a new widget does not wait for the first scheduled run.
     */
    override fun onEnabled(context: Context) {
        RefreshWorker.schedule(context)
        RefreshWorker.refreshNow(context) // populate immediately
    }

    /**
     * When the last instance is removed, the scheduled refresh is cancelled.
     */
    override fun onDisabled(context: Context) = RefreshWorker.cancel(context)

    /**
     * schedule is called here on every system update as well as in onEnabled; after each id is
     * redrawn, the list is notified so the row factory queries its data again, not just the
     * header.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        RefreshWorker.schedule(context)
        for (id in ids) manager.updateAppWidget(id, build(context, id))
        manager.notifyAppWidgetViewDataChanged(ids, R.id.list)
    }

    /**
     * The action checks are separate ifs, but each action string matches only one branch.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent) // dispatches APPWIDGET_UPDATE → onUpdate
        if (intent.action == ACTION_THEME) {
            Look.toggle(context)
            updateAll(context)
        }
        // Both tab actions share one branch: the stored value is true for TAB_LIVE and false for
        // TAB_SOON.
        if (intent.action == ACTION_TAB_LIVE || intent.action == ACTION_TAB_SOON) {
            setLiveTab(context, intent.action == ACTION_TAB_LIVE)
            updateAll(context)
        }
        // The flag must be written before updateAll, because build reads it to show "Updating…"
        // and hide the refresh button.
        if (intent.action == ACTION_REFRESH) {
            setLoading(context, true)
            updateAll(context)            // redraw now with the loading indicator
            RefreshWorker.refreshNow(context) // then refresh
        }
    }

    companion object {
        const val ACTION_REFRESH = "uk.cyvirel.seclosures.REFRESH"
        const val ACTION_THEME = "uk.cyvirel.seclosures.THEME"
        const val ACTION_TAB_LIVE = "uk.cyvirel.seclosures.TAB_LIVE"
        const val ACTION_TAB_SOON = "uk.cyvirel.seclosures.TAB_SOON"

        /**
         * Defaults to true, so a widget with no stored choice opens on the Live tab.
         */
        fun liveTab(context: Context): Boolean =
            context.getSharedPreferences("widget", Context.MODE_PRIVATE).getBoolean("liveTab", true)

        private fun setLiveTab(context: Context, live: Boolean) =
            context.getSharedPreferences("widget", Context.MODE_PRIVATE).edit()
                .putBoolean("liveTab", live).apply()

        // A row belongs to Live only while IN FORCE.
        fun forTab(all: List<Closure>, live: Boolean, now: Long): List<Closure> =
            all.filter { it.inForce(now) == live }

        /**
         * Kept in the same preferences file as the tab, so the flag survives between separate
         * broadcasts.
         */
        fun setLoading(context: Context, loading: Boolean) =
            context.getSharedPreferences("widget", Context.MODE_PRIVATE)
                .edit().putBoolean("loading", loading).apply()

        /**
         * Defaults to false, so without a stored flag the status line and refresh button show
         * normally.
         */
        private fun isLoading(context: Context): Boolean =
            context.getSharedPreferences("widget", Context.MODE_PRIVATE)
                .getBoolean("loading", false)

        /** Refresh every placed widget. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ClosuresWidget::class.java))
            // With no placed widgets there is nothing to build or notify.
            if (ids.isEmpty()) return
            for (id in ids) manager.updateAppWidget(id, build(context, id))
            manager.notifyAppWidgetViewDataChanged(ids, R.id.list)
        }

        /**
         * Each call builds the whole panel again: every text, colour, visibility and click handler
         * is set here, so nothing depends on an earlier build.
         */
        private fun build(context: Context, widgetId: Int): RemoteViews {
            val repo = Repository(context)
            val views = RemoteViews(context.packageName, R.layout.widget_closures)
            val now = System.currentTimeMillis()
            val visible = repo.visible(now)
            val live = forTab(visible, true, now)
            // The Coming up count is found by subtraction, because forTab splits only on inForce:
            // with 7 visible and 3 in force, the tabs read "LIVE NOW 3" and "COMING UP 4".
            val soon = visible.size - live.size
            val onLive = liveTab(context)
            // Unplanned closures currently in force count as incidents.
            val incidents = live.count { it.unplanned }
            // The suffix appears only when incidents > 0 and is pluralised: with 1 it reads "Coned
            // Off · ⚠ 1 incident", and with 2 it reads "… 2 incidents".
            views.setTextViewText(R.id.title,
                "Coned Off" +
                    (if (incidents > 0) " · ⚠ $incidents incident" + (if (incidents == 1) "" else "s") else ""))

            views.setTextViewText(R.id.wtab_live, "LIVE NOW  ${live.size}")
            views.setTextViewText(R.id.wtab_soon, "COMING UP  $soon")
            // One flag drives both tabs, so they always get opposite backgrounds.
            views.setInt(R.id.wtab_live, "setBackgroundResource",
                if (onLive) R.drawable.tab_on else R.drawable.tab_off)
            views.setInt(R.id.wtab_soon, "setBackgroundResource",
                if (onLive) R.drawable.tab_off else R.drawable.tab_on)
            // When Coming up is selected, the Live label takes a separate colour if there are
            // incidents, so an incident still stands out from the other tab.
            views.setTextColor(R.id.wtab_live,
                if (onLive) 0xFF0F1720.toInt() else if (incidents > 0) 0xFFFF8A80.toInt() else 0xFFE0E6EE.toInt())
            views.setTextColor(R.id.wtab_soon, if (onLive) 0xFFE0E6EE.toInt() else 0xFF0F1720.toInt())

            // Tab taps broadcast back to this provider and land in onReceive's tab branch.
            views.setOnClickPendingIntent(R.id.wtab_live, PendingIntent.getBroadcast(
                context, 4, Intent(context, ClosuresWidget::class.java).setAction(ACTION_TAB_LIVE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            views.setOnClickPendingIntent(R.id.wtab_soon, PendingIntent.getBroadcast(
                context, 5, Intent(context, ClosuresWidget::class.java).setAction(ACTION_TAB_SOON),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            // The first matching case wins. Loading outranks an error, and an error outranks the
            // last-success line. The "within N mi" wording appears only when here() returns a
            // location. A zero lastSuccess with no error falls through to the prompt.
            views.setTextViewText(
                R.id.status,
                when {
                    isLoading(context) -> "Updating…"
                    repo.lastError.isNotEmpty() -> repo.lastError
                    repo.lastSuccess > 0 ->
                        "Updated ${Format.updated(repo.lastSuccess)} · " +
                            (if (repo.here() != null) "within ${repo.radiusMiles} mi of you"
                            else "South East") +
                            " · next ${repo.hoursAhead}h"
                    else -> "Tap ⟳ to load"
                },
            )
            // The empty message follows the selected tab and repeats the same radius and hours
            // settings shown in the status line.
            views.setTextViewText(
                R.id.empty,
                if (onLive) "Nothing closed right now within ${repo.radiusMiles} miles"
                else "Nothing else due to close in the next ${repo.hoursAhead} hours within ${repo.radiusMiles} miles",
            )

            // List rows come from the service. The data URI makes the factory
            // instance unique per widget.
            views.setRemoteAdapter(
                R.id.list,
                Intent(context, ClosuresWidgetService::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    .setData(Uri.parse("seclosures://widget/$widgetId")),
            )
            // This text is shown in place of the list whenever the factory reports zero rows.
            views.setEmptyView(R.id.list, R.id.empty)

            // Row template — a mutable PendingIntent, so each row only supplies
            // its data via a fill-in intent.
            views.setPendingIntentTemplate(
                R.id.list,
                PendingIntent.getActivity(
                    context, 0, Intent(context, DetailActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                ),
            )

            // The refresh tap broadcasts ACTION_REFRESH, which sets the loading flag before the
            // refresh is requested.
            views.setOnClickPendingIntent(
                R.id.refresh,
                PendingIntent.getBroadcast(
                    context, 1,
                    Intent(context, ClosuresWidget::class.java).setAction(ACTION_REFRESH),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            // Hide the refresh button while loading so there's no second tap.
            views.setViewVisibility(R.id.refresh, if (isLoading(context)) View.INVISIBLE else View.VISIBLE)

            // The theme tap broadcasts ACTION_THEME; onReceive toggles the look and rebuilds every
            // widget so the new palette is applied.
            views.setOnClickPendingIntent(
                R.id.theme,
                PendingIntent.getBroadcast(
                    context, 3,
                    Intent(context, ClosuresWidget::class.java).setAction(ACTION_THEME),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )

            // Apply the current palette; the background swaps between two drawables.
            val p = Look.palette(context)
            views.setInt(
                R.id.widget_root, "setBackgroundResource",
                if (Look.isDark(context)) R.drawable.widget_bg else R.drawable.widget_bg_light,
            )
            // Only the empty text is coloured from the palette here; the list rows take theirs in
            // the service factory.
            views.setTextColor(R.id.empty, p.sub)

            // Tapping the header opens MainActivity directly instead of broadcasting to this
            // provider.
            views.setOnClickPendingIntent(
                R.id.header,
                PendingIntent.getActivity(
                    context, 2, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            return views
        }
    }
}
