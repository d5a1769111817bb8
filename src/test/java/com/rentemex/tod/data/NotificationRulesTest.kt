/*
 * Checks the pure notification rules by calling top-level functions directly. The first group is
 * decideDelivery, which decides for one notification from the preferences, the viewer id, a clock
 * and when the inbox was last opened. Then buildDigest groups held notifications,
 * notificationRoute maps a kind and ids to a screen, and QuietHours handles its window, label and
 * string pairs. The clock is noon on a fixed date, so the quiet-hours and digest cases give the
 * same result whenever they run.
 */
package com.rentemex.tod.data

import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationRulesTest {
    /**
     * The fixed clock, 12:00, falls inside quietAtNoon's 11:00 to 13:00 window, so any preferences
     * using that window are quiet at this moment.
     */
    private val noon = LocalDateTime.of(2030, 1, 10, 12, 0)
    /**
     * Positional arguments read enabled, start hour, start minute, end hour, end minute; the label
     * case below confirms it, where (0, 30, 12, 0) prints 12:30 AM – 12 PM.
     */
    private val quietAtNoon = QuietHours(true, 11, 0, 13, 0)

    /**
     * A chat about event e1 in thread event:e1. The actor defaults to bo, not the viewer me that
     * decide passes, so it is not dropped as the viewer's own.
     */
    private fun chat(actorId: String = "bo", eventId: String? = "e1", organizer: Boolean = false) =
        chatNotification("Bo", actorId, eventId, "Soup", "event:e1", "hi", actorIsOrganizer = organizer)

    /**
     * Always judges as viewer me at noon. lastOpened defaults to null, and in these cases null
     * never leads to a digest hold.
     */
    private fun decide(n: TodNotification, prefs: NotificationPreferences = NotificationPreferences(), lastOpened: LocalDateTime? = null) =
        decideDelivery(n, prefs, "me", noon, lastOpened)

    /**
     * Each assertion removes the gate that fired before it, which fixes the order: own actor,
     * disabled kind, muted event, quiet hours with its organizer bypass, then the digest.
     */
    @Test fun gateOrder() {
        val everything = NotificationPreferences(
            mutedEventIds = setOf("e1"), quietHours = quietAtNoon, chatEnabled = false,
        )
        // The viewer's own message is suppressed first, even though chat is disabled, the event is
        // muted and it is quiet.
        assertEquals(DeliveryDecision.SUPPRESSED_OWN, decide(chat(actorId = "me"), everything))
        assertEquals(DeliveryDecision.SUPPRESSED_DISABLED, decide(chat(), everything))
        assertEquals(DeliveryDecision.HOLD_MUTED, decide(chat(), everything.copy(chatEnabled = true)))
        assertEquals(DeliveryDecision.HOLD_QUIET, decide(chat(), NotificationPreferences(quietHours = quietAtNoon)))
        val bypass = NotificationPreferences(quietHours = quietAtNoon.copy(allowOrganizerUrgent = true))
        // Allowing organizer-urgent on its own does not let a plain member's chat through quiet
        // hours.
        assertEquals(DeliveryDecision.HOLD_QUIET, decide(chat(), bypass))
        assertEquals(DeliveryDecision.DELIVER, decide(chat(organizer = true), bypass))
        // With default preferences, an inbox last opened 12 hours ago causes a digest hold while
        // 11 hours ago delivers. So the default limit is above 11 hours and at most 12.
        assertEquals(DeliveryDecision.HOLD_DIGEST, decide(chat(), lastOpened = noon.minusHours(12)))
        assertEquals(DeliveryDecision.DELIVER, decide(chat(), lastOpened = noon.minusHours(11)))
        // Reminders skip mute and the digest.
        val reminder = reminderNotification("e1", "Soup", dayBefore = true)
        // A muted e1 and an inbox last opened two days ago would hold a chat, but the reminder
        // still delivers.
        assertEquals(DeliveryDecision.DELIVER, decide(reminder, NotificationPreferences(mutedEventIds = setOf("e1")), noon.minusDays(2)))
    }

    @Test fun digestSectionsAndCounts() {
        // No held notifications gives no digest at all, rather than an empty one.
        assertNull(buildDigest(emptyList(), noon))
        val held = listOf(
            chatNotification("Bo", "bo", null, null, "group:g", "one"),
            chatNotification("Cy", "cy", null, null, "group:g", "two"),
            chatNotification("Bo", "bo", "e1", "Soup", "event:e1", "three"),
            claimNotification("Bo", "bo", "e1", "Soup", "Bread", "2 loaves"),
            eventCreatedNotification("Cy", "cy", "e2", "Tacos", "Fri"),
            reminderNotification("e1", "Soup", dayBefore = false),
        )
        // The since-time is only 20 minutes back, yet the body below says 1 hour.
        val digest = buildDigest(held, LocalDateTime.now().minusMinutes(20))!!
        // Section order does not follow input order: the created event is fifth in the list but
        // its section comes first. Only the messages title carries a count, here the three chats.
        assertEquals(listOf("Events", "Messages (3)", "Bring-list", "Reminders"), digest.sections.map { it.title })
        // Messages are grouped per thread, with actors named once each: two group-chat messages
        // from Bo and Cy, and one in the Soup event.
        assertEquals(
            listOf("• 2 messages in the group chat — Bo, Cy", "• 1 message in Soup — Bo"),
            digest.sections[1].lines,
        )
        assertTrue(digest.body.startsWith("6 things happened in the last 1 hour."))
        // Every held id is kept, in input order.
        assertEquals(held.map { it.id }, digest.notificationIds)
    }

    @Test fun routes() {
        // DIGEST goes to the inbox even when an event id is given.
        assertEquals("notifications", notificationRoute(NotificationKind.DIGEST, "e1", "event:e1"))
        assertEquals("chat/event/e1", notificationRoute(NotificationKind.CHAT_EVENT, "e1", null))
        // With no event id, the id is read from the event: thread instead.
        assertEquals("chat/event/e2", notificationRoute(NotificationKind.CHAT_EVENT, null, "event:e2"))
        assertEquals("members", notificationRoute(NotificationKind.GUEST_ADDED, "e1", null))
        assertEquals("event_detail/e1", notificationRoute(NotificationKind.CLAIM, "e1", null))
        // A group: thread routes to the group chat, even for an RSVP with no event.
        assertEquals("chat/group", notificationRoute(NotificationKind.RSVP, null, "group:g"))
        // With neither an event id nor a thread, EVENT_EDITED falls back to the events list.
        assertEquals("events", notificationRoute(NotificationKind.EVENT_EDITED, null, null))
    }

    /**
     * QuietHours(enabled = true) defaults to 22:00 to 07:00, a window that wraps past midnight.
     * The start side is inside the window and 07:00 itself is outside.
     */
    @Test fun quietHoursWrapAndLabel() {
        val night = QuietHours(enabled = true)
        assertTrue(night.isQuietAt(LocalTime.of(23, 30)))
        assertTrue(night.isQuietAt(LocalTime.of(6, 59)))
        assertFalse(night.isQuietAt(LocalTime.of(7, 0)))
        // Equal start and end means no quiet time at all, not all day.
        assertFalse(QuietHours(true, 9, 0, 9, 0).isQuietAt(LocalTime.of(9, 0)))
        assertEquals("10 PM – 7 AM", night.label())
        // Hour 0 prints as 12 AM and hour 12 as 12 PM, and the minutes are dropped on whole hours.
        assertEquals("12:30 AM – 12 PM", QuietHours(true, 0, 30, 12, 0).label())
        assertEquals("22:00" to "07:00", night.toPair())
        // A pair value not in HH:mm form, such as 7am, yields a disabled QuietHours.
        assertFalse(quietHoursFromPair("22:00" to "7am").enabled)
        // A null end time counts as not quiet.
        assertFalse(isQuietTime("22:00", null, LocalTime.of(23, 0)))
    }
}
