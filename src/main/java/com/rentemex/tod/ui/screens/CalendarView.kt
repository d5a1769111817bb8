/*
 * Enumerates three calendar granularities: month, week and day.
 */
package com.rentemex.tod.ui.screens

enum class CalendarView {
    MONTH,
    WEEK,
    DAY
}
