// Stand-in for the MapLibre Android SDK (a native renderer that cannot run on a JVM): only the
// members the app calls. It draws nothing; it keeps what the app puts on the map so it can be read back.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/** Hands out its map once ready, after the current main-thread work, as the SDK does. */
class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val map = MapLibreMap()

    fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle) {}
}

class UiSettings {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}

class MapLibreMap {
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(null, 0.0)
    var style: Style? = null
        private set

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val s = Style(builder.uri)
        style = s
        Handler(Looper.getMainLooper()).post { callback.onStyleLoaded(s) }
    }

    fun moveCamera(update: CameraUpdate) { cameraPosition = update.getCameraPosition(cameraPosition) }

    fun easeCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)
}

/** Keeps its sources, and its layers in drawing order, bottom first. */
class Style(val uri: String?) {
    val sources = LinkedHashMap<String, Source>()
    val layers = mutableListOf<Layer>()

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    class Builder {
        var uri: String? = null
            private set
        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun getSource(id: String): Source? = sources[id]
    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    fun addSource(source: Source) {
        require(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) { layers += layer }

    fun addLayerBelow(layer: Layer, below: String) {
        val i = layers.indexOfFirst { it.id == below }
        if (i < 0) layers += layer else layers.add(i, layer)
    }
}
