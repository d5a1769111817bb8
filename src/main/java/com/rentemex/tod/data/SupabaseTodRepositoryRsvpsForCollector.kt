/*
 * Filters each RSVP list it receives down to the RSVPs of one event.
 */
package com.rentemex.tod.data

import kotlinx.coroutines.flow.FlowCollector

class SupabaseTodRepositoryRsvpsForCollector(
    private val collector: FlowCollector<List<Rsvp>>,
    private val eventId: String,
) : FlowCollector<List<Rsvp>> {
    override suspend fun emit(value: List<Rsvp>) {
        // When nothing matches, an empty list still goes downstream.
        collector.emit(value.filter { it.eventId == eventId })
    }
}
