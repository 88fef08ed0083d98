// Stand-in for the MapLibre Android SDK (a native renderer that cannot run on a JVM): only the
// members the app calls. It draws nothing; it keeps what the app puts on the map so it can be read back.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String, val features: FeatureCollection) : Source(id) {
    constructor(id: String, feature: Feature) : this(id, FeatureCollection.fromFeature(feature))
}
