/*
 * Immutable event record tied to a group by id.
 */
package com.rentemex.tod.data

import java.time.LocalDateTime

data class Event(
    val id: String,
    val groupId: String,
    val name: String,
    val startsAt: LocalDateTime,
    val location: String,
    val notes: String = "",
    val coverUrl: String? = null,
    val recurrence: String? = null,
    val createdByMemberId: String,
) {
    /**
     * Exact, case-sensitive match against the creator's member id.
     */
    fun isOrganizedBy(memberId: String): Boolean = createdByMemberId == memberId
}
