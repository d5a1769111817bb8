package com.rentemex.tod.ui.viewmodel

/** Outcome of a claim attempt. */
sealed class ClaimResult {
    /**
     * Sealed, so a when over ClaimResult must handle both outcomes.
     */
    data object Claimed : ClaimResult()
    data object AlreadyClaimed : ClaimResult()
}
