/*
 * Bundles a digest's title, body, sections and notification ids with its creation time.
 */
package com.rentemex.tod.data

import java.time.LocalDateTime

data class TodDigest(
    val title  : String,
    val body   : String,
    val sections: List<DigestSection>,
    val notificationIds: List<String>,
    val generatedAt: LocalDateTime = LocalDateTime.now(),
)
