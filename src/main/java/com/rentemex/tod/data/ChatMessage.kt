/*
 * Immutable chat message record whose thread id may carry a "group:" or "event:" prefix naming its
 * owner.
 */
package com.rentemex.tod.data

import java.time.LocalDateTime

data class ChatMessage(
    val id: String,
    val threadId: String,
    val memberId: String,
    val memberName: String,
    val text: String,
    val photoUrl: String? = null,
    val mediaType: String? = null,
    val sentAt: LocalDateTime,
    val reactions: Map<String, List<String>> = emptyMap(),
    val readBy: List<String> = emptyList(),
) {
    /**
     * For "group:abc" this returns "abc"; for "event:abc" or an unprefixed id it returns null.
     */
    fun threadGroupId(): String? = threadId.removePrefix("group:").takeIf { threadId.startsWith("group:") }

    fun threadEventId(): String? = threadId.removePrefix("event:").takeIf { threadId.startsWith("event:") }
}
