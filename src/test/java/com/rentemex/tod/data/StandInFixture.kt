package com.rentemex.tod.data

import androidx.test.core.app.ApplicationProvider
import com.rentemex.tod.stubs.PortalStandIn
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * The Portal stand-in, started from stubs/portal-seed.json on a free loopback port, with an auth
 * client and a cleared [SessionStore] on it. Needs a Robolectric test (for the store's Context).
 */
class StandInFixture {
    val portal = PortalStandIn(File("stubs/portal-seed.json").readText())
    val url = portal.start()
    val store = SessionStore(ApplicationProvider.getApplicationContext())
    val auth = SupabasePortalAuth(url, portal.anonKey, store)
    private val repositories = mutableListOf<SupabaseTodRepository>()

    init {
        runBlocking { store.clear() }
    }

    suspend fun signInAnn(): PortalSession = auth.signInWithPassword(ANN, ANN_PASSWORD).getOrThrow()

    /** Signs [contact] in with a one-time code; joins with [inviteCode] when one is given. */
    suspend fun signInByCode(contact: String, name: String, inviteCode: String? = null): PortalSession {
        auth.requestOtp(contact, name).getOrThrow()
        val session = auth.verifyOtp(contact, portal.lastCode(contact)!!).getOrThrow()
        inviteCode?.let { auth.claimInvite(session, it, name).getOrThrow() }
        return session
    }

    /** A repository reading its session from [session] each time; closed by [close]. */
    fun repository(session: () -> PortalSession?): SupabaseTodRepository =
        SupabaseTodRepository(url, portal.anonKey, { session() }).also { repositories += it }

    fun close() {
        runBlocking { repositories.forEach { it.clearLocal() } }
        portal.shutdown()
    }

    companion object {
        const val ANN = "ann@example.com"
        const val ANN_PASSWORD = "supper-club-1"
        const val SUPPER_CODE = "SUPPER-2025"
        const val BRUNCH_CODE = "BRUNCH-2025"
        const val SUPPER_GROUP = "supper-club"
        const val BRUNCH_GROUP = "brunch-crew"
    }
}
