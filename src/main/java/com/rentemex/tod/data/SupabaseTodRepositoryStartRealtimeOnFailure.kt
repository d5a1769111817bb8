package com.rentemex.tod.data

import kotlinx.coroutines.delay

// Через 5 секунд заново загружает сессию и, если она есть, перезапускает realtime.
internal suspend fun SupabaseTodRepository.startRealtimeAfterFailure() {
    delay(5_000)
    // A failing or empty session load ends here with no further retry.
    runCatching { sessionLoader() }.getOrNull()?.let { startRealtime(it) }
}
