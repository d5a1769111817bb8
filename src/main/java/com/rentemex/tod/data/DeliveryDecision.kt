/*
 * Outcomes for a delivery: deliver, three kinds of hold, or two kinds of suppression.
 */
package com.rentemex.tod.data

enum class DeliveryDecision {
    DELIVER,
    HOLD_QUIET,
    HOLD_MUTED,
    HOLD_DIGEST,
    SUPPRESSED_OWN,
    SUPPRESSED_DISABLED,
}
