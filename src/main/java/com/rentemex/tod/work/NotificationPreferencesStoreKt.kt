/*
 * Declares the one app-wide preferences DataStore, named tod_notification_prefs, which
 * NotificationPreferencesStore reads and writes.
 */
@file:JvmName("NotificationPreferencesStoreKt")

package com.rentemex.tod.work

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.notificationPrefsStore: DataStore<Preferences> by preferencesDataStore(name = "tod_notification_prefs")
