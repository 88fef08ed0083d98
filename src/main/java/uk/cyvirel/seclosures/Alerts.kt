package uk.cyvirel.seclosures

/**
 * What deserves an alert: a new unplanned incident within range, or a full
 * closure or incident the user is approaching. Keys already in the notified
 * set suppress repeats.
 */
object Alerts {

    /** How near a new unplanned incident must be to raise an alert. */
    const val NEW_INCIDENT_MILES = 25.0

    /** How near a closure must be to count as approaching. */
    const val APPROACHING_MILES = 10.0

    /** A suppression key for a closure: its situation id if it has one, else its id. */
    fun key(c: Closure): String = c.situation ?: c.id

    enum class Why { NEW_INCIDENT, APPROACHING }

    /**
     * The closures in [all] worth alerting about from [here], nearest first,
     * at most [max] of them. [notified] holds the "new:" and "near:" keys
     * already alerted.
     */
    fun pick(
        all: List<Closure>,
        here: Pair<Double, Double>,
        now: Long,
        notified: Set<String>,
        max: Int = 4,
        incidentMiles: Double = NEW_INCIDENT_MILES
    ): List<Pair<Closure, Why>> {
        // Duplicate ids keep their first entry. The merged list is filtered again, so only
        // in-force full closures and incidents reach the distance test.
        val prepared = ClosureFilter.merge(all.distinctBy { it.id }.filter { it.inForce(now) })
            .filter { it.inForce(now) && (it.kind == Kind.FULL || it.kind == Kind.INCIDENT) }
            .mapNotNull {
                val mile = milesBetween(here, it.nearestTo(here))
                // Each closure gets at most one reason. An incident already alerted as new can
                // still alert as approaching once it is within 10 miles.
                when {
                    // A new incident takes precedence over merely being near.
                    it.unplanned &&
                        mile <= incidentMiles &&
                        "new:${key(it)}" !in notified -> Triple(it, Why.NEW_INCIDENT, mile)
                    mile <= APPROACHING_MILES && "near:${key(it)}" !in notified ->
                        Triple(it, Why.APPROACHING, mile)
                    else -> null
                }
            }

        // Nearest first. With six candidates and the default max of 4, the two farthest are
        // dropped.
        return prepared.sortedBy { it.third }
            .take(max)
            .map { Pair(it.first, it.second) }
    }

    /** The keys [why] marks as notified: a new incident within approach range spends both. */
    fun keys(c: Closure, why: Why, here: Pair<Double, Double>): List<String> {
        val mile = milesBetween(here, c.nearestTo(here))
        return when (why) {
            // An incident at 7 miles spends both keys. At 15 miles only "new:" is spent, so an
            // approaching alert can still follow.
            Why.NEW_INCIDENT -> listOfNotNull(
                "new:${key(c)}",
                "near:${key(c)}".takeIf { mile <= APPROACHING_MILES }
            )
            Why.APPROACHING -> listOf("near:${key(c)}")
        }
    }
}
