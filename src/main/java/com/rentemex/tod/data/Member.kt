package com.rentemex.tod.data

import java.time.LocalTime

/**
 * A person in a group, keyed by stable id + group — never by name.
 * [avatarInitial] is a placeholder derivation, not persistent identity.
 *
 * [mutedEventIds] silences notifications for specific events, while
 * [quietHoursStart]..[quietHoursEnd] marks a daily quiet-hours window.
 */
data class Member(
    val id: String,
    val groupId: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val photoUrl: String? = null,
    val role: Role = Role.MEMBER,
    val mutedEventIds: Set<String> = emptySet(),
    /** "HH:mm" local quiet-hours window; null = disabled. */
    val quietHoursStart: String? = null,
    val quietHoursEnd: String? = null,
) {
    /**
     * Delegates to isQuietTime. A window with only one bound set, or a bound that is not valid
     * "HH:mm", is never quiet. So a half-filled setting does not silence anything.
     */
    fun isQuietAt(now: LocalTime): Boolean =
        isQuietTime(quietHoursStart, quietHoursEnd, now)

    /**
     * Single-character initials shown in avatar rings when the user hasn't set a real
     * profile photo. Derived from the name each render — never persisted, never used
     * as an identity key.
     */
    fun avatarInitial(): String = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"

    /** Whether [photoUrl] is set to a non-blank value. */
    fun hasPhoto(): Boolean = !photoUrl.isNullOrBlank()
}
