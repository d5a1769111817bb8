/*
 * Checks view-model rules: the top-level rundown, hasMissedRundown and isValidQuietHours
 * functions, plus TodViewModel's approval and admin checks against an InMemoryTodRepository after
 * a demo sign-in. The view model's work runs on the main looper, so after each call the test idles
 * that looper before reading the repository.
 */
package com.rentemex.tod.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.rentemex.tod.data.BringCategory
import com.rentemex.tod.data.ChatMessage
import com.rentemex.tod.data.Claim
import com.rentemex.tod.data.Event
import com.rentemex.tod.data.InMemoryTodRepository
import com.rentemex.tod.data.Member
import com.rentemex.tod.data.Role
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val t0 = LocalDateTime.of(2030, 5, 1, 12, 0)

    /**
     * Claims are 10 hours after the events and messages 20 hours after, so newest-first ordering
     * puts chats, then claims, then events.
     */
    @Test fun rundownKeepsThreeOfEachFeedAndTheNewestEight() {
        val events = (1..4).map { Event("e$it", "g", "Event $it", t0.plusHours(it.toLong()), "Here", createdByMemberId = "m") }
        val claims = (1..4).map { Claim("i$it", "m", "Bo", "dish $it", t0.plusHours(10L + it)) }
        // Only the fourth message is in an event thread, and every text is 70 characters long.
        val messages = (1..4).map { ChatMessage("c$it", if (it == 4) "event:e1" else "group:g", "m", "Cy", "x".repeat(70), sentAt = t0.plusHours(20L + it)) }
        val items = rundown(events, claims, messages)
        assertEquals(8, items.size)
        // Three per feed makes nine, cut to the newest eight, which drops one event.
        assertEquals(listOf("chat", "chat", "chat", "claim", "claim", "claim", "event", "event"), items.map { it.kind })
        // The newest item is c4, labelled as event chat, with its text cut to 60 characters.
        assertEquals("Cy in event chat: " + "x".repeat(60), items.first().text)
        assertEquals("Bo claimed dish 4", items[3].text)
        // seen is a count of rundown items: 7 of 8 means something was missed, and 8 means nothing
        // was.
        assertTrue(hasMissedRundown(items, seen = 7))
        assertFalse(hasMissedRundown(items, seen = 8))
    }

    @Test fun quietHoursCheck() {
        // Spaces around the times are accepted, but a single-digit hour is not.
        assertTrue(isValidQuietHours(" 22:00", "07:00 "))
        assertFalse(isValidQuietHours("22:00", "7:00"))
        assertFalse(isValidQuietHours("late", "07:00"))
    }

    @Test fun itemsFromAnyoneButTheOrganizerWaitForApproval() {
        val repo = InMemoryTodRepository()
        val vm = TodViewModel(ApplicationProvider.getApplicationContext(), repository = repo)
        vm.demoSignIn()
        // Bo's event goes straight into the repository, so the demo user is not its organizer.
        runBlocking { repo.createEvent(Event("bos", "pending", "Bo's", t0, "Bo's", createdByMemberId = "bo")) }
        val mine = vm.createEvent("Mine", t0, "Here", "")
        // Lets createEvent finish before items are added to that event.
        shadowOf(Looper.getMainLooper()).idle()
        vm.addBringItem("bos", BringCategory.MAINS, "Stew", "1 pot", null)
        vm.addBringItem(mine.id, BringCategory.MAINS, "Soup", "1 pot", 4)
        shadowOf(Looper.getMainLooper()).idle()
        // The item on Bo's event waits for approval, while the one on the user's own event is
        // approved at once.
        assertFalse(runBlocking { repo.itemsFor("bos").first() }.single().approved)
        assertTrue(runBlocking { repo.itemsFor(mine.id).first() }.single().approved)
    }

    @Test fun onlyAdminsRemoveMembers() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val repo = InMemoryTodRepository()
        val vm = TodViewModel(context, repository = repo)
        vm.demoSignIn()
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking {
            repo.upsertMember(Member("bo", "pending", "Bo"))
            // The demo user is stored as a plain member.
            repo.upsertMember(Member(DEMO_MEMBER_ID, "pending", "Me", role = Role.MEMBER))
        }
        vm.removeMember("bo")
        shadowOf(Looper.getMainLooper()).idle()
        // Still two members, so a plain member's removal is refused.
        assertEquals(2, runBlocking { repo.members.first() }.size)

        // Once promoted to admin, the same call removes Bo.
        runBlocking { repo.upsertMember(Member(DEMO_MEMBER_ID, "pending", "Me", role = Role.ADMIN)) }
        vm.removeMember("bo")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(DEMO_MEMBER_ID), runBlocking { repo.members.first() }.map { it.id })
    }
}
