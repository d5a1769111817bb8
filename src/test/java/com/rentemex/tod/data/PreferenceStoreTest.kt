/*
 * Saves a NotificationPreferences with every field off its default through
 * NotificationPreferencesStore, including quiet-hours minutes and the organizer bypass. It then
 * expects the first value of the store's preferences flow to equal it.
 */
package com.rentemex.tod.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.rentemex.tod.work.NotificationPreferencesStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {
    /**
     * runBlocking runs the suspending save and first() on the test thread.
     */
    @Test fun notificationPreferencesRoundTrip() = runBlocking {
        val store = NotificationPreferencesStore(ApplicationProvider.getApplicationContext<Context>())
        val prefs = NotificationPreferences(
            mutedEventIds = setOf("e1"),
            quietHours = QuietHours(true, 21, 15, 6, 45, allowOrganizerUrgent = true),
            digestEnabled = false,
            digestAfterHours = 6,
            rsvpEnabled = false,
        )
        // The read below takes only the first emission, so it must already reflect this save.
        store.save(prefs)
        try {
            assertEquals(prefs, store.preferences.first())
        } finally {
            // The DataStore is one per process, so later test classes would read these otherwise.
            store.save(NotificationPreferences())
        }
    }
}
