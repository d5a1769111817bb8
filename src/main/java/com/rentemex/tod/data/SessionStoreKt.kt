/*
 * Gives every Context access to the one preferences DataStore that SessionStore uses.
 */
@file:JvmName("SessionStoreKt")

package com.rentemex.tod.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate creates this store once and reuses it.
 */
internal val Context.sessionStore: DataStore<Preferences> by preferencesDataStore(
    name = "tod_portal_session",
)
