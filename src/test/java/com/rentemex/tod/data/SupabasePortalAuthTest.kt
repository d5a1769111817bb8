/*
 * Drives SupabasePortalAuth over HTTP against the in-memory Portal from StandInFixture. Each test
 * checks both the call's Result and what it leaves in SessionStore: failed sign-ins store nothing
 * and successful ones store the returned session. JUnit builds a new instance per test, so each
 * test gets its own server and a cleared store.
 */
package com.rentemex.tod.data

import com.rentemex.tod.data.StandInFixture.Companion.ANN
import com.rentemex.tod.data.StandInFixture.Companion.SUPPER_CODE
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** [SupabasePortalAuth] against the Portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class SupabasePortalAuthTest {
    private val fixture = StandInFixture()
    private val auth = fixture.auth
    private val store = fixture.store

    /**
     * Clears each repository's local data and shuts the server down.
     */
    @After
    fun tearDown() = fixture.close()

    @Test
    fun wrongPasswordFailsWithAMessage() = runBlocking {
        val result = auth.signInWithPassword(ANN, "not-the-password")

        // The server's error text comes through unchanged as the exception message.
        assertEquals("Invalid login credentials", result.exceptionOrNull()?.message)
        assertNull(store.load())
    }

    @Test
    fun oneTimeCodeSignsInOnlyWithTheRightCode() = runBlocking {
        auth.requestOtp("bob@example.com", "Bob").getOrThrow()
        val code = fixture.portal.lastCode("bob@example.com")!!
        // Builds a different six-digit code by adding one and wrapping 999999 to 000000. For
        // example, 041236 becomes 41236, then 41237, padded back to 041237.
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')

        // A wrong code fails with a non-blank message and leaves no session stored.
        assertFalse(auth.verifyOtp("bob@example.com", wrong).exceptionOrNull()?.message.isNullOrBlank())
        assertNull(store.load())
        val session = auth.verifyOtp("bob@example.com", code).getOrThrow()
        assertEquals("Bob", session.displayName)
        assertEquals(session, store.load())
    }

    @Test
    fun inviteCodeCanBeClaimedOnce() = runBlocking {
        val bob = fixture.signInByCode("bob@example.com", "Bob")
        val cara = fixture.signInByCode("cara@example.com", "Cara")

        // The padded code is still accepted, so surrounding spaces are trimmed before matching.
        assertTrue(auth.claimInvite(bob, " $SUPPER_CODE ", "Bob").isSuccess)
        val second = auth.claimInvite(cara, SUPPER_CODE, "Cara")
        // A second claim of the same code, by another user, is refused with this exact message.
        assertEquals("That invite code isn't valid or has been used.", second.exceptionOrNull()?.message)
    }

    @Test
    fun restoreSessionRefreshesAnExpiredSessionAndDropsARevokedOne() = runBlocking {
        val signedIn = fixture.signInAnn()
        // Storing the session with expiry 0 makes it already expired, so restoreSession has to use
        // the refresh token.
        store.save(signedIn.copy(expiresAtEpochMs = 0))

        val restored = auth.restoreSession()!!
        // A new access token shows that a refresh happened, and the refreshed session replaces the
        // stored one.
        assertNotEquals(signedIn.accessToken, restored.accessToken)
        assertFalse(restored.isExpired())
        assertEquals(restored, store.load())

        // Signing out on the server revokes the refresh token too.
        auth.signOut(restored).getOrThrow()
        // The expired session is put back so restoreSession must refresh with the revoked token.
        // It then returns null and empties the store.
        store.save(restored.copy(expiresAtEpochMs = 0))
        assertNull(auth.restoreSession())
        assertNull(store.load())
    }

    @Test
    fun signOutEverywhereRevokesEveryTokenOnTheServer() = runBlocking {
        val phone = fixture.signInByCode("bob@example.com", "Bob")
        // Two code sign-ins for the same contact give two separate sessions, like two devices.
        val laptop = fixture.signInByCode("bob@example.com", "Bob")

        assertTrue(auth.signOutEverywhere(phone).isSuccess)
        assertNull(store.load())
        // The laptop's token no longer works, though the invite code is still unused.
        assertTrue(auth.claimInvite(laptop, SUPPER_CODE, "Bob").isFailure)
        val again = fixture.signInByCode("bob@example.com", "Bob")
        assertTrue(auth.claimInvite(again, SUPPER_CODE, "Bob").isSuccess)
    }
}
