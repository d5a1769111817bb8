/*
 * Describes a daily quiet window, tests whether a time falls inside it, and formats its bounds as
 * a 12-hour label or zero-padded 24-hour strings.
 */
package com.rentemex.tod.data

import java.time.LocalTime

/** Quiet hours: a daily time window in which notifications are quiet. */
data class QuietHours(
    val enabled: Boolean = false,
    val startHour: Int = 22,
    val startMinute: Int = 0,
    val endHour: Int = 7,
    val endMinute: Int = 0,
    val allowOrganizerUrgent: Boolean = false,
) {
    fun isQuietAt(time: LocalTime): Boolean {
        if (!enabled) return false
        val start = LocalTime.of(startHour, startMinute)
        val end = LocalTime.of(endHour, endMinute)
        // Equal bounds mean an empty window, so nothing is quiet.
        if (start == end) return false
        // Window may wrap midnight (e.g. 22:00 -> 07:00).
        return if (start < end) {
            time >= start && time < end
        } else {
            // For 22:00–07:00, 23:30 and 06:59 are quiet; 07:00 is not, as the end is exclusive.
            time >= start || time < end
        }
    }

    fun label(): String {
        fun fmt(h: Int, m: Int): String {
            // 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 1 PM; minutes appear only when
            // nonzero, so 22:00 reads 10 PM.
            val hour12 = when {
                h == 0 -> 12
                h > 12 -> h - 12
                else -> h
            }
            val mm = if (m == 0) "$hour12" else "$hour12:${m.toString().padStart(2, '0')}"
            val ampm = if (h < 12) "AM" else "PM"
            return "$mm $ampm"
        }
        return "${fmt(startHour, startMinute)} – ${fmt(endHour, endMinute)}"
    }

    fun toPair(): Pair<String, String> {
        val a = "%02d:%02d".format(startHour, startMinute)
        val b = "%02d:%02d".format(endHour, endMinute)
        return a to b
    }
}
