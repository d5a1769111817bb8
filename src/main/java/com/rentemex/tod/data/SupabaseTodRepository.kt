package com.rentemex.tod.data

import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Adds the device zone's current offset, e.g. 10:00 at UTC+2 becomes 10:00+02:00.
 */
private fun LocalDateTime.toOffsetString(): String =
    atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
