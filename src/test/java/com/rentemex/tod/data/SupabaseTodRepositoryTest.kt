/*
 * Checks SupabaseTodRepository's rules against the in-memory Portal: one RSVP row per member and
 * event, one claim per item, refresh scoped to the signed-in member's group, empty columns read
 * back as null, refused duplicate invite codes, identity reloading and realtime refresh across
 * sessions. Each repository reads its session through a lambda, so changing the captured variable
 * switches user without building a new repository. tearDown clears the local data of every
 * repository the fixture made.
 */
package com.rentemex.tod.data

import com.rentemex.tod.data.StandInFixture.Companion.BRUNCH_CODE
import com.rentemex.tod.data.StandInFixture.Companion.BRUNCH_GROUP
import com.rentemex.tod.data.StandInFixture.Companion.SUPPER_CODE
import com.rentemex.tod.data.StandInFixture.Companion.SUPPER_GROUP
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** [SupabaseTodRepository]'s own rules, against the Portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class SupabaseTodRepositoryTest {
    private val fixture = StandInFixture()

    @After
    fun tearDown() = fixture.close()

    /**
     * The group id is left empty. The identity test below reads BRUNCH_GROUP back, so the
     * repository fills the group in on create.
     */
    private fun event(id: String, by: PortalSession) =
        Event(id, "", "Dinner", LocalDateTime.now().plusDays(3).withNano(0), "Ann's", createdByMemberId = by.userId)

    private fun item(id: String, eventId: String, by: PortalSession) =
        BringItem(id, eventId, BringCategory.SIDES, "Salad", "1 bowl", addedByMemberId = by.userId)

    private fun claim(itemId: String, by: PortalSession) =
        Claim(itemId, by.userId, by.displayName, "1 bowl", LocalDateTime.now())

    @Test
    fun setRsvpTwiceKeepsOneRow() = runBlocking {
        val ann = fixture.signInAnn()
        val repo = fixture.repository { ann }
        repo.createEvent(event("e1", ann))

        repo.setRsvp(Rsvp("e1", ann.userId, RsvpStatus.GOING, adults = 2, kids = 1))
        // Same event and member with a new status: the second write replaces the first instead of
        // adding a row.
        repo.setRsvp(Rsvp("e1", ann.userId, RsvpStatus.MAYBE, adults = 1, kids = 0))

        val rsvps = repo.rsvpsFor("e1").first()
        assertEquals(1, rsvps.size)
        assertEquals(RsvpStatus.MAYBE, rsvps.single().status)
    }

    @Test
    fun secondClaimOfAnItemIsRefused() = runBlocking {
        val ann = fixture.signInAnn()
        // Bob joins with the supper invite code, which puts him in Ann's group where her item is
        // visible.
        val bob = fixture.signInByCode("bob@example.com", "Bob", SUPPER_CODE)
        val annRepo = fixture.repository { ann }
        val bobRepo = fixture.repository { bob }
        annRepo.createEvent(event("e1", ann))
        annRepo.addBringItem(item("i1", "e1", ann))

        assertTrue(annRepo.claimItem(claim("i1", ann)))
        // claimItem reports the refusal as false rather than throwing.
        assertFalse(bobRepo.claimItem(claim("i1", bob)))
        // Only Ann's claim is stored, as read through Bob's repository.
        assertEquals(listOf(ann.userId), bobRepo.allClaims.first().map { it.memberId })
    }

    @Test
    fun claimsArrivedBeforeTheirItemShowOnceItLoads() = runBlocking {
        // No session: this test only exercises local flows.
        val repo = fixture.repository { null }
        val claims = MutableStateFlow(listOf(Claim("i1", "m1", "Ann", "1 bowl", LocalDateTime.now())))
        // UNDISPATCHED starts collecting right away, so the claim is present before its item
        // exists.
        val shown = async(start = CoroutineStart.UNDISPATCHED) {
            SupabaseTodRepositoryClaimsForFlow(claims, repo, "e1").first { it.isNotEmpty() }
        }
        // Sets _items directly, as a later item load would, which should let the pending claim
        // through.
        repo._items.value = listOf(BringItem("i1", "e1", BringCategory.SIDES, "Salad", "1 bowl", addedByMemberId = "m1"))
        assertEquals("i1", withTimeout(5_000) { shown.await() }.single().itemId)
    }

    @Test
    fun identityIsReloadedWhenTheSignedInUserChanges() = runBlocking {
        val ann = fixture.signInAnn()
        val bob = fixture.signInByCode("bob@example.com", "Bob", BRUNCH_CODE)
        var current = ann
        val repo = fixture.repository { current }
        // Loads identity as Ann first, so the create below shows whether the repository notices
        // that the user changed.
        repo.refresh()

        current = bob
        repo.createEvent(event("e1", bob))

        // The event lands in Bob's brunch group, and only Bob is listed as a member.
        assertEquals(listOf(BRUNCH_GROUP), repo.events.first().map { it.groupId })
        assertEquals(listOf(bob.userId), repo.members.first().map { it.id })
    }

    @Test
    fun refreshKeepsOnlyTheSignedInMembersGroup() = runBlocking {
        val ann = fixture.signInAnn()
        val bob = fixture.signInByCode("bob@example.com", "Bob", BRUNCH_CODE)
        // Bob writes to every table in his brunch group.
        val bobRepo = fixture.repository { bob }
        bobRepo.createEvent(event("brunch", bob))
        bobRepo.setRsvp(Rsvp("brunch", bob.userId, RsvpStatus.GOING))
        bobRepo.addBringItem(item("eggs", "brunch", bob))
        bobRepo.claimItem(claim("eggs", bob))
        bobRepo.sendMessage(ChatMessage("m1", "group:$BRUNCH_GROUP", bob.userId, "Bob", "hi", sentAt = LocalDateTime.now()))
        bobRepo.sendMessage(ChatMessage("m2", "event:brunch", bob.userId, "Bob", "eggs?", sentAt = LocalDateTime.now()))

        val annRepo = fixture.repository { ann }
        // Ann is not in Bob's group, so her refresh must drop all of Bob's rows.
        annRepo.refresh()

        // The member list holds Ann alone.
        assertEquals(listOf(ann.userId), annRepo.members.first().map { it.id })
        assertTrue(annRepo.events.first().isEmpty())
        assertTrue(annRepo.rsvpsFor("brunch").first().isEmpty())
        assertTrue(annRepo.itemsFor("brunch").first().isEmpty())
        assertTrue(annRepo.allClaims.first().isEmpty())
        assertTrue(annRepo.allMessages.first().isEmpty())
    }

    @Test
    fun columnsLeftEmptyReadBackAsNull() = runBlocking {
        val ann = fixture.signInAnn()
        val repo = fixture.repository { ann }
        repo.createEvent(event("e1", ann))
        repo.sendMessage(ChatMessage("m1", "group:$SUPPER_GROUP", ann.userId, "Ann", "hi", sentAt = LocalDateTime.now()))

        val event = repo.events.first().single()
        assertNull(event.coverUrl)
        assertNull(event.recurrence)
        val message = repo.allMessages.first().single()
        assertNull(message.photoUrl)
        assertNull(message.mediaType)
        // hasPhoto is false when no photo column was set.
        assertFalse(repo.members.first().single().hasPhoto())
    }

    @Test
    fun duplicateInviteCodeIsNotCreated() = runBlocking {
        val ann = fixture.signInAnn()
        val repo = fixture.repository { ann }

        assertTrue(repo.createInviteCode("DINNER-42"))
        // A padded copy counts as a duplicate, and a code already in the seed (BRUNCH_CODE) is
        // refused too.
        assertFalse(repo.createInviteCode(" DINNER-42 "))
        assertFalse(repo.createInviteCode(BRUNCH_CODE))
    }

    @Test
    fun aWriteByOneSessionRefreshesAnotherOverRealtime() = runBlocking<Unit> {
        val ann = fixture.signInAnn()
        val bob = fixture.signInByCode("bob@example.com", "Bob", SUPPER_CODE)
        val annRepo = fixture.repository { ann }
        val bobRepo = fixture.repository { bob }
        bobRepo.refresh()
        // Let Bob's socket open and join before Ann writes.
        delay(1_000)

        annRepo.createEvent(event("e1", ann))

        // Bob's repository never writes here. It can only see e1 by reloading after the server's
        // change frame reaches its socket.
        withTimeout(5_000) { bobRepo.events.first { events -> events.any { it.id == "e1" } } }
    }
}
