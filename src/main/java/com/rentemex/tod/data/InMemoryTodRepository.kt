/*
 * Keeps events, members, RSVPs, bring items, claims and chat messages as immutable lists, each in
 * its own MutableStateFlow, so every write swaps in a whole new list and collectors receive that
 * snapshot. Per-event and per-thread views are built by mapping these flows through filters. Most
 * writes go through update, which reruns its lambda if the list changed underneath it. Removing an
 * item or a member clears the dependent claims and RSVPs by hand, since the lists hold only ids.
 */
package com.rentemex.tod.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * In-memory [TodRepository]. All club / event / roster data lives here for
 * the lifetime of the process.
 *
 * No image upload, no persistence, no cloud — everything starts empty.
 */
class InMemoryTodRepository : TodRepository {

    private val _events = MutableStateFlow<List<Event>>(emptyList())
    private val _members = MutableStateFlow<List<Member>>(emptyList())
    private val _rsvps = MutableStateFlow<List<Rsvp>>(emptyList())
    private val _items = MutableStateFlow<List<BringItem>>(emptyList())
    private val _claims = MutableStateFlow<List<Claim>>(emptyList())
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())

    override val events: Flow<List<Event>> = _events.asStateFlow()
    override val members: Flow<List<Member>> = _members.asStateFlow()
    override val allMessages: Flow<List<ChatMessage>> = _messages.asStateFlow()

    // Claims across all events.
    override val allClaims: Flow<List<Claim>> = _claims.asStateFlow()

    /**
     * A plain set, not a flow, so nothing can observe it. It holds codes in trimmed form.
     */
    private val inviteCodes = mutableSetOf<String>() // locally tracked codes

    override fun rsvpsFor(eventId: String): Flow<List<Rsvp>> =
        _rsvps.map { rsvps -> rsvps.filter { it.eventId == eventId } }

    override fun itemsFor(eventId: String): Flow<List<BringItem>> =
        _items.map { items -> items.filter { it.eventId == eventId } }

    /**
     * The item ids are read from _items.value only when claims emit, so adding or removing an item
     * alone does not re-emit this flow. The filter catches up on the next claims change.
     */
    override fun claimsFor(eventId: String): Flow<List<Claim>> = _claims.map { claims ->
        val itemIds = _items.value.filter { it.eventId == eventId }.map { it.id }.toSet()
        claims.filter { it.itemId in itemIds }
    }

    override fun messagesFor(threadId: String): Flow<List<ChatMessage>> =
        _messages.map { all -> all.filter { it.threadId == threadId } }

    override suspend fun createEvent(event: Event) {
        _events.update { it + event }
    }

    override suspend fun updateEvent(event: Event) {
        // An id not in the list leaves it unchanged; this never inserts.
        _events.update { list -> list.map { if (it.id == event.id) event else it } }
    }

    override suspend fun setRsvp(rsvp: Rsvp) {
        // Keeps at most one RSVP per event and member pair. The old one is dropped and the new one
        // appended, so the list order follows the latest change.
        _rsvps.update { list ->
            list.filterNot { it.eventId == rsvp.eventId && it.memberId == rsvp.memberId } + rsvp
        }
    }

    override suspend fun addBringItem(item: BringItem) {
        _items.update { it + item }
    }

    /**
     * Only the approved flag changes, and an unknown id is a no-op.
     */
    override suspend fun approveBringItem(itemId: String) {
        _items.update { list ->
            list.map { if (it.id == itemId) it.copy(approved = true) else it }
        }
    }

    override suspend fun removeBringItem(itemId: String) {
        // Claims on the removed item go with it, so no claim points at a missing item.
        _items.update { list -> list.filterNot { it.id == itemId } }
        _claims.update { list -> list.filterNot { it.itemId == itemId } }
    }

    /** @return false if the item already has a claim. */
    override suspend fun claimItem(claim: Claim): Boolean {
        // One claim per item: a second member gets false rather than a shared claim.
        val itemAlreadyClaimed = _claims.value.any { it.itemId == claim.itemId }
        if (itemAlreadyClaimed) return false
        _claims.update { it + claim }
        return true
    }

    override suspend fun unclaimItem(itemId: String, memberId: String) {
        // Both ids must match, so another member's claim on the same item is left alone.
        _claims.update { list ->
            list.filterNot { it.itemId == itemId && it.memberId == memberId }
        }
    }

    override suspend fun setQuietHours(memberId: String, start: String?, end: String?) {
        _members.update { list ->
            list.map { member ->
                if (member.id == memberId) member.copy(quietHoursStart = start, quietHoursEnd = end) else member
            }
        }
    }

    override suspend fun setMemberPhotoUrl(memberId: String, photoUrl: String?) {
        _members.update { list ->
            list.map { member ->
                if (member.id == memberId) member.copy(photoUrl = photoUrl?.ifBlank { null }) else member
            }
        }
    }

    override suspend fun upsertMember(member: Member) {
        _members.update { list ->
            if (list.any { it.id == member.id }) list.map { if (it.id == member.id) member else it }
            else list + member
        }
    }

    override suspend fun removeMember(memberId: String) {
        _members.update { list -> list.filterNot { it.id == memberId } }
        // Cascade: remove all RSVPs and claims by this member.
        _rsvps.update { list -> list.filterNot { it.memberId == memberId } }
        _claims.update { list -> list.filterNot { it.memberId == memberId } }
    }

    override suspend fun sendMessage(message: ChatMessage) {
        _messages.update { it + message }
    }

    override suspend fun markThreadRead(threadId: String, memberId: String) {
        _messages.update { list ->
            list.map { msg ->
                if (msg.threadId == threadId && msg.memberId != memberId && memberId !in msg.readBy) {
                    msg.copy(readBy = msg.readBy + memberId)
                } else {
                    msg
                }
            }
        }
    }

    override suspend fun toggleReaction(messageId: String, threadId: String, emoji: String, memberId: String) {
        _messages.update { list ->
            list.map { msg ->
                if (msg.id == messageId) {
                    val current = msg.reactions[emoji] ?: emptyList()
                    // Toggling by a on {"👍": [a]} gives {"👍": []}; the emoji key stays, with an
                    // empty list.
                    val updated = if (memberId in current) current - memberId else current + memberId
                    msg.copy(reactions = msg.reactions + (emoji to updated))
                } else msg
            }
        }
    }

    override suspend fun setEventMuted(memberId: String, eventId: String, muted: Boolean) {
        _members.update { list ->
            list.map { member ->
                if (member.id != memberId) return@map member
                member.copy(
                    mutedEventIds = if (muted) member.mutedEventIds + eventId
                    else member.mutedEventIds - eventId,
                )
            }
        }
    }

    override suspend fun createInviteCode(code: String): Boolean {
        // Trimming makes " ABC " and "ABC" the same code, so the second call returns false. The
        // comparison is still case-sensitive.
        val normalized = code.trim()
        if (normalized in inviteCodes) return false
        inviteCodes.add(normalized)
        return true
    }

}
