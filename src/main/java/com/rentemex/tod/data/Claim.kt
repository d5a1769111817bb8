/*
 * Immutable record of one member's claim on an item; amount is text.
 */
package com.rentemex.tod.data

import java.time.LocalDateTime

data class Claim(
    val itemId: String,
    val memberId: String,
    val memberName: String,
    val amount: String,
    val claimedAt: LocalDateTime,
)
