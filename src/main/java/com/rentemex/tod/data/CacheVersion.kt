package com.rentemex.tod.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Preferences DataStore that holds the cache stamp.
 */
internal val Context.cacheStampStore: DataStore<Preferences> by preferencesDataStore(
    name = "tod_cache_stamp",
)
