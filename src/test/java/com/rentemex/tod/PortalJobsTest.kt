/*
 * Runs MainActivity against a StandInFixture, pointing the app at it through the portal.url and
 * portal.anon_key system properties before each launch, then signs in and acts through the UI as
 * typed input. The SessionStore on the application context is the store the app saves its session
 * to, so tests read it to check sign-in and sign-out, and tearDown clears it together with the
 * properties and the fixture so no session carries into the next test. Portal results arrive
 * asynchronously, so steps wait on text through waitFor. Some tests also act as a second device
 * through fixture.signInByCode and fixture.repository.
 */
package com.rentemex.tod

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rentemex.tod.data.Event
import com.rentemex.tod.data.PortalSession
import com.rentemex.tod.data.SessionStore
import com.rentemex.tod.data.StandInFixture
import com.rentemex.tod.data.StandInFixture.Companion.ANN
import com.rentemex.tod.data.StandInFixture.Companion.ANN_PASSWORD
import com.rentemex.tod.data.StandInFixture.Companion.SUPPER_CODE
import com.rentemex.tod.ui.viewmodel.TodViewModel
import java.net.ServerSocket
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Portal jobs, run from MainActivity against the stand-in, as a user types them. */
@RunWith(RobolectricTestRunner::class)
class PortalJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val fixture = StandInFixture()
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Properties are set before launch so the activity started here picks them up; the default URL
     * is this test's running fixture.
     */
    private fun launch(url: String = fixture.url) {
        System.setProperty("portal.url", url)
        System.setProperty("portal.anon_key", fixture.portal.anonKey)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Clearing the properties and the store keeps the next test from starting signed in or aimed
     * at a closed fixture.
     */
    @After fun tearDown() {
        scenario?.close()
        System.clearProperty("portal.url")
        System.clearProperty("portal.anon_key")
        fixture.close()
        runBlocking { store.clear() }
    }

    /**
     * Polls up to 10 s for any node with that text, matched exactly unless substring is set; it
     * throws if the text never appears.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because form fields may sit below the visible area.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun signedInShowsEvents() = waitFor("No get-togethers yet", substring = true)

    private fun annSignsInAndOpensMembers() {
        launch()
        type("Email or phone", ANN)
        type("Password", ANN_PASSWORD)
        click("Sign in")
        signedInShowsEvents()
        rule.onNodeWithText("Members").performClick()
    }

    @Test fun signInWithACodeThenRestoreOnNextLaunch() {
        launch()
        type("Email or phone", ANN)
        type("Display name", "Ann")
        click("Send code")
        waitFor("Verify")
        val code = fixture.portal.lastCode(ANN)!!
        // Types a code that always differs from the issued one, so the first Verify must fail with
        // the expired-or-invalid message before performTextReplacement puts in the real code.
        type("Code", if (code == "000000") "111111" else "000000")
        click("Verify")
        waitFor("Token has expired or is invalid")
        rule.onNodeWithText("Code").performTextReplacement(code)
        click("Verify")
        signedInShowsEvents()
        assertEquals("Ann", runBlocking { store.load() }?.displayName)

        // Relaunching without clearing the store checks that the saved session opens straight onto
        // the events list.
        scenario!!.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        signedInShowsEvents()
    }

    @Test fun signInWithAPasswordAndAskForAReset() {
        launch()
        type("Email or phone", ANN)
        type("Password", "wrong")
        click("Sign in")
        waitFor("Invalid login credentials")
        // The reset request is made after a failed sign-in, and its confirmation text must show
        // before the correct password signs in.
        click("Forgot password?")
        waitFor("Check your email for a link to reset your password.")
        rule.onNodeWithText("Password").performTextReplacement(ANN_PASSWORD)
        click("Sign in")
        signedInShowsEvents()
    }

    @Test fun joinWithAnInviteCode() {
        launch()
        type("Email or phone", "cy@example.com")
        type("Display name", "Cy")
        type("Invite code (first time only)", "no")
        click("Send code")
        rule.onNodeWithText("That invite code doesn't look right", substring = true).assertExists()
        assertNull(fixture.portal.lastCode("cy@example.com"))

        rule.onNodeWithText("Invite code (first time only)").performTextReplacement(SUPPER_CODE)
        click("Send code")
        waitFor("Verify")
        type("Code", fixture.portal.lastCode("cy@example.com")!!)
        click("Verify")
        signedInShowsEvents()
        rule.onNodeWithText("Members").performClick()
        // Two members: joining with SUPPER_CODE put the new user into the group that already holds
        // ANN.
        waitFor("Everyone in the group (2)")
    }

    @Test fun anotherDevicesChangeArrivesWithoutARefresh() {
        annSignsInAndOpensMembers()
        waitFor("Everyone in the group (1)")
        rule.waitForIdle()
        rule.onNodeWithText("Events").performClick()

        // Cy signs in on another phone; the fixture's auth client shares this device's store, so Ann's
        // session is put back.
        val annSession = runBlocking { store.load()!! }
        val cy: PortalSession = runBlocking { fixture.signInByCode("cy@example.com", "Cy", SUPPER_CODE) }
        runBlocking { store.save(annSession) }
        // fixture.repository acts with the given session, so refresh and createEvent play the
        // other phone adding an event five days out.
        val cysPhone = fixture.repository { cy }
        runBlocking {
            cysPhone.refresh()
            cysPhone.createEvent(Event("e-far", "", "Dumpling night", LocalDateTime.now().plusDays(5), "Cy's", createdByMemberId = ""))
        }
        // The name must appear on screen with no refresh from this device; onActivity then reads
        // the inbox on the activity's thread.
        waitFor("Dumpling night")
        var inbox = emptyList<String>()
        scenario!!.onActivity { inbox = ViewModelProvider(it)[TodViewModel::class.java].notificationCenter.notifications.value.map { n -> n.title } }
        assertEquals(listOf("New get-together: Dumpling night"), inbox)
    }

    @Test fun anAdminRemovesAMemberThenSignsOutEverywhere() {
        // The second member registers first and the store is cleared, so the app starts signed out
        // and the group holds two when ANN opens Members.
        runBlocking {
            fixture.signInByCode("cy@example.com", "Cy", SUPPER_CODE)
            store.clear()
        }
        annSignsInAndOpensMembers()
        waitFor("Everyone in the group (2)")
        // Remove sits in a lazily composed list, so scroll by index until it exists; "Remove from
        // crew" confirms.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Remove"))
        click("Remove")
        rule.onNodeWithText("Remove from crew").performClick()
        waitFor("Everyone in the group (1)")

        // Kept before signing out so the last check can retry it: refresh with it must fail,
        // showing sign-out everywhere reached the Portal and not only the local store.
        val session = runBlocking { store.load()!! }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Sign out"))
        click("Sign out")
        click("Everywhere")
        click("Sign out everywhere")
        waitFor("Or sign in with a password")
        assertNull(runBlocking { store.load() })
        assertTrue(fixture.repository { session }.let { runCatching { runBlocking { it.refresh() } }.isFailure })
    }

    @Test fun aFailedPortalCallShowsTheBannerUntilDismissed() {
        // Binds port 0 for a free port, then closes the socket, leaving an address with nothing
        // listening, so every Portal call fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        runBlocking {
            // A stored session whose expiry is an hour ahead makes the app start signed in and
            // call the Portal, which fails and raises the banner.
            store.save(PortalSession("u1", ANN, null, "Ann", "token", "refresh", System.currentTimeMillis() + 3_600_000))
        }
        launch("http://127.0.0.1:$closedPort")
        waitFor("Couldn't reach the Portal. Check your connection and try again.")
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("Couldn't reach the Portal. Check your connection and try again.").assertDoesNotExist()
    }
}
