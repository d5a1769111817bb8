/*
 * Each collect subscribes to upstream anew and forwards every list, filtered to this event's
 * RSVPs.
 */
package com.rentemex.tod.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SupabaseTodRepositoryRsvpsForFlow(
    private val upstream: Flow<List<Rsvp>>,
    private val eventId: String,
) : Flow<List<Rsvp>> {
    override suspend fun collect(collector: FlowCollector<List<Rsvp>>) {
        // Upstream errors propagate out of this call unchanged.
        upstream.collect(SupabaseTodRepositoryRsvpsForCollector(collector, eventId))
    }
}
