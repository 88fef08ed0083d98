/*
 * Supplies the widget's list rows. Each widget gets a Factory, and when the panel calls
 * notifyAppWidgetViewDataChanged, onDataSetChanged takes a new timestamp, location and
 * tab-filtered snapshot. getCount and getViewAt then read only that snapshot. One now value serves
 * the filtering, the subtitles and the strip colours, so a row cannot be placed in one tab and
 * painted as the other state.
 */
package uk.cyvirel.seclosures

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/** Serves the widget list rows from [Repository] for the selected tab. */
class ClosuresWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = Factory(applicationContext)

    private class Factory(private val context: Context) : RemoteViewsFactory {
        private var items: List<Closure> = emptyList()
        private var here: Pair<Double, Double>? = null
        private var now: Long = System.currentTimeMillis()

        override fun onCreate() {}
        override fun onDestroy() {}
        override fun getViewTypeCount() = 1
        override fun hasStableIds() = true
        override fun getLoadingView(): RemoteViews? = null

        override fun onDataSetChanged() {
            now = System.currentTimeMillis()
            val repo = Repository(context)
            here = repo.here()
            items = ClosuresWidget.forTab(repo.visible(now), ClosuresWidget.liveTab(context), now)
        }

        override fun getCount() = items.size

        // hasStableIds is true, so each id comes from the closure id's hash and keeps rows matched
        // across reloads; a position past the snapshot falls back to the position itself.
        override fun getItemId(position: Int) = items.getOrNull(position)?.id?.hashCode()?.toLong()
            ?: position.toLong()

        override fun getViewAt(position: Int): RemoteViews {
            // A position past the snapshot returns a blank row instead of throwing.
            val c = items.getOrNull(position) ?: return RemoteViews(context.packageName, R.layout.widget_item)
            val v = RemoteViews(context.packageName, R.layout.widget_item)
            v.setTextViewText(R.id.item_title, (if (c.unplanned) "⚠ " else "") + Format.title(c))
            v.setTextViewText(R.id.item_subtitle, Format.subtitle(c, now, here = here))
            v.setInt(R.id.item_strip, "setBackgroundColor", Colours.strip(c, now))
            // Re-paint for the current theme so rows match the panel behind them.
            val p = Look.palette(context)
            v.setTextColor(R.id.item_title, p.text)
            v.setTextColor(R.id.item_subtitle, p.sub)
            v.setInt(R.id.item_divider, "setBackgroundColor", p.divider)
            // Unplanned rows get the alert colour; other rows get 0, a fully transparent ARGB
            // value, so the panel shows through.
            v.setInt(
                R.id.item_root, "setBackgroundColor",
                if (c.unplanned) p.alert else 0,
            )
            // Each row supplies only a data URI, which is merged into the mutable template set in
            // build that opens DetailActivity.
            v.setOnClickFillInIntent(R.id.item_root, Intent().setData(DetailActivity.uriFor(c)))
            return v
        }
    }
}
