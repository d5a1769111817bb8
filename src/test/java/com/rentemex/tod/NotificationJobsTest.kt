/*
 * Builds a TodViewModel directly on an InMemoryTodRepository, signs in through demo mode, then
 * writes changes as a second member straight into the repository to check what the view model puts
 * in its inbox and what it posts to the NotificationManager. Main-looper tasks run only when
 * idle() drains them, so each step whose effect is asserted is followed by idle(). Quiet hours are
 * built around the current hour so they cover the moment the test runs. Reminder tests schedule
 * through ReminderWorker.scheduleFor on a test WorkManager and drive each work item to completion.
 */
package com.rentemex.tod

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.rentemex.tod.data.ChatMessage
import com.rentemex.tod.data.InMemoryTodRepository
import com.rentemex.tod.data.Member
import com.rentemex.tod.data.NotificationKind
import com.rentemex.tod.data.QuietHours
import com.rentemex.tod.data.Rsvp
import com.rentemex.tod.data.RsvpStatus
import com.rentemex.tod.ui.viewmodel.TodViewModel
import com.rentemex.tod.work.ReminderWorker
import com.rentemex.tod.work.TodNotificationHelper
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J11–J13: other members' changes through the view model, on a real (in-memory) repository. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = InMemoryTodRepository()
    /**
     * groupId "pending" matches the group:pending chat id used by boSays, so messages from this
     * member land in the signed-in user's group chat.
     */
    private val bo = Member(id = "bo", groupId = "pending", name = "Bo")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun posted() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Order matters: sign in and drain before adding the second member, then drain again so its
     * arrival is processed before the test acts.
     */
    private fun signedIn(): TodViewModel = TodViewModel(context, repository = repo).also {
        it.demoSignIn()
        idle()
        runBlocking { repo.upsertMember(bo) }
        idle()
    }

    private fun boSays(text: String) = runBlocking {
        repo.sendMessage(ChatMessage("m-$text", "group:pending", "bo", "Bo", text, sentAt = LocalDateTime.now()))
    }

    /**
     * Window from one hour before now to two hours after, wrapped with % 24; at 23:xx it runs
     * 22:00 to 01:00, crossing midnight.
     */
    private fun quietNow() = QuietHours(true, (LocalTime.now().hour + 23) % 24, 0, (LocalTime.now().hour + 2) % 24, 0)

    @Test fun anotherMembersMessageAndRsvpReachInboxAndPhone() {
        val vm = signedIn()
        val event = vm.createEvent("Soup night", LocalDateTime.now().plusDays(3), "Ann's", "")
        idle()
        boSays("bringing bread")
        runBlocking { repo.setRsvp(Rsvp(event.id, "bo", RsvpStatus.GOING, adults = 2)) }
        idle()

        val inbox = vm.notificationCenter.notifications.value
        // Message first, RSVP second, as they were written; the user's own new event adds no
        // entry.
        assertEquals(listOf(NotificationKind.CHAT_GROUP, NotificationKind.RSVP), inbox.map { it.kind })
        assertEquals("Bo is going — Soup night", inbox[1].title)
        assertEquals(2, vm.notificationCenter.unreadCount.value)
        // "android.title" is the key behind Notification.EXTRA_TITLE; single fails if zero or
        // several posted notifications carry that title.
        val chat = posted().single { it.extras.getString("android.title") == "Bo in the group chat" }
        // The tap intent must reopen MainActivity with route chat/group, the same extra that
        // DeepLinkTest feeds in.
        val link = shadowOf(chat.contentIntent).savedIntent
        assertEquals("chat/group", link.getStringExtra(TodNotificationHelper.EXTRA_ROUTE))
        assertEquals(MainActivity::class.java.name, link.component?.className)
    }

    @Test fun heldInQuietHoursAndForAMutedEvent() {
        val vm = signedIn()
        val event = vm.createEvent("Soup night", LocalDateTime.now().plusDays(3), "Ann's", "")
        // Muting before the RSVP and setting quiet hours before the message gives each change one
        // hold reason, in that order.
        vm.setEventMuted(event.id, true)
        idle()
        runBlocking { repo.setRsvp(Rsvp(event.id, "bo", RsvpStatus.MAYBE)) }
        idle()
        vm.updateNotificationPreferences(vm.notificationCenter.preferences.value.copy(quietHours = quietNow()))
        boSays("late?")
        idle()

        assertEquals(
            listOf("Held — event muted", "Held — quiet hours"),
            vm.notificationCenter.notifications.value.map { it.heldReason },
        )
        // Held entries stay in the inbox while nothing reaches the notification tray.
        assertTrue(posted().isEmpty())
    }

    @Test fun digestAfterALongAbsence() {
        val vm = signedIn()
        // Backdating the last open by 13 hours makes the next foreground count as a long absence;
        // until then the two messages post nothing.
        vm.notificationCenter.setLastOpened(LocalDateTime.now().minusHours(13))
        boSays("anyone?")
        boSays("hello?")
        idle()
        assertTrue(posted().isEmpty())

        vm.onAppForeground()
        val digest = vm.notificationCenter.lastDigest.value!!
        // Two messages from one sender fold into one line with a count of 2, and the digest is
        // then the only inbox entry and the only posted notification.
        assertEquals("• 2 messages in the group chat — Bo", digest.sections.single().lines.single())
        assertEquals(listOf(NotificationKind.DIGEST), vm.notificationCenter.notifications.value.map { it.kind })
        assertEquals(digest.title, posted().single().extras.getString("android.title"))
    }

    private fun runReminders(eventId: String, quiet: Pair<String, String>?): List<String> {
        // With a SynchronousExecutor, work runs on the calling thread once its delay is met;
        // initialising per call gives each run its own test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Two days ahead so both reminders have a future delay; quiet is a start and end pair of
        // HH:mm strings, or null for none.
        ReminderWorker.scheduleFor(context, eventId, "Soup night", LocalDateTime.now().plusDays(2), quiet)
        val work = WorkManager.getInstance(context)
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        work.getWorkInfosByTag("tod-reminder-$eventId").get().forEach { info ->
            driver.setInitialDelayMet(info.id)
            val deadline = System.currentTimeMillis() + 10_000
            while (!work.getWorkInfoById(info.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
                idle()
                Thread.sleep(20)
            }
            assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(info.id).get()!!.state)
        }
        // Text of every notification posted so far, an empty string for one without text.
        return posted().map { it.extras.getString("android.text").orEmpty() }
    }

    @Test fun remindersArePostedAndDroppedInQuietHours() {
        val hour = LocalTime.now().hour
        // Same window as quietNow, as zero-padded HH:00 strings: at 9:xx it is 08:00 to 11:00.
        val quiet = "%02d:00".format((hour + 23) % 24) to "%02d:00".format((hour + 2) % 24)
        assertTrue(runReminders("e1", quiet).isEmpty())
        // Compared as a set, since the order in which the work runs is not asserted.
        assertEquals(
            setOf("Soup night is tomorrow — don't forget!", "Soup night is today!"),
            runReminders("e2", null).toSet(),
        )
    }
}
