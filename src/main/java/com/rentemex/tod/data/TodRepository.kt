package com.rentemex.tod.data

import kotlinx.coroutines.flow.Flow
import org.json.JSONException

/**
 * Data boundary behind the ViewModels.
 */
interface TodRepository {
    /**
     * Read methods return Flows, so a collector gets a new list each time the source emits, not a
     * one-time snapshot.
     */
    val events: Flow<List<Event>>

    val members: Flow<List<Member>>

    fun messagesFor(threadId: String): Flow<List<ChatMessage>>

    val allMessages: Flow<List<ChatMessage>>

    /**
     * Writes are suspend functions and may only be called from a coroutine or another suspend
     * function.
     */
    suspend fun sendMessage(message: ChatMessage)

    /** Toggles [emoji] by [memberId] on message [messageId] in [threadId]. */
    suspend fun toggleReaction(
        messageId: String,
        threadId: String,
        emoji: String,
        memberId: String
    )

    fun itemsFor(eventId: String): Flow<List<BringItem>>

    /**
     * Items, claims and RSVPs are keyed by event id; allClaims is the only claims read not
     * scoped to one event.
     */
    fun claimsFor(eventId: String): Flow<List<Claim>>

    /** Everyone's claims across every event. */
    val allClaims: Flow<List<Claim>>

    fun rsvpsFor(eventId: String): Flow<List<Rsvp>>

    suspend fun setRsvp(rsvp: Rsvp)

    suspend fun upsertMember(member: Member)

    /** Removes a member from the group. */
    suspend fun removeMember(memberId: String)

    /** Sets a member's quiet-hours window. */
    suspend fun setQuietHours(memberId: String, start: String?, end: String?)

    /** Sets a member's avatar URL. */
    suspend fun setMemberPhotoUrl(memberId: String, photoUrl: String?)

    /** Marks a thread as read by [memberId]. */
    suspend fun markThreadRead(threadId: String, memberId: String)

    /** Sets a per-event mute for [memberId]. */
    suspend fun setEventMuted(memberId: String, eventId: String, muted: Boolean)

    /** Records [claim]; returns whether the claim was accepted. */
    suspend fun claimItem(claim: Claim): Boolean

    /** Removes [memberId]'s claim on [itemId]. */
    suspend fun unclaimItem(itemId: String, memberId: String)

    suspend fun approveBringItem(itemId: String)

    suspend fun addBringItem(item: BringItem)

    /** Removes an item. */
    suspend fun removeBringItem(itemId: String)

    suspend fun createEvent(event: Event)

    /** Edits an existing event. */
    suspend fun updateEvent(event: Event)

    /** Re-reads data from the source; no-op by default. */
    suspend fun refresh() {}

    /** Stores an invite [code]; returns whether it was created. */
    @Throws(JSONException::class)
    suspend fun createInviteCode(code: String): Boolean

    /** Clears the on-device cache; no-op by default. */
    suspend fun clearLocal() {}
}
