// Stand-in for the MapLibre Android SDK (a native renderer that cannot run on a JVM): only the
// members the app calls. It draws nothing; it keeps what the app puts on the map so it can be read back.
package org.maplibre.android

import android.content.Context

object MapLibre {
    fun getInstance(context: Context): MapLibre = this
}
