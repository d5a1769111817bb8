/*
 * Filters each message list it receives down to the messages of one thread.
 */
package com.rentemex.tod.data

import kotlinx.coroutines.flow.FlowCollector

class SupabaseTodRepositoryMessagesForCollector(
    private val collector: FlowCollector<List<ChatMessage>>,
    private val threadId: String,
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // An empty list is still emitted when no message matches.
        collector.emit(value.filter { it.threadId == threadId })
    }
}
