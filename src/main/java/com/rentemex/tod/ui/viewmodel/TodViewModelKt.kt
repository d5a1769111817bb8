package com.rentemex.tod.ui.viewmodel

/** Placeholder group id. */
const val PENDING_GROUP_ID = "group:pending"

/** True when both quiet-hours bounds parse as times of day. */
internal fun isValidQuietHours(start: String, end: String): Boolean =
    runCatching { java.time.LocalTime.parse(start.trim()); java.time.LocalTime.parse(end.trim()) }.isSuccess
