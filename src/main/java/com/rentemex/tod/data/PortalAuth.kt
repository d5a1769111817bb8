package com.rentemex.tod.data

import org.json.JSONException

/**
 * Authentication operations against the Portal backend.
 * [isConfigured] reports whether a real backend is wired.
 */
interface PortalAuth {
    /** True only when a real backend is configured. */
    fun isConfigured(): Boolean

    /** Restore a persisted session, or null if signed out. */
    @Throws(JSONException::class)
    suspend fun restoreSession(): PortalSession?

    /** Sign in with email/phone + password. Returns the session. */
    suspend fun signInWithPassword(contact: String, password: String): Result<PortalSession>

    /** Request a one-time code for the given email or phone. */
    suspend fun requestOtp(contact: String, displayName: String): Result<Unit>

    /** Verify a one-time code (email or SMS). */
    suspend fun verifyOtp(contact: String, code: String): Result<PortalSession>

    /** Email a password-reset link. */
    suspend fun requestPasswordReset(email: String): Result<Unit>

    /** Sign out this device only. */
    suspend fun signOut(session: PortalSession): Result<Unit>

    /** Revoke every session for the member ("sign out everywhere"). */
    suspend fun signOutEverywhere(session: PortalSession): Result<Unit>

    /** Claim an invite code for the session's account. */
    suspend fun claimInvite(
        session: PortalSession,
        inviteCode: String,
        displayName: String,
    ): Result<Unit>
}

/**
 * Shared UI-side precheck: invite-code shape (alphanumeric + dash, 4+ chars).
 */
fun isValidInviteCodeFormat(code: String): Boolean {
    // Input is trimmed first, so surrounding spaces are accepted. isLetterOrDigit admits any
    // Unicode letter or digit, not only ASCII, and a dashes-only code such as "----" passes. This
    // checks shape only; whether the code exists is left to claimInvite.
    val trimmed = code.trim()
    return trimmed.length >= 4 &&
        trimmed.all { it.isLetterOrDigit() || it == '-' }
}
