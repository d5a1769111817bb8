/*
 * Each collect subscribes to upstream anew and forwards every list, filtered to this thread's
 * messages.
 */
package com.rentemex.tod.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SupabaseTodRepositoryMessagesForFlow(
    private val upstream: Flow<List<ChatMessage>>,
    private val threadId: String,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        // Runs until upstream completes or the caller cancels.
        upstream.collect(SupabaseTodRepositoryMessagesForCollector(collector, threadId))
    }
}
