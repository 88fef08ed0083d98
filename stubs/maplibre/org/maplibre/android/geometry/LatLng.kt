// Stand-in for the MapLibre Android SDK (a native renderer that cannot run on a JVM): only the
// members the app calls. It draws nothing; it keeps what the app puts on the map so it can be read back.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    val center get() = LatLng((south + north) / 2, (west + east) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun includes(list: List<LatLng>) = apply { points += list }
        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from less than 2 points" }
            return LatLngBounds(points.minOf { it.latitude }, points.minOf { it.longitude },
                points.maxOf { it.latitude }, points.maxOf { it.longitude })
        }
    }
}
