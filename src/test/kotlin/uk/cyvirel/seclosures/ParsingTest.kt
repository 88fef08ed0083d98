/*
 * Checks the parsers against fixed input and compares whole values, so any change in a derived
 * field shows up. A DATEX II page goes through ClosureParser.parsePage within Bounds.SOUTH_EAST.
 * Height text goes through Diversions.parseHeight into metres. A server reply goes through
 * ClosureParser.fromServer.
 */
package uk.cyvirel.seclosures

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 14: a DATEX II page becomes closures within bounds; height text becomes metres. */
class ParsingTest {

    /**
     * SIT3 lies at 53.4 north, past SOUTH_EAST's 52.2 edge, and SIT4 is suspended; the test reads
     * only the first two results, so it pins their order but not that the others are absent.
     */
    private val page = """{"D2Payload":{"situation":[
        {"idG":"SIT1","situationRecord":[{"sitRoadOrCarriagewayOrLaneManagement":{"idG":"REC1",
          "validity":{"validityStatus":"active","validityTimeSpecification":{"overallStartTime":"2026-12-16T20:00:00Z",
            "overallEndTime":"2026-12-17T06:00:00+00:00"},"validPeriod":{"startTimeOfPeriod":"20:00:00","endTimeOfPeriod":"06:00:00"}},
          "roadOrCarriagewayOrLaneManagementType":{"value":"carriagewayClosures"},"cause":{"causeType":"roadworks"},
          "generalPublicComment":[{"comment":{"value":"Follow the diversion signs via the A21 and A25"}}],
          "locationReference":{"locationDescription":"m25 clockwise J4 to J5","posList":"51.30 0.10 51.30 0.13 51.30 0.16 7"}}}]},
        {"idG":"SIT2","situationRecord":[{"sitAccident":{"validity":{"validityStatus":"active"},
          "locationReference":{"roadNumber":"a2","pointCoordinates":{"latitude":51.4,"longitude":0.3}}}}]},
        {"idG":"SIT3","situationRecord":[{"sitRoadOrCarriagewayOrLaneManagement":{"idG":"FAR","validity":{"validityStatus":"active"},
          "roadOrCarriagewayOrLaneManagementType":{"value":"laneClosures"},"locationReference":{"posList":"53.4 -2.2 53.5 -2.3"}}}]},
        {"idG":"SIT4","situationRecord":[{"sitRoadOrCarriagewayOrLaneManagement":{"idG":"SUSPENDED",
          "validity":{"validityStatus":"suspended"},"locationReference":{"posList":"51.3 0.1 51.4 0.1"}}}]}
    ]}}"""

    @Test
    fun datexPage() {
        val (works, accident) = ClosureParser.parsePage(Json.parse(page), Bounds.SOUTH_EAST)
        // start and end are 36,000,000 ms (10 hours) apart, matching 20:00Z to 06:00+00:00; the
        // point 51.30, 0.13 is the middle of the three pairs, and the unpaired trailing 7 stays
        // out of line.
        assertEquals(Closure(
            id = "REC1", road = "M25", description = "m25 clockwise J4 to J5", kind = Kind.FULL, kindLabel = "Road closed",
            active = true, start = 1797451200000, end = 1797487200000, lat = 51.30, lng = 0.13, daily = "20:00–06:00",
            cause = "Roadworks", line = listOf(51.30 to 0.10, 51.30 to 0.13, 51.30 to 0.16),
            diversion = "Follow the diversion signs via the A21 and A25", note = "Follow the diversion signs via the A21 and A25",
            situation = "SIT1"), works)
        // The accident has no description, so its upper-cased road number, A2, fills both road and
        // description.
        assertEquals(listOf("SIT2", "A2", "A2", Kind.INCIDENT, "Accident", 51.4 to 0.3),
            listOf(accident.id, accident.road, accident.description, accident.kind, accident.kindLabel, accident.lat to accident.lng))
    }

    @Test
    fun heights() {
        // 13 ft 6 in is 13.5 × 0.3048 = 4.1148 m; a bare 13.5 is read as feet too, while a bare
        // 3.90 and 4 m stay metres.
        assertEquals(4.1148, Diversions.parseHeight("13'6\"")!!, 1e-9)
        assertEquals(4.1148, Diversions.parseHeight("13.5")!!, 1e-9)
        assertEquals(4.0, Diversions.parseHeight("4 m")!!, 1e-9)
        assertEquals(3.9, Diversions.parseHeight("3.90")!!, 1e-9)
        assertNull(Diversions.parseHeight("low"))
    }

    @Test
    fun serverReply() {
        // The one-number pair [51.4] is dropped from line, the row with no lng and the row with no
        // id yield no closure, and the unknown kind ROADWORKS becomes OTHER, labelled Closure.
        val got = ClosureParser.fromServer(Json.parse("""{"closures":[{"id":"A","lat":51.3,"lng":0.1,"kind":"ROADWORKS",
            "line":[[51.3,0.1],[51.4],[51.5,0.2]],"situation":"S","active":true},{"id":"no-place","lat":51.3},{"lat":51,"lng":0}]}"""))
        assertEquals(listOf(Closure("A", "", "", Kind.OTHER, "Closure", true, null, null, 51.3, 0.1,
            line = listOf(51.3 to 0.1, 51.5 to 0.2), situation = "S")), got)
    }
}
