package uk.cyvirel.seclosures

/** Great-circle surface distance between two (lat,lng) pairs, in miles. */
fun milesBetween(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val r = 3958.8 // earth radius, miles
    val dLat = Math.toRadians(b.first - a.first)
    val dLng = Math.toRadians(b.second - a.second)
    // x is the haversine of the central angle, and 2·r·asin(√x) turns it back into an arc length
    // in miles.
    val x = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.cos(Math.toRadians(a.first)) * Math.cos(Math.toRadians(b.first)) *
        Math.sin(dLng / 2) * Math.sin(dLng / 2)
    return 2 * r * Math.asin(Math.sqrt(x))
}

/** Nearest point on a closure's drawn line, falling back to its own lat/lng. */
fun Closure.nearestTo(p: Pair<Double, Double>): Pair<Double, Double> =
    line.minByOrNull { milesBetween(p, it) } ?: (lat to lng)
