/*
 * Drives MainActivity through Compose test rules under Robolectric in demo mode, tapping and
 * typing as a user would, then checks both the screen and the TodViewModel state behind it. Each
 * test taps the demo sign-in first and moves between screens by their visible labels. The
 * viewModel getter reads the activity's own view model, so assertions see what the UI wrote.
 * Reminder checks read WorkManager work by the tag tod-reminder-<event id>, which is why the
 * Before hook clears any delegate first. DeepLinkTest builds the activity itself with a route
 * extra, then sends a second intent to cover a route that arrives later.
 */
package com.rentemex.tod

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.rentemex.tod.ui.viewmodel.TodViewModel
import com.rentemex.tod.work.TodNotificationHelper
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The app-spine jobs, driven from MainActivity in demo mode (no Portal configured). */
@RunWith(RobolectricTestRunner::class)
class AppSpineTest {
    /**
     * Launches MainActivity before each test, so rule.activity is the running activity that the
     * view model lookup and the shadowOf calls below reach.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value: each read asks ViewModelProvider for the activity's instance,
     * which is the same TodViewModel the screens use while that activity lives.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[TodViewModel::class.java]

    /** Reminders go to the WorkManager the app sets up, not a test one left by another class. */
    @Before fun appWorkManager() = WorkManagerImpl.setDelegate(null)

    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Blocks on the future for every WorkInfo tagged for one event, so the list size is the number
     * of reminders scheduled for it.
     */
    private fun reminders(eventId: String) = WorkManager.getInstance(context).getWorkInfosByTag("tod-reminder-$eventId").get()

    private fun signInDemo() {
        rule.onNodeWithText("Try the demo").performClick()
        rule.waitForIdle()
    }

    /**
     * Clears first so a field that already holds text, such as one filled by an earlier attempt,
     * ends up holding exactly the new text; fields are found by their visible label, so a changed
     * label breaks the lookup.
     */
    private fun type(label: String, text: String) {
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    @Test fun launchAndDemoSignIn() {
        assertTrue(rule.activity.application is TodApp)
        signInDemo()
        rule.onNodeWithText("No get-togethers yet", substring = true).assertExists()
        rule.onNodeWithText("Members").performClick()
        rule.onNodeWithText("You (demo)").performScrollTo().assertExists()
    }

    @Test fun createEventSchedulesRemindersAndShowsRundown() {
        signInDemo()
        rule.onNodeWithText("+").performClick()
        type("Event name", "Taco night")
        // 2030-3-5 lacks the zero padding of yyyy-MM-dd, so Save must refuse it and show the
        // format hint; the retry uses LocalDate.toString, which writes the padded ISO form, ten
        // days ahead.
        type("Date (yyyy-MM-dd)", "2030-3-5")
        type("Time (HH:mm)", "19:00")
        type("Location", "Ann's")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Check the date (yyyy-MM-dd) and time (HH:mm).").performScrollTo().assertIsDisplayed()
        type("Date (yyyy-MM-dd)", LocalDate.now().plusDays(10).toString())
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()

        val event = viewModel.events.value.single()
        assertEquals(LocalTime.of(19, 0), event.startsAt.toLocalTime())
        // A date ten days out gets two pieces of work carrying this event's tag.
        assertEquals(2, reminders(event.id).size)
        rule.onNodeWithText("Taco night").assertExists()

        // Creating the event leaves a catch-up line; confirming "caught me up" must remove it,
        // which assertDoesNotExist checks.
        rule.onNodeWithText("📅 New event: Taco night — Ann's").performClick()
        rule.onNodeWithText("Got it — caught me up").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("📅 New event: Taco night — Ann's").assertDoesNotExist()
    }

    /**
     * Without the extra height the lower list may not be composed, and the final count of two
     * matching nodes would come up short.
     */
    @Config(qualifiers = "h1600dp") // Month's day list and Upcoming on screen together
    @Test fun calendarCreatesMonthlyEventOnSelectedDay() {
        signInDemo()
        rule.onNodeWithText("Calendar").performClick()
        rule.onNodeWithText(YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy"))).assertExists()
        rule.onNodeWithText("Week").performClick()
        rule.onNodeWithText("Week of", substring = true).assertExists()
        rule.onNodeWithText("Month").performClick()
        // ">" steps to next month, so every date asserted below is built from
        // YearMonth.now().plusMonths(1).
        rule.onNodeWithText(">").performClick()
        fun width(day: Int) = rule.onNodeWithText("$day").fetchSemanticsNode().boundsInRoot.width
        // Compares day 8's cell width with the month's last day (28 to 31) within 1.5 px, so one-
        // and two-digit days share a width; onNodeWithText needs exactly one node with each exact
        // text.
        assertEquals(width(8), width(YearMonth.now().plusMonths(1).lengthOfMonth()), 1.5f)
        // Picking 15 and switching to Day view opens the form on that date, which is why the
        // expected start is the 15th at 19:15.
        rule.onNodeWithText("15").performClick()
        rule.onNodeWithText("Day").performClick()
        // Only name and location are retyped between saves, so the time and Monthly choice set
        // before the first save must still hold for the second, as the two equal entries show.
        fun save(name: String) {
            type("Name", name)
            type("Location", "Bo's")
            rule.onNodeWithText("Save").performScrollTo().performClick()
            rule.waitForIdle()
        }
        type("Time (HH:mm, 24h)", "19:15")
        rule.onNodeWithText("Monthly").performScrollTo().performClick()
        save("Pasta club")
        save("Soup club")

        val day = YearMonth.now().plusMonths(1).atDay(15).atTime(19, 15)
        // Both events store recurrence "monthly" and the same start, listed in creation order.
        assertEquals(listOf("monthly" to day, "monthly" to day), viewModel.events.value.map { it.recurrence to it.startsAt })
        assertEquals(2, reminders(viewModel.events.value.first().id).size)
        rule.onNodeWithText("Month").performClick()
        // substring = true counts every node whose text contains the name, so two such nodes must
        // appear after returning to Month.
        rule.onAllNodesWithText("Pasta club", substring = true).assertCountEquals(2)
    }

    @Test fun membersQuietHoursGuestInviteAndPhoto() {
        signInDemo()
        rule.onNodeWithText("Members").performClick()
        rule.onNodeWithText("Start (HH:mm)").performScrollTo()
        // "7pm" must be refused with the format hint before 21:30 to 06:30, a range crossing
        // midnight, is accepted.
        type("Start (HH:mm)", "7pm")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.onNodeWithText("Use HH:mm times, e.g. 22:00 and 07:00.").assertExists()
        type("Start (HH:mm)", "21:30")
        type("End (HH:mm)", "06:30")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.onNodeWithText("Quiet hours: on, 21:30 – 06:30.").assertExists()
        rule.onNodeWithText("Clear").performScrollTo().performClick()
        rule.onNodeWithText("Quiet hours: off", substring = true).assertExists()

        rule.onNodeWithText("＋  Add a guest").performScrollTo().performClick()
        rule.onNodeWithText("Name").performTextInput("Bea")
        rule.onNodeWithText("Email or phone").performTextInput("bea@example.com")
        rule.onNodeWithText("Create invite").performClick()
        rule.waitForIdle()
        // The invite code is generated, so it is read from the view model and must then appear
        // with the guest's name in one row.
        val code = viewModel.guestInvites.value.single().code
        rule.onNodeWithText("Invites waiting (1)").assertExists()
        rule.onNodeWithText("Bea — $code").assertExists()

        rule.onNodeWithText("Add photo").performScrollTo().performClick()
        val shadow = shadowOf(rule.activity)
        // Add photo starts an activity for a result; the shadow captures that request, and
        // receiveResult returns a content URI as a picker would, which must land unchanged in the
        // single member's photoUrl.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://photos/me.jpg")))
        rule.waitForIdle()
        assertEquals("content://photos/me.jpg", viewModel.members.value.single().photoUrl)
    }
}

/** J1's deep link: a notification's route opens once signed in, also when it arrives later. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /**
     * Empty rule: the test builds the activity itself so it can pass a starting intent and later
     * call newIntent.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun routeFromIntentAndNewIntent() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val start = Intent(context, MainActivity::class.java).putExtra(TodNotificationHelper.EXTRA_ROUTE, "calendar")
        // setup() takes the activity to resumed with the calendar route already set; it must still
        // take effect after sign-in, landing on this month's heading.
        val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        rule.onNodeWithText("Try the demo").performClick()
        rule.waitForIdle()
        rule.onNodeWithText(YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy"))).assertExists()

        // newIntent hands the running activity a second route, which must open without a relaunch.
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra(TodNotificationHelper.EXTRA_ROUTE, "members"))
        rule.waitForIdle()
        rule.onNodeWithText("Everyone in the group (1)").performScrollTo().assertExists()
    }
}
