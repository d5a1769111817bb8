package com.rentemex.tod.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.rentemex.tod.MainActivity
import com.rentemex.tod.data.InMemoryTodRepository
import com.rentemex.tod.data.NotificationKind
import com.rentemex.tod.data.PortalAuth
import com.rentemex.tod.data.PortalSession
import com.rentemex.tod.data.TodNotification
import com.rentemex.tod.ui.screens.SignInScreen
import com.rentemex.tod.ui.viewmodel.TodViewModel
import com.rentemex.tod.ui.viewmodel.TodViewModelFactory
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens' jobs (J5, J7, J8, J11), driven from MainActivity in demo mode. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel: TodViewModel
        get() = ViewModelProvider(rule.activity, TodViewModelFactory(rule.activity))[TodViewModel::class.java]

    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    /** Scrolls the screen's list until [text] is composed and shown. */
    private fun scrollTo(text: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    /** Demo sign-in, one event made by me, its detail screen open; returns the event id. */
    private fun openNewEvent(): String {
        click("Try the demo")
        val event = viewModel.createEvent("Taco night", LocalDateTime.now().plusDays(3), "Ann's", "Bring chairs")
        rule.waitForIdle()
        click("Taco night")
        rule.onNodeWithText("Bring chairs").assertExists()
        return event.id
    }

    @Test fun demoSignInHandsOverToEvents() {
        rule.onNodeWithText("No Portal is configured", substring = true).assertExists()
        click("Try the demo")
        rule.onNodeWithText("No get-togethers yet", substring = true).assertExists()
        rule.onNodeWithText("Try the demo").assertDoesNotExist()
    }

    @Test fun rsvpHeadcountMuteAndEventChat() {
        val eventId = openNewEvent()
        scrollTo("Save RSVP")
        rule.onNodeWithText("Headcount: 0").assertExists()
        rule.onNodeWithContentDescription("One more adult").performClick()
        rule.onNodeWithContentDescription("One more kid").performClick()
        click("Maybe")
        click("Going")
        click("Save RSVP")
        rule.onNodeWithText("Headcount: 3").assertExists()
        rule.onNodeWithText("Your RSVP: Going · adults 2, kids 1").assertExists()

        scrollTo("Mute this event")
        click("Mute this event")
        rule.onNodeWithText("Unmute this event").assertExists()
        assertTrue(eventId in viewModel.notificationCenter.preferences.value.mutedEventIds)

        click("Open event chat")
        rule.onNodeWithText("Event chat").assertExists()
    }

    @Test fun bringListAddClaimUnclaimAndAlreadyClaimed() {
        val eventId = openNewEvent()
        scrollTo("Add item")
        click("Add item")
        type("Item name", "Flan")
        type("Quantity", "2 trays")
        click("Desserts")
        click("Add")
        scrollTo("Flan")
        rule.onNodeWithText("DESSERTS").assertExists()
        rule.onNodeWithText("Quantity: 2 trays").assertExists()

        scrollTo("Claim")
        click("Claim")
        click("Confirm")
        scrollTo("You (demo) is bringing 2 trays")
        click("Unclaim")
        rule.onNodeWithText("You (demo) is bringing 2 trays").assertDoesNotExist()

        // Someone else's claim lands while my claim dialog is open.
        scrollTo("Claim")
        click("Claim")
        val itemId = runBlocking { viewModel.itemsFor(eventId).first() }.single().id
        viewModel.claimItem(itemId, "1 tray")
        rule.waitForIdle()
        click("Confirm")
        scrollTo("Someone already claimed that.")
        scrollTo("You (demo) is bringing 1 tray")

        click("Remove")
        rule.onNodeWithText("Flan").assertDoesNotExist()
    }

    @Test fun chatSendsTextReactsAndSendsPhoto() {
        click("Try the demo")
        click("Chat")
        rule.onNodeWithText("Group chat").assertExists()
        type("Message", "Who brings ice?")
        click("Send")
        rule.onNodeWithText("Who brings ice?").assertExists()
        rule.onNodeWithText("Read by 0").assertExists()
        click("👍")
        rule.onNodeWithText("👍 1").assertExists()
        click("👍 1")
        rule.onNodeWithText("👍 1").assertDoesNotExist()

        click("Photo")
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://photos/ice.jpg")))
        rule.waitForIdle()
        val photo = viewModel.allMessagesForTest().last()
        assertEquals("content://photos/ice.jpg", photo.photoUrl)
        assertEquals("photo", photo.mediaType)
        rule.onNodeWithContentDescription("Photo").assertExists()
    }

    private fun TodViewModel.allMessagesForTest() = runBlocking { messagesFor(threadIdFor("group:pending")).first() }

    @Test fun notificationsInboxMarkAllReadAndOpen() {
        click("Try the demo")
        rule.onNodeWithText("No notifications yet", substring = true).assertDoesNotExist()
        viewModel.notificationCenter.receive(
            TodNotification(kind = NotificationKind.CHAT_GROUP, title = "Bo in group chat", body = "Hi all", actorId = "bo", threadId = "group:pending"),
            viewModel.myId,
        )
        rule.waitForIdle()
        click("1") // the bell's badge
        rule.onNodeWithText("● Bo in group chat").assertExists()
        rule.onNodeWithText("Group chat").assertExists() // kind.label
        click("Mark all read")
        rule.onNodeWithText("Bo in group chat").assertExists()
        assertEquals(0, viewModel.notificationCenter.unreadCount.value)
        scrollTo("Quiet hours".uppercase())
        click("← Back")
        rule.onNodeWithText("1").assertDoesNotExist()

        click("\uD83D\uDD14")
        click("Bo in group chat")
        rule.onNodeWithText("Message").assertExists()
    }
}

/** J2–J4 on the sign-in form, with a Portal "configured" through a fake PortalAuth. */
@RunWith(RobolectricTestRunner::class)
class SignInFormTest {
    @get:Rule val rule = createComposeRule()

    private val otpRequests = mutableListOf<String>()

    private val auth = object : PortalAuth {
        val session = PortalSession("ann", "ann@example.com", null, "Ann", "t", "r", Long.MAX_VALUE)
        override fun isConfigured() = true
        override suspend fun restoreSession(): PortalSession? = null
        override suspend fun signInWithPassword(contact: String, password: String) = Result.success(session)
        override suspend fun requestOtp(contact: String, displayName: String): Result<Unit> {
            otpRequests += contact
            return Result.success(Unit)
        }
        override suspend fun verifyOtp(contact: String, code: String) =
            if (code == "123456") Result.success(session) else Result.failure(Exception("That code didn't work."))
        override suspend fun requestPasswordReset(email: String) = Result.success(Unit)
        override suspend fun signOut(session: PortalSession) = Result.success(Unit)
        override suspend fun signOutEverywhere(session: PortalSession) = Result.success(Unit)
        override suspend fun claimInvite(session: PortalSession, inviteCode: String, displayName: String) = Result.success(Unit)
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        rule.onNodeWithText(label).performScrollTo().performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    @Test fun inviteCodePrecheckThenCodeFlowAndPasswordReset() {
        val viewModel = TodViewModel(ApplicationProvider.getApplicationContext(), auth = auth, repository = InMemoryTodRepository())
        var handedOver = 0
        rule.setContent { SignInScreen(viewModel) { handedOver++ } }

        type("Email or phone", "ann@example.com")
        type("Display name", "Ann")
        type("Invite code (first time only)", "x!")
        click("Send code")
        rule.onNodeWithText("That invite code doesn't look right", substring = true).assertExists()
        assertEquals(emptyList<String>(), otpRequests)

        type("Invite code (first time only)", "TODD-AB12")
        rule.onNodeWithText("That invite code doesn't look right", substring = true).assertDoesNotExist()
        click("Send code")
        assertEquals(listOf("ann@example.com"), otpRequests)
        type("Code", "000000")
        click("Verify")
        rule.onNodeWithText("That code didn't work.").assertExists()
        assertEquals(0, handedOver)

        click("Forgot password?")
        rule.onNodeWithText("Check your email", substring = true).assertExists()

        type("Code", "123456")
        click("Verify")
        assertEquals(1, handedOver)
    }
}
