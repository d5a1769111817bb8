/*
 * Turns a NotificationPreferences value into entries in the shared notification DataStore and back
 * again. The preferences flow re-reads every key each time the store changes and fills in a fixed
 * default for any key that has not been written yet. save writes every field in a single edit, so
 * the flow then emits the whole new value. Reads and writes go through the
 * Context.notificationPrefsStore property, so every instance works on the same stored data.
 */
package com.rentemex.tod.work

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.rentemex.tod.data.NotificationPreferences
import com.rentemex.tod.data.QuietHours
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class NotificationPreferencesStore(private val context: Context) {
    /**
     * These key strings are the names stored on disk, so renaming one leaves its old value unread
     * and the flow falls back to that field's default.
     */
    private val quietEnabledKey = booleanPreferencesKey("quiet_enabled")
    private val quietStartHourKey = intPreferencesKey("quiet_start_hour")
    private val quietStartMinuteKey = intPreferencesKey("quiet_start_minute")
    private val quietEndHourKey = intPreferencesKey("quiet_end_hour")
    private val quietEndMinuteKey = intPreferencesKey("quiet_end_minute")
    private val quietOrganizerUrgentKey = booleanPreferencesKey("quiet_organizer_urgent")
    private val digestEnabledKey = booleanPreferencesKey("digest_enabled")
    private val digestAfterHoursKey = longPreferencesKey("digest_after_hours")
    private val mutedEventsKey = stringSetPreferencesKey("muted_event_ids")
    private val chatEnabledKey = booleanPreferencesKey("chat_enabled")
    private val rsvpEnabledKey = booleanPreferencesKey("rsvp_enabled")
    private val claimsEnabledKey = booleanPreferencesKey("claims_enabled")
    private val eventsEnabledKey = booleanPreferencesKey("events_enabled")
    private val guestsEnabledKey = booleanPreferencesKey("guests_enabled")
    private val remindersEnabledKey = booleanPreferencesKey("reminders_enabled")

    /**
     * Before the first save every key is absent, so the emitted value has quiet hours off with
     * start 22:00 and end 07:00, organizer-urgent off, digest on after 12 hours, every category on
     * and no muted events.
     */
    val preferences: Flow<NotificationPreferences> = context.notificationPrefsStore.data.map { prefs ->
        NotificationPreferences(
            mutedEventIds = prefs[mutedEventsKey] ?: emptySet(),
            quietHours = QuietHours(
                enabled = prefs[quietEnabledKey] ?: false,
                startHour = prefs[quietStartHourKey] ?: 22,
                startMinute = prefs[quietStartMinuteKey] ?: 0,
                endHour = prefs[quietEndHourKey] ?: 7,
                endMinute = prefs[quietEndMinuteKey] ?: 0,
                allowOrganizerUrgent = prefs[quietOrganizerUrgentKey] ?: false
            ),
            digestEnabled = prefs[digestEnabledKey] ?: true,
            digestAfterHours = prefs[digestAfterHoursKey] ?: 12L,
            chatEnabled = prefs[chatEnabledKey] ?: true,
            rsvpEnabled = prefs[rsvpEnabledKey] ?: true,
            claimsEnabled = prefs[claimsEnabledKey] ?: true,
            eventsEnabled = prefs[eventsEnabledKey] ?: true,
            guestsEnabled = prefs[guestsEnabledKey] ?: true,
            remindersEnabled = prefs[remindersEnabledKey] ?: true
        )
    }

    /**
     * Each of the fifteen keys is written on every call, so a partial update means copying the
     * current value and changing one field. Hours and minutes are stored as given, with no range
     * check here.
     */
    suspend fun save(prefs: NotificationPreferences) {
        context.notificationPrefsStore.edit { store ->
            store[quietEnabledKey] = prefs.quietHours.enabled
            store[quietStartHourKey] = prefs.quietHours.startHour
            store[quietStartMinuteKey] = prefs.quietHours.startMinute
            store[quietEndHourKey] = prefs.quietHours.endHour
            store[quietEndMinuteKey] = prefs.quietHours.endMinute
            store[quietOrganizerUrgentKey] = prefs.quietHours.allowOrganizerUrgent
            store[digestEnabledKey] = prefs.digestEnabled
            store[digestAfterHoursKey] = prefs.digestAfterHours
            // The saved set replaces the stored one outright, so unmuting an event means saving a
            // set without its id.
            store[mutedEventsKey] = prefs.mutedEventIds
            store[chatEnabledKey] = prefs.chatEnabled
            store[rsvpEnabledKey] = prefs.rsvpEnabled
            store[claimsEnabledKey] = prefs.claimsEnabled
            store[eventsEnabledKey] = prefs.eventsEnabled
            store[guestsEnabledKey] = prefs.guestsEnabled
            store[remindersEnabledKey] = prefs.remindersEnabled
        }
    }
}
