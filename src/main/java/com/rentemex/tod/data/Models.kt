package com.rentemex.tod.data

/** Sum of the headcounts of a list of RSVPs. */
fun List<Rsvp>.totalHeadcount(): Int = sumOf { it.headcount }

/**
 * Whether a quiet-hours window ("HH:mm" start/end) covers [now] — wrap-past-midnight safe.
 * Returns false when either bound is missing or unparseable.
 */
fun isQuietTime(start: String?, end: String?, now: java.time.LocalTime): Boolean {
    val s = runCatching { java.time.LocalTime.parse(start) }.getOrNull() ?: return false
    val e = runCatching { java.time.LocalTime.parse(end) }.getOrNull() ?: return false
    // If start is after end, the window crosses midnight. For example, 22:00–07:00 covers 23:30
    // and 06:59 but not 07:00. Equal bounds cover nothing.
    return if (s <= e) now >= s && now < e else now >= s || now < e // wrap past midnight
}
