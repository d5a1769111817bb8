package com.rentemex.tod.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * [PortalAuth] over the Portal's GoTrue-style auth endpoints (`auth/v1`) and the `claim_invite`
 * RPC, with OkHttp and org.json (no Supabase client SDK). Sessions it obtains are saved in
 * [sessionStore]; sign-out clears it whatever the server answers.
 *
 * Every function returns a failed [Result] with a message fit to show, never throws.
 */
class SupabasePortalAuth(
    private val supabaseUrl: String,
    private val anonKey: String,
    private val sessionStore: SessionStore,
    private val http: OkHttpClient = OkHttpClient(),
) : PortalAuth {
    private val json = "application/json".toMediaType()

    override fun isConfigured(): Boolean = supabaseUrl.isNotBlank() && anonKey.isNotBlank()

    // ---- transport ----------------------------------------------------------

    /** POSTs [body] to `{url}{path}`; returns the response body or fails with a readable message. */
    private suspend fun post(path: String, body: JSONObject, token: String? = null): Result<String> {
        if (!isConfigured()) return Result.failure(Exception("Portal is not configured for this build."))
        val builder = Request.Builder()
            .url("$supabaseUrl$path")
            .header("apikey", anonKey)
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(json))
        if (token != null) builder.header("Authorization", "Bearer $token")
        return withContext(Dispatchers.IO) {
            try {
                http.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        Result.success(text)
                    } else {
                        Result.failure(Exception(authError(text, response.code)))
                    }
                }
            } catch (e: IOException) {
                Result.failure(Exception("Couldn't reach the Portal. Check your connection and try again."))
            }
        }
    }

    // The first non-blank of "msg", "error_description" and "message" wins; otherwise a text
    // chosen by the status code.
    private fun authError(body: String, code: Int): String {
        val obj = runCatching { JSONObject(body) }.getOrNull()
        return listOf("msg", "error_description", "message")
            .mapNotNull { obj?.stringOrNull(it) }
            .firstOrNull { it.isNotBlank() }
            ?: when (code) {
                400 -> "That didn't work — check what you typed and try again."
                401, 403 -> "Your sign-in expired — sign in again."
                422 -> "The Portal couldn't accept that — check the details and try again."
                429 -> "Too many tries — wait a minute and try again."
                else -> "Couldn't reach the Portal (error $code). Check your connection and try again."
            }
    }

    // Android's org.json reads a JSON null as the text "null", so nulls are checked first.
    private fun JSONObject.stringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).ifEmpty { null }

    /** Puts [contact] under "email" when it contains '@', else under "phone". */
    private fun JSONObject.putContact(contact: String): JSONObject =
        put(if ('@' in contact) "email" else "phone", contact.trim())

    /**
     * Reads a session response; the display name falls back to [contact] when the user has none.
     */
    private fun parseSession(body: String, contact: String): PortalSession {
        val root = JSONObject(body)
        val user = root.getJSONObject("user")
        val name = user.optJSONObject("user_metadata")?.stringOrNull("display_name")
        return PortalSession(
            userId = user.getString("id"),
            email = user.stringOrNull("email"),
            phone = user.stringOrNull("phone"),
            displayName = name?.takeIf { it.isNotBlank() } ?: contact,
            accessToken = root.getString("access_token"),
            refreshToken = root.getString("refresh_token"),
            expiresAtEpochMs = System.currentTimeMillis() + root.optLong("expires_in", 3600) * 1000L,
        )
    }

    /** Parses a session response and saves it; a malformed body becomes a failure. */
    private suspend fun sessionFrom(result: Result<String>, contact: String): Result<PortalSession> =
        result.mapCatching { body ->
            runCatching { parseSession(body, contact) }
                .getOrElse { throw Exception("The Portal sent an answer the app couldn't read.") }
        }.onSuccess { sessionStore.save(it) }

    // ---- sign-in ------------------------------------------------------------

    override suspend fun signInWithPassword(contact: String, password: String): Result<PortalSession> {
        val body = JSONObject().putContact(contact).put("password", password)
        return sessionFrom(post("/auth/v1/token?grant_type=password", body), contact.trim())
    }

    override suspend fun requestOtp(contact: String, displayName: String): Result<Unit> {
        val body = JSONObject().putContact(contact)
            .put("create_user", true)
            .put("data", JSONObject().put("display_name", displayName.trim()))
        return post("/auth/v1/otp", body).map { }
    }

    override suspend fun verifyOtp(contact: String, code: String): Result<PortalSession> {
        val body = JSONObject().putContact(contact)
            .put("type", if ('@' in contact) "email" else "sms")
            .put("token", code.trim())
        return sessionFrom(post("/auth/v1/verify", body), contact.trim())
    }

    override suspend fun requestPasswordReset(email: String): Result<Unit> =
        post("/auth/v1/recover", JSONObject().put("email", email.trim())).map { }

    /**
     * The stored session while it is fresh; an expired one is exchanged for a new one through its
     * refresh token. A refused refresh clears the store, so the user signs in again.
     */
    override suspend fun restoreSession(): PortalSession? {
        val stored = sessionStore.load() ?: return null
        if (!stored.isExpired()) return stored
        val contact = stored.email ?: stored.phone ?: stored.displayName
        val refreshed = sessionFrom(
            post(
                "/auth/v1/token?grant_type=refresh_token",
                JSONObject().put("refresh_token", stored.refreshToken),
            ),
            contact,
        )
        return refreshed.getOrElse {
            sessionStore.clear()
            null
        }
    }

    // ---- sign-out -----------------------------------------------------------

    override suspend fun signOut(session: PortalSession): Result<Unit> = logout(session, "local")

    override suspend fun signOutEverywhere(session: PortalSession): Result<Unit> =
        logout(session, "global")

    private suspend fun logout(session: PortalSession, scope: String): Result<Unit> {
        val result = post("/auth/v1/logout?scope=$scope", JSONObject(), session.accessToken)
        sessionStore.clear()
        return result.map { }
    }

    // ---- invite -------------------------------------------------------------

    override suspend fun claimInvite(
        session: PortalSession,
        inviteCode: String,
        displayName: String,
    ): Result<Unit> {
        val body = JSONObject()
            .put("p_code", inviteCode.trim())
            .put("p_display_name", displayName.trim())
        return post("/rest/v1/rpc/claim_invite", body, session.accessToken).map { }
    }
}
