package com.rentemex.tod.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * Each collect subscribes to upstream anew and passes only the claims on this event's items. The
 * claims are passed again whenever the items change, so a claim shows once its item loads.
 */
class SupabaseTodRepositoryClaimsForFlow(
    private val upstream: Flow<List<Claim>>,
    private val repository: SupabaseTodRepository,
    private val eventId: String,
) : Flow<List<Claim>> {
    override suspend fun collect(collector: FlowCollector<List<Claim>>) {
        upstream.combine(repository._items) { claims, _ -> claims }
            .collect(SupabaseTodRepositoryClaimsForCollector(collector, repository, eventId))
    }
}
