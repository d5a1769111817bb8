package com.rentemex.tod.data

/**
 * The member's authenticated Portal session, as far as the app needs to hold it.
 */
data class PortalSession(
    val userId: String,
    val email: String?,
    val phone: String?,
    val displayName: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochMs: Long,
) {
    /** True once the access token is within a minute of its expiry. */
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean =
        nowMs > expiresAtEpochMs - 60_000L
}
