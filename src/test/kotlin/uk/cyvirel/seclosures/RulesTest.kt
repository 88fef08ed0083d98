/*
 * Pins the rules in worked numbers: the closures.tsv round trip, inForce and long schemes,
 * ClosureFilter's selection and merging, Format's text, Alerts' picks and keys, and Diversions'
 * matching and route choice. Every test works from the fixed now, 16:00 UTC on 16 Dec 2026, and
 * the position here. It builds its rows through closure(), whose defaults give an M25 full closure
 * from an hour before now to four hours after.
 */
package uk.cyvirel.seclosures

import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: the cache, the list's selection and merging, timing text, alerts and diversions. */
class RulesTest {

    private val hour = 3_600_000L
    private val now = ZonedDateTime.of(2026, 12, 16, 16, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()
    private val here = 51.35 to 0.20

    private fun closure(id: String, lat: Double = 51.30, lng: Double = 0.13, kind: Kind = Kind.FULL, active: Boolean = true,
                        start: Long? = now - hour, end: Long? = now + 4 * hour, road: String = "M25",
                        description: String = "M25 clockwise J4 to J5", situation: String? = null, unplanned: Boolean = false,
                        line: List<Pair<Double, Double>> = emptyList()) =
        Closure(id, road, description, kind, "Road closed", active, start, end, lat, lng,
            line = line, situation = situation, unplanned = unplanned)

    @Test
    fun cacheRoundTrip() {
        // A tab in the id, a newline and a literal \N in the description, a trailing \r and a note
        // that is the text \N must all come back intact; escape doubles the backslash, so that
        // note never reads back as the null marker.
        val odd = Closure("id\t1", "A1(M)", "line one\nline two \\N and a \\ back", Kind.LANE, "Lane closure", false,
            null, 42L, 51.123456789, -0.987654321, "", "cause\r", listOf(51.0 to 0.1, 51.5 to -0.25), null, true,
            "\\N", "SIT", 2)
        val plain = closure("plain")
        assertEquals(listOf(odd, plain), ClosureCodec.decode(ClosureCodec.encode(listOf(odd, plain))))
    }

    @Test
    fun inForceAndLongSchemes() {
        assertTrue(closure("a").inForce(now))
        assertFalse(closure("flagged off", active = false).inForce(now))
        // end is exclusive: a closure ending exactly at now is not in force.
        assertFalse(closure("ended", end = now).inForce(now))
        assertFalse(closure("later", start = now + hour).inForce(now))
        // It is flagged inactive, but it spans 22 days, past the seven-day longScheme line, so it
        // lands in group 2 with a blue strip.
        val scheme = closure("works", active = false, start = now - 48 * hour, end = now + 20 * 24 * hour)
        assertEquals(listOf(2, Colours.BLUE), listOf(ClosureFilter.group(scheme, now), Colours.strip(scheme, now)))
        assertEquals(Colours.GREY, Colours.strip(closure("lane", kind = Kind.LANE), now))
        assertEquals(Colours.AMBER, Colours.strip(closure("soon", start = now + hour), now))
    }

    @Test
    fun selection() {
        val all = listOf(
            closure("ended", end = now - 1, lat = 51.9, road = "A12"),
            closure("too late", start = now + 13 * hour, end = null, lat = 51.9, road = "A12"),
            closure("lane", kind = Kind.LANE, lat = 51.7, road = "A12", description = "A12 lane 1"),
            closure("a12", start = now + hour, lat = 51.8, road = "A12", description = "A12 northbound"),
            closure("a1m", lat = 51.9, lng = 0.2, road = "A1(M)", description = "A1(M) southbound"),
            closure("near", lat = 51.36, road = "A2", description = "A2 eastbound"),
            closure("far", lat = 53.0, road = "M6", description = "M6"),
        )
        // Dropped here: ended (end now − 1), too late (starts 13 hours on, past 12), lane while
        // the fourth argument is false, and far at 53.0; a12, which starts in an hour, comes last
        // though it lies nearer here than a1m.
        assertEquals(listOf("near", "a1m", "a12"), ClosureFilter.select(all, now, 12, false, emptySet(), here).map { it.id })
        // With no position, the expected order runs by road number (A1(M), A2, then both A12
        // rows), and lane comes in once the fourth argument is true.
        assertEquals(listOf("a1m", "near", "lane", "a12"), ClosureFilter.select(all, now, 12, true, emptySet()).map { it.id })
        assertEquals(listOf("a1m"), ClosureFilter.select(all, now, 12, false, ClosureFilter.parseRoads("a1"), here).map { it.id })
        // With a limit of 25, only near stays; a12 sits 0.45° north of here, about 31 mi.
        assertEquals(listOf("near"), ClosureFilter.select(all, now, 12, false, emptySet(), here, 25).map { it.id })
    }

    @Test
    fun merging() {
        val main = closure("main", line = listOf(51.30 to 0.10, 51.30 to 0.16), situation = "S1")
        val lanes = closure("lanes", kind = Kind.LANE, end = now + 6 * hour, line = listOf(51.30 to 0.08, 51.30 to 0.10), situation = "S1")
        // Both rows share situation S1 and their lines meet at 51.30, 0.10. The full closure keeps
        // its id, counts the lane row in otherLanes and takes the later end, now + 6 h.
        val merged = ClosureFilter.merge(listOf(lanes, main)).single()
        assertEquals(listOf("main", 1, now + 6 * hour), listOf(merged.id, merged.otherLanes, merged.end))
        assertEquals("M25 clockwise J4 to J5  (+1 related)", Format.title(merged))
        // A member with no start or no end leaves the merged closure open on that side.
        val open = ClosureFilter.merge(listOf(lanes.copy(start = null, end = null), main.copy(start = now + hour))).single()
        // When a member is open at both ends, the merged closure is open too and falls in group 0.
        assertEquals(listOf(null, null, 0), listOf(open.start, open.end, ClosureFilter.group(open, now)))

        val other = closure("other", line = listOf(51.30 to 0.10, 51.30 to 0.16), description = "M25 anticlockwise J5 to J4")
        val incident = closure("crash", line = listOf(51.30 to 0.10, 51.30 to 0.16), unplanned = true)
        val same = closure("same road", line = listOf(51.30 to 0.159, 51.30 to 0.20), description = "M25 J5")
        // other runs the opposite way and incident is unplanned, so neither matches; same begins
        // at 0.159, inside main's line, which ends at 0.16.
        assertEquals(listOf(false, false, true),
            listOf(ClosureFilter.sameEvent(main, other), ClosureFilter.sameEvent(main, incident), ClosureFilter.sameEvent(main, same)))
    }

    @Test
    fun timingText() {
        val utc = ZoneOffset.UTC
        // now + 4 h is 20:00 UTC. b runs from 20:00 to 06:00 the next day, c starts at 09:00 the
        // next day, and d ends 20 days on, on 5 Jan.
        assertEquals("Now until 20:00", Format.timing(closure("a"), now, utc))
        assertEquals("Tonight 20:00 → 06:00", Format.timing(closure("b", active = false, start = now + 4 * hour, end = now + 14 * hour), now, utc))
        assertEquals("Tomorrow 09:00", Format.timing(closure("c", active = false, start = now + 17 * hour, end = null), now, utc))
        assertEquals("Works scheme until 5 Jan (check times)",
            Format.timing(closure("d", active = false, start = now - 48 * hour, end = now + 20 * 24 * hour), now, utc))
        // 3.5 mi is the 0.05° of latitude from here to the line's only point, about 3.45 mi; 12.9
        // shows as 12, cut rather than rounded.
        assertEquals("3.5 mi · Road closed · Now until 20:00 · Roadworks",
            Format.subtitle(closure("e").copy(cause = "Roadworks", line = listOf(51.30 to 0.20)), now, utc, 51.35 to 0.20))
        assertEquals("12 mi", Format.miles(12.9))
    }

    @Test
    fun alertPicks() {
        // crash lies 0.20° north of here (13.8 mi) and near lies 0.05° north (3.5 mi); lane and
        // soon appear in none of the picks below.
        val crash = closure("crash", lat = 51.55, lng = 0.20, unplanned = true, situation = "SIT-C", end = null)   // 13.8 mi
        val near = closure("near", lat = 51.40, lng = 0.20)                                                        // 3.5 mi
        val lane = closure("lane", lat = 51.36, kind = Kind.LANE)
        val soon = closure("soon", lat = 51.36, active = false, start = now + hour)
        val all = listOf(crash, near, lane, soon)
        assertEquals(listOf("near" to Alerts.Why.APPROACHING), Alerts.pick(all, here, now, emptySet()).map { it.first.id to it.second }.take(1))
        // incidentMiles bounds how far an unplanned closure may be: 25 takes crash at 13.8 mi, and
        // 10 leaves it out.
        assertEquals(listOf("near", "crash"), Alerts.pick(all, here, now, emptySet(), incidentMiles = 25.0).map { it.first.id })
        assertEquals(listOf("near"), Alerts.pick(all, here, now, emptySet(), incidentMiles = 10.0).map { it.first.id })
        assertEquals(listOf("new:SIT-C"), Alerts.keys(crash, Alerts.Why.NEW_INCIDENT, here))
        // Keys already in the set suppress their alerts; near has no situation, so its key is
        // built from its id.
        assertEquals(emptyList<String>(), Alerts.pick(all, here, now, setOf("new:SIT-C", "near:near")).map { it.first.id })
        // From 51.50, about 3.45 mi from crash, a near: key is added as well, and both keys use
        // the situation, not the id.
        assertEquals(listOf("new:SIT-C", "near:SIT-C"), Alerts.keys(crash, Alerts.Why.NEW_INCIDENT, 51.50 to 0.20))
    }

    private fun route(guid: String, number: Int, height: Double? = null, weight: Double? = null) =
        Diversions.Route(guid, "s1", guid, "route $guid", number, "Solid Circle", 4.0, 9, height, weight, null, null, "J4", "J5",
            listOf(51.30 to 0.10, 51.32 to 0.13, 51.30 to 0.16))

    @Test
    fun diversionMatchAndChoice() {
        val c = closure("m25", line = listOf(51.30 to 0.10, 51.30 to 0.16))
        val stretch = Diversions.Stretch("s1", "M25", "Clockwise", "J4", "J5", listOf(51.30 to 0.10, 51.30 to 0.16))
        val opposite = stretch.copy(guid = "s2", direction = "Anticlockwise", line = stretch.line.reversed())
        val otherRoad = stretch.copy(guid = "s3", road = "A20")
        val across = stretch.copy(guid = "s4", line = listOf(51.27 to 0.13, 51.33 to 0.13))
        // Only s1 matches: s2 runs the other way, s3 is another road, and s4 crosses the closure.
        assertEquals(listOf("s1"), Diversions.matchStretches(c, listOf(stretch, opposite, otherRoad, across)).map { it.guid })

        // The vehicle is 3.454 m (11 ft 4 in) and weighs 44.0. r1's 3.2 m and the 11 ft (3.353 m)
        // restriction carrying r2's guid both fall short, while r3's weight limit equals 44.0.
        val lowBridge = route("r1", 1, height = 3.2)
        val bridgePoint = Diversions.Restriction("r2", "Height", 11.0, "ft", 51.32 to 0.13)
        val clear = route("r3", 3, weight = 44.0)
        val chosen = Diversions.choose(listOf(stretch), listOf(clear, route("r2", 2), lowBridge), listOf(bridgePoint), 3.454, 44.0)
        assertEquals(listOf(listOf("r3"), emptyList()), listOf(chosen.routes.map { it.guid }, chosen.unsuitable.map { it.guid }))
        // While r3 is clear, neither r1 nor r2 is listed as unsuitable; with r1 alone it is listed
        // there.
        assertEquals(listOf("r1"), Diversions.choose(listOf(stretch), listOf(lowBridge), emptyList(), 3.454, 44.0).unsuitable.map { it.guid })
        assertFalse(Diversions.blocks(bridgePoint.copy(value = 12.0), 3.454, 44.0))
        // A 12 ft (3.658 m) restriction clears 3.454 m; 4.20 m is 165.4 in, shown as 13'9".
        assertEquals("13'9\"", Diversions.feetInches(4.20))
    }
}
