/*
 * Holds one user's notification settings: per-event mutes, quiet hours, digest timing and an
 * on/off switch per notification category, with isKindEnabled mapping each NotificationKind to the
 * switch that governs it.
 */
package com.rentemex.tod.data

/** Per-user notification settings. */
data class NotificationPreferences(
    val mutedEventIds: Set<String> = emptySet(),
    val quietHours: QuietHours = QuietHours(),
    val digestEnabled: Boolean = true,
    val digestAfterHours: Long = 12L,
    val chatEnabled: Boolean = true,
    val rsvpEnabled: Boolean = true,
    val claimsEnabled: Boolean = true,
    val eventsEnabled: Boolean = true,
    val guestsEnabled: Boolean = true,
    val remindersEnabled: Boolean = true,
) {
    /**
     * With no else branch, a new kind won't compile until it is mapped to a switch here.
     */
    fun isKindEnabled(kind: NotificationKind): Boolean = when (kind) {
        NotificationKind.CHAT_GROUP, NotificationKind.CHAT_EVENT -> chatEnabled
        NotificationKind.RSVP -> rsvpEnabled
        NotificationKind.CLAIM, NotificationKind.UNCLAIM,
        NotificationKind.ITEM_ADDED, NotificationKind.ITEM_APPROVED, NotificationKind.ITEM_REMOVED -> claimsEnabled
        NotificationKind.EVENT_CREATED, NotificationKind.EVENT_EDITED -> eventsEnabled
        NotificationKind.GUEST_ADDED, NotificationKind.GUEST_REMOVED -> guestsEnabled
        NotificationKind.REMINDER_DAY_BEFORE, NotificationKind.REMINDER_MORNING_OF -> remindersEnabled
        // Digest is always allowed here; digestEnabled is not consulted by this method.
        NotificationKind.DIGEST -> true
    }
}
