/*
 * Persists a PortalSession to the preferences DataStore exposed as Context.sessionStore, and reads
 * it back. save writes every field in one edit transaction. It removes email or phone when they
 * are null. load takes the first snapshot of the store and rebuilds a session, returning null when
 * any required key is absent. clear wipes every key in that store.
 */
package com.rentemex.tod.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The signed-in portal session, persisted locally in DataStore preferences.
 * A stored session missing any required field loads as null.
 */
class SessionStore(private val context: Context) {
    /**
     * These key names are the stored format; renaming a required one makes load return null for
     * sessions saved earlier.
     */
    private val userIdKey = stringPreferencesKey("user_id")
    private val emailKey = stringPreferencesKey("email")
    private val phoneKey = stringPreferencesKey("phone")
    private val displayNameKey = stringPreferencesKey("display_name")
    private val accessTokenKey = stringPreferencesKey("access_token")
    private val refreshTokenKey = stringPreferencesKey("refresh_token")
    private val expiresAtKey = longPreferencesKey("expires_at_ms")

    suspend fun save(session: PortalSession) {
        context.sessionStore.edit { prefs ->
            prefs[userIdKey] = session.userId
            // Removing on null stops an earlier session's email from surviving into this one.
            session.email?.let { prefs[emailKey] = it } ?: prefs.remove(emailKey)
            session.phone?.let { prefs[phoneKey] = it } ?: prefs.remove(phoneKey)
            prefs[displayNameKey] = session.displayName
            prefs[accessTokenKey] = session.accessToken
            prefs[refreshTokenKey] = session.refreshToken
            prefs[expiresAtKey] = session.expiresAtEpochMs
        }
    }

    /**
     * first() reads the current snapshot once instead of observing later changes.
     */
    suspend fun load(): PortalSession? =
        context.sessionStore.data.map { prefs ->
            val userId = prefs[userIdKey] ?: return@map null
            PortalSession(
                userId = userId,
                email = prefs[emailKey],
                phone = prefs[phoneKey],
                displayName = prefs[displayNameKey] ?: return@map null,
                accessToken = prefs[accessTokenKey] ?: return@map null,
                refreshToken = prefs[refreshTokenKey] ?: return@map null,
                expiresAtEpochMs = prefs[expiresAtKey] ?: return@map null,
            )
        }.first()

    suspend fun clear() {
        context.sessionStore.edit { it.clear() }
    }
}
