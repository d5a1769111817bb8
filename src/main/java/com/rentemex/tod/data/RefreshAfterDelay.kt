package com.rentemex.tod.data

/**
 * Delay (ms) between a realtime message and the refresh it triggers.
 */
internal const val REFRESH_SETTLE_MS = 300L

/**
 * Refreshes [repo] after [REFRESH_SETTLE_MS]; a failed refresh is ignored.
 */
internal suspend fun refreshAfterDelay(repo: SupabaseTodRepository) {
    // Cancelling the caller during this wait skips the refresh entirely.
    kotlinx.coroutines.delay(REFRESH_SETTLE_MS)
    runCatching { repo.refresh() }
}
