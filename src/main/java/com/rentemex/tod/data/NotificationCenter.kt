package com.rentemex.tod.data

import java.time.LocalDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Local notification state. The delivery gate is [decideDelivery];
 * this class owns the in-app inbox and orchestrates delivery + the digest.
 */
class NotificationCenter {

    private val _notifications = MutableStateFlow<List<TodNotification>>(emptyList())
    val notifications: StateFlow<List<TodNotification>> = _notifications.asStateFlow()

    private val _preferences = MutableStateFlow(NotificationPreferences())
    val preferences: StateFlow<NotificationPreferences> = _preferences.asStateFlow()

    private val _lastOpenedAt = MutableStateFlow<LocalDateTime?>(null)
    val lastOpenedAt: StateFlow<LocalDateTime?> = _lastOpenedAt.asStateFlow()

    private val _lastDigest = MutableStateFlow<TodDigest?>(null)
    val lastDigest: StateFlow<TodDigest?> = _lastDigest.asStateFlow()

    /** Number of unread notifications, recomputed after every inbox change. */
    private val _unread = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unread.asStateFlow()

    fun clearDigest() { _lastDigest.value = null }

    /**
     * The unread count is its own flow. Every change to _notifications must call this afterwards,
     * or unreadCount goes stale.
     */
    private fun refreshUnread() { _unread.value = _notifications.value.count { !it.read } }

    fun updatePreferences(prefs: NotificationPreferences) { _preferences.value = prefs }

    fun setLastOpened(now: LocalDateTime = LocalDateTime.now()) { _lastOpenedAt.value = now }

    /**
     * Route an incoming notification through the gate. Suppressed outcomes
     * (own-action / disabled) are dropped entirely; held ones (quiet / muted /
     * digest) are kept but marked with the reason they were held.
     */
    fun receive(
        notification: TodNotification,
        myMemberId: String,
        now: LocalDateTime = LocalDateTime.now(),
    ): DeliveryDecision {
        // Uses the current preferences and lastOpenedAt at call time. Changing them later does not
        // re-gate notifications already stored.
        val decision = decideDelivery(notification, _preferences.value, myMemberId, now, _lastOpenedAt.value)
        when (decision) {
            // Suppressed notifications return before refreshUnread, so the inbox and the unread
            // count stay unchanged.
            DeliveryDecision.SUPPRESSED_OWN, DeliveryDecision.SUPPRESSED_DISABLED -> return decision
            DeliveryDecision.DELIVER ->
                _notifications.update { it + notification }
            DeliveryDecision.HOLD_QUIET ->
                _notifications.update { it + notification.copy(heldReason = "Held — quiet hours") }
            DeliveryDecision.HOLD_MUTED ->
                _notifications.update { it + notification.copy(heldReason = "Held — event muted") }
            DeliveryDecision.HOLD_DIGEST ->
                _notifications.update { it + notification.copy(heldReason = "Held for your rundown") }
        }
        refreshUnread()
        return decision
    }

    /** Notifications held for digest / quiet-time, awaiting a rundown. */
    fun heldForDigest(): List<TodNotification> =
        _notifications.value.filter {
            // These strings must match the heldReason literals written in receive. Muted-held
            // notifications are left out, so they never roll into a digest.
            it.heldReason == "Held for your rundown" || it.heldReason == "Held — quiet hours"
        }

    /**
     * Build the digest from held notifications, store it, and replace the
     * summarized ones with a single digest row. Returns null when the inbox
     * has never been opened or there is nothing to digest.
     */
    fun buildAndDeliverDigest(now: LocalDateTime = LocalDateTime.now()): TodDigest? {
        val held = heldForDigest()
        // If the inbox was never opened, this returns null and leaves the inbox and lastDigest
        // untouched, even when some notifications are held.
        val since = _lastOpenedAt.value ?: return null // nothing to summarize yet
        val digest = buildDigest(held, since) ?: return null

        // This replaces any previous digest, including one not yet cleared.
        _lastDigest.value = digest
        // Replace the summarized notifications with one digest notification.
        val digestRow = TodNotification(
            kind = NotificationKind.DIGEST,
            title = digest.title,
            body = digest.body,
            createdAt = now,
        )
        // Only ids listed in the digest are removed. Held notifications it left out stay, and the
        // digest row is appended at the end.
        _notifications.update { all ->
            all.filterNot { it.id in digest.notificationIds } + digestRow
        }
        refreshUnread()
        return digest
    }

    fun markRead(id: String) {
        // An unknown id leaves the list unchanged.
        _notifications.update { all -> all.map { if (it.id == id) it.copy(read = true) else it } }
        refreshUnread()
    }

    fun markAllRead() {
        _notifications.update { all -> all.map { it.copy(read = true) } }
        refreshUnread()
    }

    /**
     * Clears only the inbox. Preferences, lastOpenedAt and lastDigest survive, including on
     * sign-out.
     */
    fun clearAll() { _notifications.value = emptyList(); refreshUnread() }

    /** Drop everything on sign-out. */
    fun clearOnSignOut() = clearAll()
}
