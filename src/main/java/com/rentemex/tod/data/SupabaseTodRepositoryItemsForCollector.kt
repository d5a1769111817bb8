/*
 * Filters each item list it receives down to the items of one event.
 */
package com.rentemex.tod.data

import kotlinx.coroutines.flow.FlowCollector

class SupabaseTodRepositoryItemsForCollector(
    private val collector: FlowCollector<List<BringItem>>,
    private val eventId: String,
) : FlowCollector<List<BringItem>> {
    override suspend fun emit(value: List<BringItem>) {
        // A list is still emitted when nothing matches, so downstream sees an empty list.
        collector.emit(value.filter { it.eventId == eventId })
    }
}
