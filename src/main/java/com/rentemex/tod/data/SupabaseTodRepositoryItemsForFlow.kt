/*
 * Each collect subscribes to upstream anew and forwards every list, filtered to this event's
 * items.
 */
package com.rentemex.tod.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SupabaseTodRepositoryItemsForFlow(
    private val upstream: Flow<List<BringItem>>,
    private val eventId: String,
) : Flow<List<BringItem>> {
    override suspend fun collect(collector: FlowCollector<List<BringItem>>) {
        // Cancelling this collect also ends the upstream subscription.
        upstream.collect(SupabaseTodRepositoryItemsForCollector(collector, eventId))
    }
}
