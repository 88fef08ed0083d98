// Stand-in for the MapLibre Android SDK (a native renderer that cannot run on a JVM): only the
// members the app calls. It draws nothing; it keeps what the app puts on the map so it can be read back.
package org.maplibre.android.module.http

import okhttp3.OkHttpClient

object HttpRequestUtil {
    /** The client map requests would go through. */
    var client: OkHttpClient? = null
        private set

    @JvmStatic fun setOkHttpClient(client: OkHttpClient?) { this.client = client }
}
