/*
 * Turns a Closure into the strings a screen shows: a title, a subtitle, clock times relative to a
 * moment, a distance in miles, a refresh time and map links. Times are epoch milliseconds shown in
 * a given zone, the system default unless one is passed. Gaps in days are counted by comparing
 * calendar dates in that zone, not elapsed hours. subtitle builds on timing, which picks whenStr
 * or startStr, and every pattern uses the UK locale.
 */
package uk.cyvirel.seclosures

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Format {

    private val HM = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
    private val DAY = DateTimeFormatter.ofPattern("EEE", Locale.UK)
    private val DATE = DateTimeFormatter.ofPattern("d MMM", Locale.UK)

    /**
     * A positive otherLanes count is appended, so otherLanes = 2 adds "  (+2 related)"; zero or
     * less adds nothing.
     */
    fun title(c: Closure): String =
        c.description + (if (c.otherLanes > 0) "  (+${c.otherLanes} related)" else "")

    /**
     * The subtitle: optional distance, kind, timing, and the cause only when it
     * adds something the kind does not already say.
     */
    fun subtitle(
        c: Closure,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        here: Pair<Double, Double>? = null,
    ): String {
        // Kind and timing come first, and distance is put in front of them when a location is
        // known, giving the order distance · kind · timing · cause.
        val parts = mutableListOf(c.kindLabel, timing(c, now, zone))
        if (here != null) {
            val m = milesBetween(here, c.nearestTo(here))
            parts.add(0, miles(m))
        }
        // The cause is dropped when it matches the kind label ignoring case, so kind "Roadworks"
        // with cause "roadworks" shows only once.
        c.cause?.takeIf { !it.equals(c.kindLabel, ignoreCase = true) }?.let { parts.add(it) }
        // Blank parts are removed so there is no stray separator, for example when timing returns
        // "" because there is no start.
        return parts.filter { it.isNotBlank() }.joinToString(" · ")
    }

    fun at(ms: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val t = Instant.ofEpochMilli(ms).atZone(zone)
        // Counts calendar days, not 24-hour spans: 23:50 tonight against 00:10 tomorrow gives 1.
        // Past times give negative days and fall through to the dated form.
        val days = t.toLocalDate().toEpochDay() -
            Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toEpochDay()
        return when {
            days == 0L -> t.format(HM)
            days == 1L -> "tomorrow " + t.format(HM)
            days in 2..6 -> t.format(DAY) + " " + t.format(HM)
            else -> t.format(DATE) + " " + t.format(HM)
        }
    }

    /** When a closure currently in force is expected to re-open, if it has one. */
    fun clearBy(c: Closure, now: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
        val end = c.end
        // Returns null unless the closure is in force at now and has an end.
        return if (c.inForce(now) && end != null) "Expected to clear " + at(end, now, zone) else null
    }

    fun timing(c: Closure, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Long schemes use the daily text when present, as in "Works <daily> until <d MMM>", and
        // otherwise a generic label with a prompt to check times.
        if (c.longScheme) {
            val until = c.end?.let { " until " + Instant.ofEpochMilli(it).atZone(zone).format(DATE) } ?: ""
            return c.daily?.let { "Works $it$until" } ?: "Works scheme$until (check times)"
        }
        if (c.inForce(now)) {
            // For a closure in force, the end is shown relative to now.
            return c.end?.let { "Now until " + whenStr(zone, it, now) } ?: "Now"
        }
        // A closure that is not in force and has no start gives "", which subtitle filters out.
        val start = c.start ?: return ""
        // The end is dated from the start, not from today, so a start at 22:00 today ending at
        // 06:00 the next morning reads "Tonight 22:00 → 06:00".
        val until = c.end?.let { " → " + whenStr(zone, it, start) } ?: ""
        return startStr(zone, today, start) + until
    }

    /** A later moment, shown relative to an earlier anchor moment. */
    private fun whenStr(zone: ZoneId, ms: Long, anchor: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(zone)
        val days = t.toLocalDate().toEpochDay() -
            Instant.ofEpochMilli(anchor).atZone(zone).toLocalDate().toEpochDay()
        return when {
            days == 0L -> t.format(HM)
            // Next day before noon shows only the time, as the end of an overnight span. Next day
            // from noon onward falls through to the weekday branch.
            days == 1L && t.hour < 12 -> t.format(HM)
            days in 1..6 -> t.format(DAY) + " " + t.format(HM)
            else -> t.format(DATE) + " " + t.format(HM)
        }
    }

    private fun startStr(zone: ZoneId, today: LocalDate, ms: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(zone)
        val days = t.toLocalDate().toEpochDay() - today.toEpochDay()
        return when {
            // After 18:00 today reads "Tonight", and so does anything before 06:00 tomorrow, so a
            // start at 01:00 tomorrow shows "Tonight 01:00".
            days == 0L && t.hour >= 18 -> "Tonight " + t.format(HM)
            days == 0L -> "Today " + t.format(HM)
            days == 1L && t.hour < 6 -> "Tonight " + t.format(HM)
            days == 1L -> "Tomorrow " + t.format(HM)
            days in 2..6 -> t.format(DAY) + " " + t.format(HM)
            else -> t.format(DATE) + " " + t.format(HM)
        }
    }

    /**
     * Under 10 keeps one decimal, for example "3.4 mi". From 10 up the value is truncated, not
     * rounded, so 12.8 gives "12 mi".
     */
    fun miles(m: Double): String = when {
        m < 10 -> String.format(Locale.UK, "%.1f mi", m)
        else -> "${m.toInt()} mi"
    }

    fun aroundUrl(c: Closure): String? {
        // A route needs two points. The first and last points of the line become the origin and
        // destination of a driving route, with commas URL-encoded as %2C.
        if (c.line.size < 2) return null
        val a = c.line.first()
        val b = c.line.last()
        return "https://www.google.com/maps/dir/?api=1&origin=${a.first}%2C${a.second}" +
            "&destination=${b.first}%2C${b.second}&travelmode=driving"
    }

    fun updated(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(ms).atZone(zone).format(HM)

    /**
     * Searches for the closure's single lat/lng point instead of a route.
     */
    fun mapUrl(c: Closure): String =
        "https://www.google.com/maps/search/?api=1&query=${c.lat}%2C${c.lng}"
}
