package com.rentemex.tod.data

import java.time.LocalDateTime
import java.util.UUID

/**
 * A local in-app notification shown in the notification center.
 */
data class TodNotification(
    val id: String = UUID.randomUUID().toString(),
    val kind: NotificationKind,
    val title: String,
    val body: String,
    val eventId: String? = null,
    val threadId: String? = null,
    val groupId: String? = null,
    /** Who triggered it. */
    val actorId: String? = null,
    val actorName: String? = null,
    /** Whether the actor is an organizer. */
    val actorIsOrganizer: Boolean = false,
    /** Whether this notification is a reminder. */
    val isReminder: Boolean = false,
    val createdAt: LocalDateTime = LocalDateTime.now(),
    val read: Boolean = false,
    /** Non-null when delivery was held, with the reason. */
    val heldReason: String? = null,
) {
    /** Navigation route this notification opens. See [notificationRoute]. */
    fun route(): String = notificationRoute(kind, eventId, threadId)
}
