package com.rentemex.tod.data

import kotlinx.coroutines.flow.FlowCollector

class SupabaseTodRepositoryClaimsForCollector(
    private val collector: FlowCollector<List<Claim>>,
    private val repository: SupabaseTodRepository,
    private val eventId: String,
) : FlowCollector<List<Claim>> {
    // Оставляет только заявки на вещи, относящиеся к этому событию.
    override suspend fun emit(value: List<Claim>) {
        // Item ids are reread from _items on every emission; a claim whose item is not loaded yet
        // is dropped until the items change and the claims are passed again.
        val itemIds = repository._items.value
            .filter { it.eventId == eventId }
            .map { it.id }
            .toSet()
        collector.emit(value.filter { it.itemId in itemIds })
    }
}
