/*
 * Lists the kinds a notification can carry, each with a display label; NotificationCenter uses the
 * DIGEST kind for the single row that replaces summarized notifications.
 */
package com.rentemex.tod.data

/** Notification kinds, each with a display label. */
enum class NotificationKind(val label: String) {
    /**
     * Reordering these entries changes each constant's ordinal and the order of values().
     */
    CHAT_GROUP("Group chat"),
    CHAT_EVENT("Event chat"),
    RSVP("RSVP"),
    CLAIM("Claimed"),
    UNCLAIM("Unclaimed"),
    ITEM_ADDED("Bring-list added"),
    ITEM_APPROVED("Bring-list approved"),
    ITEM_REMOVED("Bring-list removed"),
    EVENT_CREATED("New event"),
    EVENT_EDITED("Event updated"),
    GUEST_ADDED("Guest added"),
    GUEST_REMOVED("Guest removed"),
    // ── reminders
    REMINDER_DAY_BEFORE("Reminder — tomorrow"),
    REMINDER_MORNING_OF("Reminder — today"),
    // ── digest
    DIGEST("Your TODD rundown"),
}
