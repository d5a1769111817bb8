// Stand-in for the Portal: a small working replacement used for runs and tests, not the real service.
package com.rentemex.tod.stubs

import java.security.SecureRandom
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * The stand-in's `auth/v1`: users (the seed's, plus those a one-time code request creates),
 * one-time codes, and the access/refresh tokens it issues. Passwords exist only in the seed.
 * Not thread-safe: [PortalStandIn] calls it under its lock.
 */
internal class StandInAuth(seed: JSONObject) {
    class User(
        val id: String,
        val email: String?,
        val phone: String?,
        val password: String?,
        val displayName: String?,
    )

    private class Token(val userId: String, val refreshToken: String, val expiresAtMs: Long)

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Token>()          // access token → token
    private val refreshTokens = mutableMapOf<String, String>()  // refresh token → access token
    private val pendingCodes = mutableMapOf<String, String>()   // contact → unused code
    private val sentCodes = mutableMapOf<String, String>()      // contact → last code sent
    private val random = SecureRandom()

    init {
        val seeded = seed.optJSONArray("users")
        for (i in 0 until (seeded?.length() ?: 0)) {
            val u = seeded!!.getJSONObject(i)
            users += User(
                id = u.getString("id"),
                email = u.stringOrNull("email"),
                phone = u.stringOrNull("phone"),
                password = u.stringOrNull("password"),
                displayName = u.stringOrNull("display_name"),
            )
        }
    }

    /** The user behind a valid, unrevoked, unexpired access token; null otherwise. */
    fun userFor(accessToken: String): User? {
        val token = tokens[accessToken] ?: return null
        if (System.currentTimeMillis() > token.expiresAtMs) return null
        return users.firstOrNull { it.id == token.userId }
    }

    fun lastCode(contact: String): String? = sentCodes[key(contact)]

    fun handle(request: RecordedRequest, path: String): MockResponse {
        if (request.method != "POST") return jsonResponse(405, message("Use POST"))
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { JSONObject() }
        val url = request.requestUrl!!
        return when (path) {
            "token" -> when (url.queryParameter("grant_type")) {
                "password" -> signInWithPassword(body)
                "refresh_token" -> refresh(body.optString("refresh_token"))
                else -> refused("unsupported_grant_type", "That grant type isn't supported.")
            }
            "otp" -> sendCode(body)
            "verify" -> verify(body)
            "recover" -> {
                // Nothing is mailed here, whereas Supabase Auth sends a password-reset email to
                // the address; the reply is 200 either way.
                println("[portal] password-reset email for ${body.optString("email")} (stand-in: nothing sent)")
                jsonResponse(200, JSONObject())
            }
            "logout" -> logout(request, url.queryParameter("scope") ?: "global")
            else -> jsonResponse(404, message("Nothing here: /auth/v1/$path"))
        }
    }

    private fun signInWithPassword(body: JSONObject): MockResponse {
        val contact = contactOf(body) ?: return refused("validation_failed", "Enter an email or phone.")
        val user = find(contact)
        if (user?.password == null || user.password != body.optString("password")) {
            return refused("invalid_grant", "Invalid login credentials")
        }
        return session(user)
    }

    private fun sendCode(body: JSONObject): MockResponse {
        val contact = contactOf(body) ?: return refused("validation_failed", "Enter an email or phone.")
        if (find(contact) == null) {
            if (!body.optBoolean("create_user")) return refused("otp_disabled", "Signups not allowed for otp")
            val name = body.optJSONObject("data")?.stringOrNull("display_name")?.trim()
            val isEmail = '@' in contact
            users += User(
                id = UUID.randomUUID().toString(),
                email = if (isEmail) contact else null,
                phone = if (isEmail) null else contact,
                password = null,
                displayName = name?.ifBlank { null },
            )
        }
        // The code is only printed and kept in sentCodes for lastCode, not mailed or texted as
        // Supabase Auth does, and a pending code here stays valid until used or replaced, unlike
        // Supabase Auth's timed code expiry.
        val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
        pendingCodes[key(contact)] = code
        sentCodes[key(contact)] = code
        println("[portal] one-time code for $contact: $code")
        return jsonResponse(200, JSONObject())
    }

    private fun verify(body: JSONObject): MockResponse {
        val contact = contactOf(body)
        val user = contact?.let { find(it) }
        // The body's type field is ignored here; Supabase Auth's verify endpoint reads it to tell
        // which kind of code is being checked.
        if (user == null || pendingCodes[key(contact)] != body.optString("token").trim()) {
            return refused("otp_expired", "Token has expired or is invalid")
        }
        pendingCodes.remove(key(contact))
        return session(user)
    }

    // Refresh tokens are single use: the old pair is revoked and a new one issued.
    private fun refresh(refreshToken: String): MockResponse {
        val access = refreshTokens.remove(refreshToken)
            ?: return refused("invalid_grant", "Invalid Refresh Token: Refresh Token Not Found")
        val user = tokens.remove(access)?.let { t -> users.firstOrNull { it.id == t.userId } }
            ?: return refused("invalid_grant", "Invalid Refresh Token: User Not Found")
        return session(user)
    }

    private fun logout(request: RecordedRequest, scope: String): MockResponse {
        val access = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val user = userFor(access) ?: return jsonResponse(401, message("Your sign-in is no longer valid."))
        val revoked = if (scope == "local") {
            listOf(access)
        } else {
            tokens.filterValues { it.userId == user.id }.keys.toList()
        }
        revoked.forEach { tokens.remove(it)?.let { t -> refreshTokens.remove(t.refreshToken) } }
        return noContent()
    }

    private fun session(user: User): MockResponse {
        // Access tokens here are random hex strings checked by map lookup, whereas Supabase Auth
        // issues signed JWTs that carry the user id and expiry.
        val access = newToken()
        val refresh = newToken()
        tokens[access] = Token(user.id, refresh, System.currentTimeMillis() + EXPIRES_IN_S * 1000)
        refreshTokens[refresh] = access
        val metadata = JSONObject()
        user.displayName?.let { metadata.put("display_name", it) }
        return jsonResponse(
            200,
            JSONObject()
                .put("access_token", access)
                .put("token_type", "bearer")
                .put("expires_in", EXPIRES_IN_S)
                .put("refresh_token", refresh)
                .put(
                    "user",
                    JSONObject()
                        .put("id", user.id)
                        .put("email", user.email.orEmpty())
                        .put("phone", user.phone.orEmpty())
                        .put("user_metadata", metadata),
                ),
        )
    }

    private fun refused(error: String, description: String): MockResponse =
        jsonResponse(400, JSONObject().put("error", error).put("error_description", description))

    private fun contactOf(body: JSONObject): String? =
        (body.stringOrNull("email") ?: body.stringOrNull("phone"))?.trim()?.ifEmpty { null }

    private fun find(contact: String): User? =
        users.firstOrNull { key(it.email ?: "") == key(contact) || key(it.phone ?: "") == key(contact) }

    // Emails compare without case; phones as typed, spaces aside.
    private fun key(contact: String): String = contact.trim().lowercase().replace(" ", "")

    private fun newToken(): String =
        ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        const val EXPIRES_IN_S = 3600L
    }
}
