/*
 * Exercises the home-screen widget, the WorkManager refresh jobs and closure notifications under
 * Robolectric. Each test runs after Stub.up() with WorkManager's test setup and a synchronous
 * executor, so enqueued work runs on the calling thread once the test driver marks its delay and
 * constraints as met. The widget is placed through the shadow AppWidgetManager. Its button clicks
 * are followed by manual delivery of any broadcast aimed at ClosuresWidget, and its list rows come
 * from ClosuresWidgetService's view factory. Tests read unique work by name, cached closures
 * through Repository, and posted notifications through the shadow NotificationManager.
 */
package uk.cyvirel.seclosures

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 11, 12 and 13: the home-screen widget, the background refresh and the alerts. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {

    /**
     * A getter, so each use fetches the instance that up() has just set up for this test.
     */
    private val work get() = WorkManager.getInstance(context)

    @Before
    fun up() {
        Stub.up()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * This returns every WorkInfo under the unique name, finished and cancelled ones included,
     * which is why later checks filter or match on state.
     */
    private fun infos(name: String) = work.getWorkInfosForUniqueWork(name).get()

    /** Runs the enqueued work of [name] as the host would, once its delay and constraints are met. */
    private fun run(name: String) {
        // single() demands exactly one ENQUEUED entry, so a name with none or two queued fails
        // here.
        val id = infos(name).single { it.state == WorkInfo.State.ENQUEUED }.id
        // The test driver runs the work only once both its delay and its constraints are marked as
        // met; until then waits for SUCCEEDED.
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply { setInitialDelayMet(id); setAllConstraintsMet(id) }
        until { work.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
    }

    private fun placeWidget(): View {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // getViewFor returns the view for the new widget id. The tests read later updates from
        // that same view.
        return manager.getViewFor(manager.createWidget(ClosuresWidget::class.java, R.layout.widget_closures))
    }

    /** A tap on a widget's button, and the broadcast or start it sends. */
    private fun View.click(id: Int) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Broadcasts are counted before the click so that only the ones this click sends are
        // delivered.
        val sent = app.broadcastIntents.size
        findViewById<View>(id).performClick()
        // Idling the main looper lets the click's pending intent fire before the new broadcasts
        // are collected.
        shadowOf(Looper.getMainLooper()).idle()
        // The host's part that Robolectric leaves out: an explicit broadcast reaches the manifest's receiver.
        app.broadcastIntents.drop(sent).filter { it.component?.className == ClosuresWidget::class.java.name }
            .forEach { ClosuresWidget().onReceive(context, it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The widget's list rows, as the launcher asks ClosuresWidgetService for them. */
    private fun rows() = Robolectric.setupService(ClosuresWidgetService::class.java).onGetViewFactory(Intent())
        .apply { onDataSetChanged() }

    /** The intent a tap on a list row of the widget fills in, as the launcher reads it from the row. */
    private fun RemoteViews.tap(): Intent {
        // The flag makes apply() treat the row as a list child, so its fill-in intent is stored as
        // a view tag instead of a click handler.
        addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
        // The tag's object keeps the intent in a private field, which is read by reflection. If
        // that field is renamed in the platform, this helper breaks.
        val response = apply(context, FrameLayout(context)).getTag(com.android.internal.R.id.fillInIntent)
        return response.javaClass.getDeclaredField("mFillIntent").apply { isAccessible = true }.get(response) as Intent
    }

    /**
     * The permission is granted at app level. alerts and backgroundRefresh both call this before
     * anything should be posted.
     */
    private fun allowAlerts() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun widget() {
        val widget = ClosuresWidget()
        widget.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        // Enabling the widget must enqueue the periodic job on its own. closures-now is then run
        // so the widget has data to show.
        assertEquals(WorkInfo.State.ENQUEUED, infos("closures-periodic").single().state)
        run("closures-now")
        val panel = placeWidget()
        assertEquals("Coned Off · ⚠ 1 incident", panel.text(R.id.title))
        assertEquals("LIVE NOW  3", panel.text(R.id.wtab_live))
        assertEquals("COMING UP  3", panel.text(R.id.wtab_soon))
        // The clock time varies, so only its pattern is checked.
        assertTrue(panel.text(R.id.status).matches(Regex("Updated \\d\\d:\\d\\d · South East · next 12h")))
        assertEquals("Nothing closed right now within 50 miles", panel.text(R.id.empty))

        val factory = rows()
        // There are three live rows, and the first title carries the merged-lanes suffix. Its tap
        // intent, filled into a DetailActivity intent, must open that same closure.
        assertEquals(3, factory.count)
        assertEquals("M25 clockwise between J4 and J5  (+1 related)", factory.getViewAt(0).apply(context, FrameLayout(context)).text(R.id.item_title))
        val detail = launch<DetailActivity>(Intent(context, DetailActivity::class.java).apply { fillIn(factory.getViewAt(0).tap(), 0) })
        assertEquals("M25 clockwise between J4 and J5", detail.findViewById<TextView>(R.id.detail_title).text)

        // Switching the tab changes the factory's rows. Each id is read from the last path segment
        // of its row's tap intent.
        panel.click(R.id.wtab_soon)
        assertEquals(listOf("A2-BEAN", "A23-BRIGHTON", "A13-WORKS"),
            rows().let { f -> (0 until f.count).map { f.getViewAt(it).tap().data!!.lastPathSegment } })
        // The theme button switches the stored look to light and swaps the widget background
        // drawable.
        panel.click(R.id.theme)
        assertEquals(false, Look.isDark(context))
        assertEquals(R.drawable.widget_bg_light, shadowOf(panel.findViewById<View>(R.id.widget_root).background).createdFromResId)
        // Refresh shows the updating status and hides its own button; the header opens
        // MainActivity.
        panel.click(R.id.refresh)
        assertEquals("Updating…", panel.text(R.id.status))
        assertEquals(View.INVISIBLE, panel.findViewById<View>(R.id.refresh).visibility)
        panel.click(R.id.header)
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

        // Disabling cancels both the periodic job and the next job, and both stay listed as
        // CANCELLED.
        widget.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertEquals(WorkInfo.State.CANCELLED, infos("closures-periodic").single().state)
        assertEquals(WorkInfo.State.CANCELLED, infos("closures-next").single().state)
    }

    @Test
    fun backgroundRefresh() {
        // With a location set and alerts allowed, one run of closures-next caches 8 closures,
        // updates the widget from its load prompt and posts 3 notifications.
        locate()
        allowAlerts()
        val panel = placeWidget()
        assertEquals("Tap ⟳ to load", panel.text(R.id.status))
        RefreshWorker.schedule(context)
        run("closures-next")
        assertEquals(8, Repository(context).cached().size)
        assertTrue(panel.text(R.id.status).startsWith("Updated "))
        assertEquals(3, notifications.size)
        // The set shows that a new closures-next is queued under the same name after the run
        // succeeded.
        assertEquals(setOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.ENQUEUED), infos("closures-next").map { it.state }.toSet())
    }

    @Test
    fun alerts() {
        locate()
        allowAlerts()
        // refresh() runs directly on the test thread here, with no worker involved, and
        // Notifier.check then posts from the cache.
        Repository(context).refresh()
        Notifier.check(context)
        // Titles are sorted and reversed so the check doesn't depend on the order of posting.
        assertEquals(listOf("⚠ ROAD CLOSED: A282 northbound at the Dartford Crossing", "⚠ CLOSURE AHEAD: M25 clockwise between J4 and J5",
            "⚠ CLOSURE AHEAD: M20 J3 exit slip road closed"), notifications.map { shadowOf(it).contentTitle.toString() }.sorted().reversed())
        val incident = notifications.single { it.extras.getString("android.title")!!.contains("A282") }
        // contentView is inflated to read the custom card. The distance varies, so only the
        // badge's pattern is checked.
        val card = incident.contentView.apply(context, FrameLayout(context))
        assertTrue(card.text(R.id.notif_badge).matches(Regex("⚠  CLOSURE AHEAD · [\\d.]+ mi")))
        assertEquals("A282 northbound at the Dartford Crossing", card.text(R.id.notif_title))
        // savedIntent is the intent wrapped in the notification's content PendingIntent.
        val tap = shadowOf(incident.contentIntent).savedIntent
        assertEquals("seclosures://closure/A282-CROSSING", tap.dataString)
        assertEquals(DetailActivity::class.java.name, tap.component!!.className)

        // A second check with the same closures leaves the count at 3.
        Notifier.check(context)
        assertEquals(3, notifications.size)
    }
}
