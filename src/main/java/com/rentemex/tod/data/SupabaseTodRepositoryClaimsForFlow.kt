package com.rentemex.tod.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to upstream anew and passes only the claims on this event's items.
 */
class SupabaseTodRepositoryClaimsForFlow(
    private val upstream: Flow<List<Claim>>,
    private val repository: SupabaseTodRepository,
    private val eventId: String,
) : Flow<List<Claim>> {
    override suspend fun collect(collector: FlowCollector<List<Claim>>) {
        upstream.collect(SupabaseTodRepositoryClaimsForCollector(collector, repository, eventId))
    }
}
