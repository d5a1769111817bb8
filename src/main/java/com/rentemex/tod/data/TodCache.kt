package com.rentemex.tod.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Stamps the cache's [cacheStampStore] DataStore with the build that wrote it,
 * so a cache written by another build reads as not current.
 */
object TodCache {

    /**
     * Renaming this key makes every stored stamp read as missing, so no existing cache counts as
     * current.
     */
    private val BUILT_BY_KEY: Preferences.Key<Int> = intPreferencesKey("built_by_version_code")

    /**
     * What a stamp must equal to read as "still current".
     */
    val builtBy: Int
        get() = 1

    /**
     * True when the stored stamp equals [builtBy]; a missing stamp reads as
     * not current.
     */
    suspend fun isCurrent(context: Context): Boolean {
        // With no stamp stored the read gives null, which never equals builtBy, so the result is
        // false.
        return context.cacheStampStore.data.map { it[BUILT_BY_KEY] }.first() == builtBy
    }

    /**
     * Records [builtBy] as the current stamp.
     */
    suspend fun stampCurrent(context: Context) {
        context.cacheStampStore.edit { it[BUILT_BY_KEY] = builtBy }
    }

    /**
     * Removes the stamp, so the cache no longer reads as current.
     */
    suspend fun invalidate(context: Context) {
        context.cacheStampStore.edit { it.remove(BUILT_BY_KEY) }
    }
}
