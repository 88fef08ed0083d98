package uk.cyvirel.seclosures

import android.app.Activity

/** The app's name, and the screen's subtitle, on the action bar. */
object Brand {
    fun apply(activity: Activity, subtitle: String? = null) {
        activity.actionBar?.apply {
            title = activity.getString(R.string.app_name)
            this.subtitle = subtitle
        }
    }
}
