/*
 * Turns app events into TodNotification values, maps a notification to a screen route string,
 * decides whether one should reach the user now, and folds held ones into a single digest card.
 * Each builder fixes the kind, wording and id fields, and those fields drive the later steps:
 * eventId, threadId and kind pick the route, while actorId, actorIsOrganizer, isReminder and
 * eventId steer decideDelivery's gates. buildDigest regroups a list of notifications by kind into
 * titled sections, and it reads chat titles to recover thread labels. The functions keep no shared
 * state, but buildDigest reads the system clock.
 */
package com.rentemex.tod.data

import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime

// === Routing from a notification/thread to a screen ===========================================

fun notificationRoute(kind: NotificationKind, eventId: String?, threadId: String?): String =
    when {
        // Kind checks come before the id checks, so a DIGEST or guest notice never routes by its
        // ids. A CHAT_EVENT with no eventId falls through to the threadId branches; for example,
        // threadId "event:42" becomes "chat/event/42".
        kind == NotificationKind.DIGEST -> "notifications"
        kind == NotificationKind.CHAT_GROUP -> "chat/group"
        kind == NotificationKind.CHAT_EVENT && eventId != null -> "chat/event/$eventId"
        kind == NotificationKind.GUEST_ADDED || kind == NotificationKind.GUEST_REMOVED -> "members"
        // Any remaining kind that carries an eventId opens the event detail, including RSVP,
        // bring-list and reminder kinds.
        eventId != null -> "event_detail/$eventId"
        // The threadId prefixes are only consulted when eventId is null.
        threadId != null && threadId.startsWith("event:") -> "chat/event/" + threadId.removePrefix("event:")
        threadId != null && threadId.startsWith("group:") -> "chat/group"
        else -> "events"
    }

// === Builders: a notification object from "what just happened" ================================

fun chatNotification(
    actorName: String,
    actorId: String,
    eventId: String?,
    eventName: String?,
    threadId: String,
    preview: String,
    actorIsOrganizer: Boolean = false,
): TodNotification {
    // Whether eventId is present is the only thing that decides between the event chat and the
    // group chat.
    val isEvent = eventId != null
    // The "<actor> in <place>" title shape is what buildDigest splits on " in " to label threads.
    // The body keeps at most the first 120 characters of the preview.
    return TodNotification(
        kind = if (isEvent) NotificationKind.CHAT_EVENT else NotificationKind.CHAT_GROUP,
        title = if (isEvent) "$actorName in $eventName" else "$actorName in the group chat",
        body = preview.take(120),
        eventId = eventId,
        threadId = threadId,
        actorId = actorId,
        actorName = actorName,
        actorIsOrganizer = actorIsOrganizer,
    )
}

fun rsvpNotification(
    actorName: String,
    actorId: String,
    eventId: String,
    eventName: String,
    status: RsvpStatus,
    headcount: Int,
    actorIsOrganizer: Boolean = false,
): TodNotification {
    // This is an exhaustive when used as an expression, so adding an RsvpStatus value will not
    // compile until it gets a phrase here.
    val action = when (status) {
        RsvpStatus.GOING -> "is going"
        RsvpStatus.MAYBE -> "might make it"
        RsvpStatus.CANT -> "can't make it"
    }
    // The headcount is printed as given, with no check for range or sign.
    return TodNotification(
        kind = NotificationKind.RSVP,
        title = "$actorName $action — $eventName",
        body = "Headcount is now $headcount.",
        eventId = eventId,
        actorId = actorId,
        actorName = actorName,
        actorIsOrganizer = actorIsOrganizer,
    )
}

fun claimNotification(
    actorName: String,
    actorId: String,
    eventId: String,
    eventName: String,
    itemName: String,
    amount: String,
    actorIsOrganizer: Boolean = false,
): TodNotification =
    TodNotification(
        kind = NotificationKind.CLAIM,
        title = "$actorName is bringing $itemName",
        body = "$amount — $eventName",
        eventId = eventId,
        actorId = actorId,
        actorName = actorName,
        actorIsOrganizer = actorIsOrganizer,
    )

fun unclaimNotification(
    actorName: String,
    actorId: String,
    eventId: String,
    eventName: String,
    itemName: String,
    actorIsOrganizer: Boolean = false,
): TodNotification =
    TodNotification(
        kind = NotificationKind.UNCLAIM,
        title = "$itemName is open again",
        body = "$actorName unclaimed it — $eventName",
        eventId = eventId,
        actorId = actorId,
        actorName = actorName,
        actorIsOrganizer = actorIsOrganizer,
    )

/**
 * needsApproval only changes the body text; the kind stays ITEM_ADDED either way.
 */
fun itemAddedNotification(
    actorName: String,
    actorId: String,
    eventId: String,
    eventName: String,
    itemName: String,
    needsApproval: Boolean,
    actorIsOrganizer: Boolean = false,
): TodNotification =
    TodNotification(
        kind = NotificationKind.ITEM_ADDED,
        title = "$actorName added $itemName",
        body = if (needsApproval) "Waiting for the organizer to approve — $eventName" else eventName,
        eventId = eventId,
        actorId = actorId,
        actorName = actorName,
        actorIsOrganizer = actorIsOrganizer,
    )

/**
 * No actorId or actorName is set, so decideDelivery's own-action check can never suppress this
 * notice. Digest chat "who" lists would also have no name for it.
 */
fun itemApprovedNotification(
    eventId: String,
    eventName: String,
    itemName: String,
    actorIsOrganizer: Boolean = false,
): TodNotification =
    TodNotification(
        kind = NotificationKind.ITEM_APPROVED,
        title = "$itemName is on the list",
        body = "The organizer approved it — $eventName",
        eventId = eventId,
        actorIsOrganizer = actorIsOrganizer,
    )

fun itemRemovedNotification(
    actorName: String,
    actorId: String,
    eventId: String,
    eventName: String,
    itemName: String,
    actorIsOrganizer: Boolean = false,
): TodNotification =
    TodNotification(
        kind = NotificationKind.ITEM_REMOVED,
        title = "$itemName was removed",
        body = "$actorName took it off the list — $eventName",
        eventId = eventId,
        actorId = actorId,
        actorName = actorName,
        actorIsOrganizer = actorIsOrganizer,
    )

fun eventCreatedNotification(
    actorName: String,
    actorId: String,
    eventId: String,
    eventName: String,
    whenText: String,
    actorIsOrganizer: Boolean = false,
): TodNotification =
    TodNotification(
        kind = NotificationKind.EVENT_CREATED,
        title = "New get-together: $eventName",
        body = "$actorName created it — $whenText",
        eventId = eventId,
        actorId = actorId,
        actorName = actorName,
        actorIsOrganizer = actorIsOrganizer,
    )

fun eventEditedNotification(
    actorName: String,
    actorId: String,
    eventId: String,
    eventName: String,
    whatChanged: String,
    actorIsOrganizer: Boolean = false,
): TodNotification =
    TodNotification(
        kind = NotificationKind.EVENT_EDITED,
        title = "$eventName was updated",
        body = "$actorName changed $whatChanged",
        eventId = eventId,
        actorId = actorId,
        actorName = actorName,
        actorIsOrganizer = actorIsOrganizer,
    )

/**
 * Only groupId is set, with no eventId, so the kind alone routes this to "members" and the
 * muted-event check never applies.
 */
fun guestAddedNotification(
    actorName: String,
    actorId: String,
    groupId: String,
    guestName: String,
): TodNotification =
    TodNotification(
        kind = NotificationKind.GUEST_ADDED,
        title = "$guestName joined the group",
        body = "$actorName invited them in.",
        groupId = groupId,
        actorId = actorId,
        actorName = actorName,
    )

fun guestRemovedNotification(
    actorName: String,
    actorId: String,
    groupId: String,
    guestName: String,
): TodNotification =
    TodNotification(
        kind = NotificationKind.GUEST_REMOVED,
        title = "$guestName was removed",
        body = "$actorName removed them — their claims freed up for someone else.",
        groupId = groupId,
        actorId = actorId,
        actorName = actorName,
    )

/**
 * isReminder = true exempts this from the mute and away-digest gates, but not from quiet hours.
 * With no actorId, it is never treated as the user's own action.
 */
fun reminderNotification(eventId: String, eventName: String, dayBefore: Boolean): TodNotification =
    TodNotification(
        kind = if (dayBefore) NotificationKind.REMINDER_DAY_BEFORE else NotificationKind.REMINDER_MORNING_OF,
        title = "TODD",
        body = if (dayBefore) "$eventName is tomorrow — don't forget!" else "$eventName is today!",
        eventId = eventId,
        isReminder = true,
    )

// === Preference helpers =======================================================================

/** Build QuietHours from a start/end pair like ("23:00","07:00"). Null or unparsable = disabled. */
fun quietHoursFromPair(pair: Pair<String, String>?, allowOrganizerUrgent: Boolean = false): QuietHours {
    // A missing pair disables quiet hours but still keeps the organizer-urgent flag.
    if (pair == null) return QuietHours(false, allowOrganizerUrgent = allowOrganizerUrgent)
    // runCatching turns a parse failure into null. Any seconds in the text are dropped, because
    // only the hour and minute are stored.
    val start = runCatching { LocalTime.parse(pair.first) }.getOrNull()
    val end = runCatching { LocalTime.parse(pair.second) }.getOrNull()
    // Both ends must parse; one bad value disables the whole window. The times are stored as
    // given, so a pair like 23:00–07:00 keeps its start after its end.
    return if (start != null && end != null) {
        QuietHours(true, start.hour, start.minute, end.hour, end.minute, allowOrganizerUrgent)
    } else {
        QuietHours(false, allowOrganizerUrgent = allowOrganizerUrgent)
    }
}

// === Delivery: the gating rules ===============================================================

/**
 * Decide what to do with a notification at `now`.
 * Order matters: own-actions and disabled-kinds first, then mute, quiet hours (with the
 * organizer-urgent bypass), then the away-digest, then deliver.
 *
 * @param lastOpenedAt the last time the app was opened (null = never → not away).
 */
fun decideDelivery(
    notification: TodNotification,
    prefs: NotificationPreferences,
    myMemberId: String,
    now: LocalDateTime,
    lastOpenedAt: LocalDateTime?,
): DeliveryDecision {
    // 1. The user's own actions never buzz their own phone.
    if (notification.actorId != null && notification.actorId == myMemberId) {
        // Notifications with a null actorId skip this check.
        return DeliveryDecision.SUPPRESSED_OWN
    }
    // 2. Kill-switch + per-category opt-out.
    if (!prefs.isKindEnabled(notification.kind)) return DeliveryDecision.SUPPRESSED_DISABLED

    // 3. A muted event silences its social noise — but NEVER its event reminders.
    if (!notification.isReminder) {
        // The eventId is copied to a local so it can be smart-cast to non-null.
        val eventId = notification.eventId
        if (eventId != null && eventId in prefs.mutedEventIds) return DeliveryDecision.HOLD_MUTED
    }

    // 4. Quiet hours — but the organizer-urgent bypass lets organizer notifications through.
    // This step has no reminder exemption. A reminder is held here unless the organizer bypass
    // applies.
    if (prefs.quietHours.isQuietAt(now.toLocalTime())) {
        // Both must hold: the notice comes from an organizer and the user allowed urgent organizer
        // notices.
        val bypass = notification.actorIsOrganizer && prefs.quietHours.allowOrganizerUrgent
        if (!bypass) return DeliveryDecision.HOLD_QUIET
    }

    // 5. Away long enough: hold for the digest. Reminders + organizer notices always deliver.
    if (!notification.isReminder && prefs.digestEnabled && lastOpenedAt != null) {
        // toHours truncates, so 5h59m counts as 5. A lastOpenedAt later than now gives a negative
        // value.
        val awayHours = Duration.between(lastOpenedAt, now).toHours()
        // Organizer notices skip the digest hold even when the user has been away past the
        // threshold.
        if (awayHours >= prefs.digestAfterHours && !notification.actorIsOrganizer) {
            return DeliveryDecision.HOLD_DIGEST
        }
    }

    // Reached only when no earlier gate returned.
    return DeliveryDecision.DELIVER
}

// === The digest: collapse held noise into one "while you were away" card ======================

fun buildDigest(held: List<TodNotification>, since: LocalDateTime): TodDigest? {
    // An empty list produces no digest at all rather than an empty card.
    if (held.isEmpty()) return null
    val sections = buildList {
        // This is a local helper that adds a section only when at least one held item matches,
        // formatting each item as "• title — body".
        fun addGroup(title: String, kinds: Set<NotificationKind>) {
            val items = held.filter { it.kind in kinds }
            if (items.isNotEmpty()) add(DigestSection(title, items.map { "• ${it.title} — ${it.body}" }))
        }
        // New events + edits first.
        addGroup("Events", setOf(NotificationKind.EVENT_CREATED, NotificationKind.EVENT_EDITED))
        // Chat — collapsed to a count per thread.
        val chatItems = held.filter { it.kind == NotificationKind.CHAT_GROUP || it.kind == NotificationKind.CHAT_EVENT }
        if (chatItems.isNotEmpty()) {
            // Messages are keyed by threadId, then eventId, then "group". For example, two event
            // chats with threadId null and eventId "7" end up under one key.
            val byThread = chatItems.groupBy { it.threadId ?: it.eventId ?: "group" }
            // The header counts every chat message, but there is one line per thread, in order of
            // first appearance. The label is whatever follows the first " in " of the first title:
            // "Ana in Picnic" gives "Picnic", and a title without the separator gives "the group
            // chat".
            add(DigestSection("Messages (${chatItems.size})", byThread.entries.map { (_, items) ->
                val label = items.first().title.substringAfter(" in ", "the group chat")
                // Names are deduplicated in first-seen order, and items without an actorName add
                // nothing.
                val who = items.mapNotNull { it.actorName }.distinct().joinToString(", ")
                "• ${items.size} message${if (items.size == 1) "" else "s"} in $label — $who"
            }))
        }
        // Sections appear in the order they are added: Events, Messages, RSVPs, Bring-list,
        // Guests, Reminders.
        addGroup("RSVPs", setOf(NotificationKind.RSVP))
        // Claims + the bring-list operations (added/approved/removed).
        val claimItems = held.filter {
            // These five kinds share one section and use the same line format as addGroup.
            it.kind == NotificationKind.CLAIM || it.kind == NotificationKind.UNCLAIM ||
                it.kind == NotificationKind.ITEM_ADDED || it.kind == NotificationKind.ITEM_APPROVED ||
                it.kind == NotificationKind.ITEM_REMOVED
        }
        if (claimItems.isNotEmpty()) add(DigestSection("Bring-list", claimItems.map { "• ${it.title} — ${it.body}" }))
        addGroup("Guests", setOf(NotificationKind.GUEST_ADDED, NotificationKind.GUEST_REMOVED))
        // Reminders are picked by the isReminder flag, not by kind. Only the body is shown,
        // because every reminder title is the same fixed text.
        val reminders = held.filter { it.isReminder }
        if (reminders.isNotEmpty()) add(DigestSection("Reminders", reminders.map { "• ${it.body}" }))
    }
    // Elapsed time is measured from since to the current system clock, not a passed-in time, and
    // truncated with a minimum of 1. For example, 30 minutes gives 0, which is raised to 1 and
    // shown as "1 hour".
    val hours = Duration.between(since, LocalDateTime.now()).toHours().coerceAtLeast(1)
    // The body's count and notificationIds cover every held item, including kinds that no
    // section shows.
    return TodDigest(
        title = "While you were away — your TODD rundown",
        body = "${held.size} thing${if (held.size == 1) "" else "s"} happened in the last $hours hour${if (hours == 1L) "" else "s"}. Here's the catch-up, in one place.",
        sections = sections,
        notificationIds = held.map { it.id },
    )
}
