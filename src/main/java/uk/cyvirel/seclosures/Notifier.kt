/*
 * Turns the cached closures into alert notifications for the user's current location. check reads
 * the settings, location and already-announced keys from Repository, asks Alerts.pick which
 * closures are due, then posts each one and stores all their keys in a single markNotified call at
 * the end. post builds the text, a tap intent for DetailActivity and a custom card, and posts it
 * under an id taken from the closure id.
 */
package uk.cyvirel.seclosures

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts notifications for the closures picked by [Alerts]. The keys of every posted alert are recorded
 * through [Repository.markNotified], so the same alert isn't sent again on the next check.
 */
object Notifier {

    /**
     * The same id is used to create the channel and to build each notification, so both must
     * match.
     */
    private const val CHANNEL = "closures"

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // The channel is created only when it is missing, so repeated calls leave the existing
        // channel as it is.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, "Road closure warnings", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "New incidents near you, and closures within 10 miles"
            ch.enableVibration(true)
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, no grant is needed
     * and this returns true.
     */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** Does nothing when alerts are off, notifications aren't allowed or the location is unknown. */
    fun check(context: Context) {
        val repo = Repository(context)
        if (!repo.alertsOn || !allowed(context)) return
        val here = repo.here() ?: return
        val now = System.currentTimeMillis()

        // Keys that were already announced are passed in so that pick can skip them. The user's
        // alert radius is widened to Double for the distance test.
        val due = Alerts.pick(repo.cached(), here, now, repo.notified(), incidentMiles = repo.alertMiles.toDouble())
        if (due.isEmpty()) return
        // The channel is created only when there is something to post.
        ensureChannel(context)

        val announced = mutableListOf<String>()
        for ((c, why) in due) {
            post(context, c, why, here, now)
            // All keys are collected and saved once, after every post in this check.
            announced.addAll(Alerts.keys(c, why, here))
        }
        repo.markNotified(announced)
    }

    private fun post(context: Context, c: Closure, why: Alerts.Why, here: Pair<Double, Double>, now: Long) {
        val miles = Format.miles(milesBetween(here, c.nearestTo(here)))
        val title = when (why) {
            Alerts.Why.NEW_INCIDENT -> "⚠ ROAD CLOSED: ${c.description}"
            Alerts.Why.APPROACHING -> "⚠ CLOSURE AHEAD: ${c.description}"
        }
        // The cause is the explicit cause if there is one. Otherwise it is "planned works" for a
        // planned closure, or kindLabel for an unplanned one.
        val cause = c.cause ?: c.unplanned.let { if (it) null else "planned works" } ?: c.kindLabel
        // Null parts are dropped. If clearBy returns null, the body is just the distance and the
        // cause, joined by " · ".
        val body = listOfNotNull(
            "$miles away", cause, Format.clearBy(c, now),
        ).joinToString(" · ")
        val more = listOfNotNull(
            body, c.note, "Tap for the map, clear time and official diversion.",
        ).joinToString("\n")

        // Using the closure id's hash as the request code gives each closure its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing PendingIntent for the same
        // closure.
        val intent = PendingIntent.getActivity(
            context, c.id.hashCode(),
            Intent(context, DetailActivity::class.java).setData(DetailActivity.uriFor(c))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // An incident within APPROACHING_MILES also gets the "ahead" badge and background.
        val ahead = why == Alerts.Why.APPROACHING || milesBetween(here, c.nearestTo(here)) <= Alerts.APPROACHING_MILES
        val badge = if (ahead) "⚠  CLOSURE AHEAD · $miles" else "⚠  NEW INCIDENT NEAR YOU"

        // Custom card layout; the background differs between an approaching closure and a new incident.
        fun card(text: String): RemoteViews =
            RemoteViews(context.packageName, R.layout.notif_alert).apply {
                setInt(
                    R.id.notif_root, "setBackgroundResource",
                    if (ahead) R.drawable.notif_bg_ahead else R.drawable.notif_bg_incident,
                )
                setTextViewText(R.id.notif_badge, badge)
                setTextViewText(R.id.notif_title, c.description)
                setTextViewText(R.id.notif_text, text)
            }

        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Colours.RED)
            .setColorized(true)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(card(body))
            .setCustomBigContentView(card(more))
            .setCustomHeadsUpContentView(card(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setContentIntent(intent)
            .setAutoCancel(true)
        // The timestamp is the closure's start when known, otherwise the time of this check.
        val n = builder.setWhen(c.start ?: now).setShowWhen(true).build()
        try {
            // The notification id is the closure id's hash, so a later alert for the same closure
            // replaces the earlier one.
            NotificationManagerCompat.from(context).notify(c.id.hashCode(), n)
        } catch (e: SecurityException) {
            // The notification permission can be withdrawn at any time; skip the post then.
        }
    }
}
