/*
 * Drives MainActivity with Compose UI tests under Robolectric in demo mode. It covers RSVP and
 * mute on an event, the bring list's add, claim and remove, group chat with a reaction and a
 * photo, and the notification inbox. The helpers click by visible text and then wait for idle. The
 * tests reach the activity's TodViewModel through ViewModelProvider with the app's factory, so
 * they can change state from outside the UI and then check what the screens show.
 */
package com.rentemex.tod.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.rentemex.tod.MainActivity
import com.rentemex.tod.data.NotificationKind
import com.rentemex.tod.data.TodNotification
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

    /**
     * A getter, so each read asks the provider again, which hands back the activity's existing
     * view model rather than a new one.
     */
    private val viewModel: TodViewModel
        get() = ViewModelProvider(rule.activity, TodViewModelFactory(rule.activity))[TodViewModel::class.java]

    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        // Lets recomposition and launched work settle before the next node lookup.
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        // Clearing first makes the typed text replace any prefilled value.
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    /** Scrolls the screen's list until [text] is composed and shown. */
    private fun scrollTo(text: String) {
        // onNode needs exactly one scrollable node on screen, or it fails.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    /** Demo sign-in, one event made by me, its detail screen open; returns the event id. */
    private fun openNewEvent(): String {
        click("Try the demo")
        // The event is created through the view model rather than the form, then opened by its
        // title. The description check confirms the detail screen is showing.
        val event = viewModel.createEvent("Taco night", LocalDateTime.now().plusDays(3), "Ann's", "Bring chairs")
        rule.waitForIdle()
        click("Taco night")
        rule.onNodeWithText("Bring chairs").assertExists()
        return event.id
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
        // Adults start at 1, so one press each gives adults 2, kids 1 and a headcount of 3. Going,
        // tapped after Maybe, is the status that gets saved.
        rule.onNodeWithText("Headcount: 3").assertExists()
        rule.onNodeWithText("Your RSVP: Going · adults 2, kids 1").assertExists()

        scrollTo("Mute this event")
        click("Mute this event")
        rule.onNodeWithText("Unmute this event").assertExists()
        // Muting reaches the shared notification preferences, not only the button label.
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
        // The category header shows in capitals.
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
        // The dialog is opened first, then the view model claims the item for 1 tray, so the claim
        // lands while the dialog is open. Confirm is then refused.
        click("Claim")
        val itemId = runBlocking { viewModel.itemsFor(eventId).first() }.single().id
        viewModel.claimItem(itemId, "1 tray")
        rule.waitForIdle()
        click("Confirm")
        // The refusal message shows and the view model's 1-tray claim is the one that stays.
        scrollTo("Someone already claimed that.")
        scrollTo("You (demo) is bringing 1 tray")

        click("Remove")
        // Removing the item takes its name off the screen.
        rule.onNodeWithText("Flan").assertDoesNotExist()
    }

    @Test fun chatSendsTextReactsAndSendsPhoto() {
        click("Try the demo")
        click("Chat")
        rule.onNodeWithText("Group chat").assertExists()
        type("Message", "Who brings ice?")
        click("Send")
        rule.onNodeWithText("Who brings ice?").assertExists()
        // A new message starts with no readers.
        rule.onNodeWithText("Read by 0").assertExists()
        click("👍")
        rule.onNodeWithText("👍 1").assertExists()
        click("👍 1")
        // Tapping an existing reaction again takes it away.
        rule.onNodeWithText("👍 1").assertDoesNotExist()

        click("Photo")
        val shadow = shadowOf(rule.activity)
        // The photo button starts an activity for result, and the test answers it with a content
        // uri as if a picture had been picked.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://photos/ice.jpg")))
        rule.waitForIdle()
        // The newest message in the demo group thread must carry the uri and the photo media type.
        val photo = viewModel.allMessagesForTest().last()
        assertEquals("content://photos/ice.jpg", photo.photoUrl)
        assertEquals("photo", photo.mediaType)
        rule.onNodeWithContentDescription("Photo").assertExists()
    }

    /**
     * Demo mode's group chat is the thread for group:pending.
     */
    private fun TodViewModel.allMessagesForTest() = runBlocking { messagesFor(threadIdFor("group:pending")).first() }

    @Test fun notificationsInboxMarkAllReadAndOpen() {
        click("Try the demo")
        rule.onNodeWithText("No notifications yet", substring = true).assertDoesNotExist()
        // Received as if from Bo, addressed to the demo user.
        viewModel.notificationCenter.receive(
            TodNotification(kind = NotificationKind.CHAT_GROUP, title = "Bo in group chat", body = "Hi all", actorId = "bo", threadId = "group:pending"),
            viewModel.myId,
        )
        rule.waitForIdle()
        click("1") // the bell's badge
        // The dot marks the row as unread.
        rule.onNodeWithText("● Bo in group chat").assertExists()
        rule.onNodeWithText("Group chat").assertExists() // kind.label
        click("Mark all read")
        // After marking all read, the title is found without the dot and the unread count is 0.
        rule.onNodeWithText("Bo in group chat").assertExists()
        assertEquals(0, viewModel.notificationCenter.unreadCount.value)
        // The quiet-hours section title sits further down the inbox screen, written in capitals.
        scrollTo("Quiet hours".uppercase())
        click("← Back")
        // The badge is gone once nothing is unread.
        rule.onNodeWithText("1").assertDoesNotExist()

        click("\uD83D\uDD14")
        click("Bo in group chat")
        // Opening the notification lands in its chat, found by the Message field.
        rule.onNodeWithText("Message").assertExists()
    }
}
