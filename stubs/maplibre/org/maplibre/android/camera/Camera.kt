// Stand-in for the MapLibre Android SDK (a native renderer that cannot run on a JVM): only the
// members the app calls. It draws nothing; it keeps what the app puts on the map so it can be read back.
package org.maplibre.android.camera

import kotlin.math.ln
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(t: LatLng) = apply { target = t }
        fun zoom(z: Double) = apply { zoom = z }
        fun build() = CameraPosition(target, zoom)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    /** Centres on [bounds] at the zoom where its larger span fills a 512-pixel view less [padding]. */
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate {
        val span = maxOf(bounds.east - bounds.west, (bounds.north - bounds.south) * 1.6, 1e-9)
        val px = (512 - 2 * padding).coerceAtLeast(64)
        CameraPosition(bounds.center, (ln(360.0 / span * px / 256) / ln(2.0)).coerceIn(0.0, 22.0))
    }

    @JvmStatic fun zoomTo(zoom: Double) = CameraUpdate { CameraPosition(it.target, zoom) }
}
