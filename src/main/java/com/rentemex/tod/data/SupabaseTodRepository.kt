/*
 * Keeps one group's TOD data in memory as state flows, loaded over PostgREST and kept current by a
 * Realtime websocket. refresh first resolves the caller's member row, which is cached per auth
 * user in the volatile identity fields. It then fetches the group's members and events, narrows
 * RSVPs, bring items, claims and messages down to those events, and replaces every flow together.
 * Writes each send one request and then call refresh, except createInviteCode and the local-only
 * markThreadRead. refresh reopens the socket, whose change frames and failures schedule further
 * refreshes; clearLocal tears everything down.
 */
package com.rentemex.tod.data

import java.io.IOException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * TOD over Supabase PostgREST + Realtime. The signed-in user's Portal session comes from
 * [sessionLoader] (null when signed out); every request sends its access token as the bearer.
 *
 * - [refresh] reads the group's members and events, then the RSVPs, bring items, claims and
 *   chat messages that belong to them, maps snake_case rows to models, and repopulates the flows.
 * - [startRealtime] opens a Phoenix-protocol websocket on `realtime/v1/websocket`
 *   (OkHttp — no Supabase client SDK) joined to Postgres changes on five tables; any change
 *   re-runs [refresh], and a failed socket is retried a limited number of times.
 * - Writes are PostgREST inserts/updates/deletes and RPC calls, most followed by a refresh.
 */
class SupabaseTodRepository(
    private val supabaseUrl: String,
    private val anonKey: String,
    internal val sessionLoader: suspend () -> PortalSession?,
    private val http: OkHttpClient = OkHttpClient(),
    private val log: (String) -> Unit = {},
) : TodRepository {
    // Content type for every JSON request body built in restRequest, including the "{}"
    // placeholder bodies.
    private val json = "application/json".toMediaType()
    // The SupervisorJob means one failed child (a heartbeat loop, a delayed refresh or a
    // reconnect) does not cancel the scope or its other children. IO suits the launched work,
    // which makes network calls.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Both values must be non-blank; requireSession and refresh check this before any request is
    // built.
    fun isConfigured(): Boolean = supabaseUrl.isNotBlank() && anonKey.isNotBlank()

    // The backing lists are replaced wholesale by refresh and emptied by clearLocal;
    // markThreadRead is the only other writer, and it touches only _messages.
    private val _events = MutableStateFlow<List<Event>>(emptyList())
    private val _members = MutableStateFlow<List<Member>>(emptyList())
    private val _rsvps = MutableStateFlow<List<Rsvp>>(emptyList())
    internal val _items = MutableStateFlow<List<BringItem>>(emptyList())
    private val _claims = MutableStateFlow<List<Claim>>(emptyList())
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())

    override val events: Flow<List<Event>> = _events.asStateFlow()
    override val members: Flow<List<Member>> = _members.asStateFlow()
    override val allMessages: Flow<List<ChatMessage>> = _messages.asStateFlow()
    override val allClaims: Flow<List<Claim>> = _claims.asStateFlow()

    // Filtering runs on each emission, so collectors get a new filtered list every time refresh
    // reassigns _rsvps.
    override fun rsvpsFor(eventId: String): Flow<List<Rsvp>> =
        _rsvps.map { rsvps -> rsvps.filter { it.eventId == eventId } }

    override fun itemsFor(eventId: String): Flow<List<BringItem>> =
        _items.map { items -> items.filter { it.eventId == eventId } }

    // Claims carry no event id, so they are matched through the event's bring items.
    override fun claimsFor(eventId: String): Flow<List<Claim>> = _claims.map { claims ->
        val itemIds = _items.value.filter { it.eventId == eventId }.map { it.id }.toSet()
        // Item ids are read from _items when claims emit, so a change to _items alone triggers no
        // new emission here.
        claims.filter { it.itemId in itemIds }
    }

    // Group hub threads use the id "group:<groupId>", the form refresh keeps.
    override fun messagesFor(threadId: String): Flow<List<ChatMessage>> =
        _messages.map { messages -> messages.filter { it.threadId == threadId } }

    // ---- session & transport ------------------------------------------------

    private suspend fun requireSession(): PortalSession {
        // Configuration is checked before the session loader runs. error throws
        // IllegalStateException carrying this text as its message.
        if (!isConfigured()) error("Portal is not configured for this build.")
        // A null session from the loader means signed out, which every write treats as an error.
        return sessionLoader() ?: error("Sign in first — your Portal session has expired.")
    }

    // Builds a request to supabaseUrl/rest/v1 plus path, where path already carries its PostgREST
    // query. The anon key is sent as apikey and the user's token as the bearer.
    private fun restRequest(
        method: String,
        path: String,
        token: String,
        body: JSONObject? = null,
        prefer: String? = null,
    ): Request {
        val builder = Request.Builder()
            .url("$supabaseUrl/rest/v1$path")
            .header("apikey", anonKey)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
        // Writes pass return=representation; setRsvp also adds merge-duplicates so a repeated RSVP
        // becomes an upsert.
        if (prefer != null) builder.header("Prefer", prefer)
        // payload is null when no body is given; POST and PATCH then send "{}", because OkHttp
        // requires a body for those methods.
        val payload = body?.toString()?.toRequestBody(json)
        // Only these four verbs are accepted; any other string throws before a request is built.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(payload ?: "{}".toRequestBody(json))
            "PATCH" -> builder.patch(payload ?: "{}".toRequestBody(json))
            "DELETE" -> builder.delete()
            else -> throw IllegalArgumentException("Unsupported method $method")
        }
        return builder.build()
    }

    /** Executes off the main thread and returns (httpCode, body) — never throws on a 4xx/5xx. */
    private suspend fun callRaw(request: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        // Only IOException is caught, so 4xx and 5xx come back as ordinary (code, body) pairs for
        // the caller to judge.
        try {
            // use closes the response after the body is read in full; a missing body becomes "".
            http.newCall(request).execute().use { response ->
                response.code to (response.body?.string().orEmpty())
            }
        } catch (e: IOException) {
            // A transport failure is rethrown as IllegalStateException with user-facing text
            // rather than the IOException.
            error("Couldn't reach the Portal. Check your connection and try again.")
        }
    }

    /** Executes off the main thread, returning the body or throwing a human message on !2xx. */
    private suspend fun call(request: Request): String {
        // Callers that must tell a 409 apart (claimItem, createInviteCode) use callRaw directly
        // instead.
        val (code, body) = callRaw(request)
        if (code !in 200..299) error(postgrestError(body, code))
        return body
    }

    // Prefers PostgREST's "message" field. A non-JSON body, or a missing or blank message, falls
    // back to text chosen by status. Example: {"message":"duplicate key"} with 409 yields
    // "duplicate key", while an empty body with 409 yields the "already taken" text.
    private fun postgrestError(body: String, code: Int): String =
        runCatching { JSONObject(body).optString("message") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: when (code) {
                401 -> "Your sign-in expired — sign in again."
                403 -> "The Portal didn't allow that — check your invite and try again."
                409 -> "That was already taken — someone beat you to it."
                else -> "Couldn't reach the Portal (error $code). Check your connection and try again."
            }

    // Every read goes through call, so a non-2xx status throws. A blank body gives an empty array;
    // a body that is not a JSON array throws JSONException.
    private suspend fun getArray(path: String, token: String): JSONArray {
        val body = call(restRequest("GET", path, token))
        return if (body.isBlank()) JSONArray() else JSONArray(body)
    }

    // ---- identity cache -----------------------------------------------------

    @Volatile
    private var myAuthUserId: String? = null
    // These cache fields are filled together by loadIdentity and cleared together by clearLocal.
    // Volatile because they are written and read from coroutines on different threads.
    @Volatile
    internal var myMemberId: String? = null
    @Volatile
    private var myGroupId: String? = null
    @Volatile
    private var myDisplayName: String? = null

    // Returns the cached identity only when member and group ids are set and were loaded for this
    // same auth user. Otherwise it reads one members row by user_id; signing in as a different
    // user therefore forces a fresh lookup.
    private suspend fun loadIdentity(session: PortalSession): Identity? {
        val cached = myMemberId
        val cachedGroup = myGroupId
        if (cached != null && cachedGroup != null && myAuthUserId == session.userId) {
            return Identity(session.userId, cached, cachedGroup)
        }
        val rows = getArray(
            "/members?select=id,group_id,display_name&user_id=eq.${session.userId}&limit=1",
            session.accessToken,
        )
        // No member row leaves the cache untouched. The null lets refresh clear local state and
        // lets ensureIdentity raise the invite message.
        if (rows.length() == 0) return null
        val row = rows.getJSONObject(0)
        myAuthUserId = session.userId
        myMemberId = row.getString("id")
        myGroupId = row.getString("group_id")
        // The cached display name is preferred over caller-supplied names in claimItem and
        // sendMessage.
        myDisplayName = row.optStringOrNull("display_name")
        return Identity(session.userId, myMemberId!!, myGroupId!!)
    }

    // Writes call requireSession again right after this, so the session loader runs twice per
    // write.
    private suspend fun ensureIdentity(): Identity {
        val session = requireSession()
        return loadIdentity(session)
            ?: error("You don't have a member row yet — check your invite code with the group.")
    }

    // authUserId is the auth account id; memberId is that user's row in members, which is what
    // foreign keys such as member_id and added_by receive.
    private data class Identity(val authUserId: String, val memberId: String, val groupId: String)

    /** Maps the caller's auth user id to its member row id; any other id passes through. */
    private fun resolveMemberId(id: String, identity: Identity): String =
        if (id == identity.authUserId) identity.memberId else id

    // ---- reads --------------------------------------------------------------

    override suspend fun refresh() {
        // No session ⇒ not signed in; a configuration problem is a real error.
        val session = sessionLoader() ?: run { clearLocal(); return }
        // Configuration is checked only once a session exists, so a signed-out, unconfigured build
        // just clears local state instead of failing.
        if (!isConfigured()) error("Portal is not configured for this build.")
        // A signed-in user with no member row gets the same cleared state as a signed-out one.
        val identity = loadIdentity(session) ?: run { clearLocal(); return }
        val token = session.accessToken
        // The group id scopes the members and events queries; the other tables are filtered after
        // download.
        val gid = identity.groupId

        // Members are group-scoped, ordered by display_name.
        val members = getArray(
            "/members?select=*&group_id=eq.$gid&removed_at=is.null&order=display_name.asc",
            token,
        ).let { arr -> (0 until arr.length()).map { parseMember(arr.getJSONObject(it)) } }

        // Known events for this group → the eventId scope for the rest.
        val events = getArray("/events?select=*&group_id=eq.$gid&order=starts_at.asc", token)
            .let { arr -> (0 until arr.length()).map { parseEvent(arr.getJSONObject(it)) } }
        // eventIds bounds every later list, so rows for other groups' events are dropped even if
        // the server returns them.
        val eventIds = events.map { it.id }.toSet()

        // RSVPs are fetched without a server-side filter, capped at 1000 rows, then kept only for
        // this group's events.
        val rsvps = getArray("/rsvps?select=*&limit=1000", token).let { arr ->
            (0 until arr.length()).map { parseRsvp(arr.getJSONObject(it)) }
        }.filter { it.eventId in eventIds }

        // Bring items use the same 1000-row cap and event filter as RSVPs.
        val items = getArray("/bring_items?select=*&limit=1000", token).let { arr ->
            (0 until arr.length()).map { parseBringItem(arr.getJSONObject(it)) }
        }.filter { it.eventId in eventIds }
        // Claims have no event id, so these item ids are the only link from a claim back to the
        // group.
        val itemIds = items.map { it.id }.toSet()

        // A claim survives only if its item survived the event filter above.
        val claims = getArray("/claims?select=*&limit=1000", token).let { arr ->
            (0 until arr.length()).map { parseClaim(arr.getJSONObject(it)) }
        }.filter { it.itemId in itemIds }

        // Threads: this group's hub plus any thread belonging to a known event.
        val messages = getArray("/chat_messages?select=*&order=sent_at.asc&limit=500", token)
            .let { arr -> (0 until arr.length()).map { parseMessage(arr.getJSONObject(it)) } }
            .filter { it.threadId == "group:$gid" || it.threadEventId() in eventIds }

        // The flows are assigned only after every request has succeeded, so a failure partway
        // leaves the previous lists in place.
        _members.value = members
        _events.value = events
        _rsvps.value = rsvps
        _items.value = items
        _claims.value = claims
        _messages.value = messages

        // startRealtime returns early while a socket exists or after five failed attempts, so
        // calling it on each refresh opens no duplicate sockets.
        startRealtime(session)
    }

    // Stopping realtime also resets the attempt counter, so the next successful refresh can
    // connect again.
    override suspend fun clearLocal() {
        stopRealtime()
        // Clearing the cache forces loadIdentity to query again on the next call.
        myAuthUserId = null
        myMemberId = null
        myGroupId = null
        myDisplayName = null
        _events.value = emptyList()
        _members.value = emptyList()
        _rsvps.value = emptyList()
        _items.value = emptyList()
        _claims.value = emptyList()
        _messages.value = emptyList()
    }

    // ---- writes -------------------------------------------------------------

    override suspend fun createEvent(event: Event) {
        // group_id and created_by come from the caller's identity rather than from the event
        // object.
        val me = ensureIdentity()
        val session = requireSession()
        call(
            restRequest(
                "POST", "/events", session.accessToken, JSONObject().apply {
                    put("id", event.id)
                    put("group_id", me.groupId)
                    put("name", event.name)
                    // The local date-time is read in the device's default zone before it is sent
                    // with an offset.
                    put("starts_at", event.startsAt.toOffsetString())
                    put("location", event.location)
                    put("notes", event.notes)
                    // Cover and recurrence are omitted from the insert when null.
                    event.coverUrl?.let { put("cover_url", it) }
                    event.recurrence?.let { put("recurrence", it) }
                    put("created_by", me.authUserId)
                },
                prefer = "return=representation",
            ),
        )
        // refresh re-reads everything, so the new event appears in the flows only once all reads
        // succeed.
        refresh()
    }

    // No identity lookup is needed; the row is matched by id alone.
    override suspend fun updateEvent(event: Event) {
        val session = requireSession()
        call(
            restRequest(
                "PATCH", "/events?id=eq.${event.id}", session.accessToken, JSONObject().apply {
                    put("name", event.name)
                    put("starts_at", event.startsAt.toOffsetString())
                    put("location", event.location)
                    put("notes", event.notes)
                    // org.json's put with a null value removes the key, so JSONObject.NULL is
                    // needed to send an explicit null that clears the column.
                    put("cover_url", event.coverUrl ?: JSONObject.NULL)
                    put("recurrence", event.recurrence ?: JSONObject.NULL)
                },
                prefer = "return=representation",
            ),
        )
        refresh()
    }

    // member_id is always the caller's member row; rsvp.memberId is not sent.
    override suspend fun setRsvp(rsvp: Rsvp) {
        val me = ensureIdentity()
        val session = requireSession()
        call(
            restRequest(
                "POST", "/rsvps", session.accessToken, JSONObject().apply {
                    put("event_id", rsvp.eventId)
                    put("member_id", me.memberId)
                    // Example: GOING is sent as "going", which parseRsvp maps back; any other
                    // stored value reads as CANT.
                    put("status", rsvp.status.name.lowercase())
                    put("adults", rsvp.adults)
                    put("kids", rsvp.kids)
                },
                // Upsert: merge into an existing RSVP instead of failing on a duplicate.
                prefer = "return=representation,resolution=merge-duplicates",
            ),
        )
        refresh()
    }

    // The category is sent lowercased, and parseBringItem uppercases it to get the enum back.
    override suspend fun addBringItem(item: BringItem) {
        val me = ensureIdentity()
        val session = requireSession()
        call(
            restRequest(
                "POST", "/bring_items", session.accessToken, JSONObject().apply {
                    put("id", item.id)
                    put("event_id", item.eventId)
                    put("category", item.category.name.lowercase())
                    put("name", item.name)
                    put("quantity_needed", item.quantityNeeded)
                    // Servings are omitted when null; parseBringItem reads a missing value as
                    // null.
                    item.servings?.let { put("servings", it) }
                    put("added_by", me.memberId)   // member row id
                    put("approved", item.approved)
                },
                prefer = "return=representation",
            ),
        )
        refresh()
    }

    // Sets only the approved flag; the other columns are left as they are.
    override suspend fun approveBringItem(itemId: String) {
        val session = requireSession()
        call(
            restRequest(
                "PATCH", "/bring_items?id=eq.$itemId", session.accessToken,
                JSONObject().apply { put("approved", true) }, prefer = "return=representation",
            ),
        )
        refresh()
    }

    // No identity is needed; the delete is filtered by item id alone.
    override suspend fun removeBringItem(itemId: String) {
        val session = requireSession()
        call(restRequest("DELETE", "/bring_items?id=eq.$itemId", session.accessToken))
        refresh()
    }

    // Uses callRaw so that a 409 becomes a false result instead of an exception.
    override suspend fun claimItem(claim: Claim): Boolean {
        val me = ensureIdentity()
        val session = requireSession()
        val (code, body) = callRaw(
            restRequest(
                "POST", "/claims", session.accessToken, JSONObject().apply {
                    put("item_id", claim.itemId)
                    put("member_id", me.memberId)   // member row id
                    // The cached display name, when known, wins over the claim's memberName.
                    put("member_name", myDisplayName ?: claim.memberName)
                    put("amount", claim.amount)
                },
                prefer = "return=representation",
            ),
        )
        if (code == 409) {
            // Conflict: the claim already exists; reload and report it wasn't taken.
            refresh()
            return false
        }
        // Any other non-2xx status throws with the PostgREST message or the fallback text.
        if (code !in 200..299) error(postgrestError(body, code))
        refresh()
        return true
    }

    // Deletes only the claim matching both this item and the resolved member row.
    override suspend fun unclaimItem(itemId: String, memberId: String) {
        val me = ensureIdentity()
        val session = requireSession()
        // Passing the caller's auth user id deletes their own claim under their member row id.
        val memberFilter = resolveMemberId(memberId, me)
        call(
            restRequest(
                "DELETE",
                "/claims?item_id=eq.$itemId&member_id=eq.$memberFilter",
                session.accessToken,
            ),
        )
        refresh()
    }

    // The id goes to the remove_member RPC as p_member_id without resolveMemberId.
    override suspend fun removeMember(memberId: String) {
        val session = requireSession()
        call(
            restRequest(
                "POST", "/rpc/remove_member", session.accessToken,
                JSONObject().apply { put("p_member_id", memberId) },
            ),
        )
        refresh()
    }

    // Photo URL updates go to a single members row; a null URL clears the column.
    override suspend fun setMemberPhotoUrl(memberId: String, photoUrl: String?) {
        val me = ensureIdentity()
        val session = requireSession()
        // Performs the same mapping as resolveMemberId, written inline.
        val rowId = if (memberId == me.authUserId) me.memberId else memberId
        call(
            restRequest(
                "PATCH", "/members?id=eq.$rowId", session.accessToken,
                JSONObject().apply { put("photo_url", photoUrl ?: JSONObject.NULL) },
                prefer = "return=representation",
            ),
        )
        refresh()
    }

    // Uses PATCH, so only an existing row changes and nothing is created. Null email, phone or
    // photo fields are omitted and keep their stored values.
    override suspend fun upsertMember(member: Member) {
        val me = ensureIdentity()
        val session = requireSession()
        val rowId = resolveMemberId(member.id, me)
        call(
            restRequest(
                "PATCH", "/members?id=eq.$rowId", session.accessToken, JSONObject().apply {
                    put("display_name", member.name)
                    member.email?.let { put("email", it) }
                    member.phone?.let { put("phone", it) }
                    member.photoUrl?.let { put("photo_url", it) }
                },
                prefer = "return=representation",
            ),
        )
        // The cached name is updated so later claims and messages use it, even if the refresh
        // below fails.
        myDisplayName = member.name
        refresh()
    }

    // Null start or end is sent as JSONObject.NULL, which clears that bound.
    override suspend fun setQuietHours(memberId: String, start: String?, end: String?) {
        val me = ensureIdentity()
        val session = requireSession()
        val rowId = resolveMemberId(memberId, me)
        call(
            restRequest(
                "PATCH", "/members?id=eq.$rowId", session.accessToken, JSONObject().apply {
                    put("quiet_hours_start", start ?: JSONObject.NULL)
                    put("quiet_hours_end", end ?: JSONObject.NULL)
                },
                prefer = "return=representation",
            ),
        )
        refresh()
    }

    // member_id is the caller's member row, whatever message.memberId holds.
    override suspend fun sendMessage(message: ChatMessage) {
        val me = ensureIdentity()
        val session = requireSession()
        call(
            restRequest(
                "POST", "/chat_messages", session.accessToken, JSONObject().apply {
                    put("id", message.id)
                    put("thread_id", message.threadId)
                    put("member_id", me.memberId)   // member row id
                    put("member_name", myDisplayName ?: message.memberName)
                    put("text", message.text)
                    message.photoUrl?.let { put("photo_url", it) }   // present ⇒ photo/gif
                },
                prefer = "return=representation",
            ),
        )
        refresh()
    }

    // Builds the new reaction map from the loaded snapshot and sends the whole map. Example:
    // current {"x": ["m1"]} with actor m1 gives {"x": []}, since the key is kept with an empty
    // list; actor m2 gives {"x": ["m1","m2"]}. A message that is not loaded starts from an empty
    // map, so only this emoji is sent.
    override suspend fun toggleReaction(messageId: String, threadId: String, emoji: String, memberId: String) {
        val me = ensureIdentity()
        val session = requireSession()
        val actorId = resolveMemberId(memberId, me)
        // Read the current reaction map, toggle the member in this emoji's list.
        val current = _messages.value.firstOrNull { it.id == messageId }?.reactions ?: emptyMap()
        val ids = current[emoji].orEmpty()
        val updatedList = if (actorId in ids) ids - actorId else ids + actorId
        val updatedMap = JSONObject().apply {
            (current + (emoji to updatedList)).forEach { (e, people) -> put(e, JSONArray(people)) }
        }
        call(
            restRequest(
                "PATCH", "/chat_messages?id=eq.$messageId", session.accessToken,
                JSONObject().apply { put("reactions", updatedMap) },
                prefer = "return=representation",
            ),
        )
        refresh()
    }

    // Without a session or member row the call just returns; ensureIdentity's errors are swallowed
    // here.
    override suspend fun markThreadRead(threadId: String, memberId: String) {
        // Read state lives only in the loaded chat snapshot; nothing is written back.
        val me = runCatching { ensureIdentity() }.getOrNull() ?: return
        // readBy holds member row ids, so an auth user id is mapped first.
        val actorId = resolveMemberId(memberId, me)
        _messages.value = _messages.value.map { msg ->
            if (msg.threadId == threadId && msg.memberId != actorId && actorId !in msg.readBy) {
                msg.copy(readBy = msg.readBy + actorId)
            } else {
                msg
            }
        }
    }

    // Recomputes the whole muted set from the loaded member and sends it. Example: {e1} muting e2
    // gives {e1, e2}, and {e1} unmuting e1 gives an empty array. A member that is not loaded
    // starts from an empty set.
    override suspend fun setEventMuted(memberId: String, eventId: String, muted: Boolean) {
        val me = ensureIdentity()
        val session = requireSession()
        val rowId = resolveMemberId(memberId, me)
        val current = _members.value.firstOrNull { it.id == rowId }?.mutedEventIds.orEmpty()
        val next = if (muted) current + eventId else current - eventId
        call(
            restRequest(
                "PATCH", "/members?id=eq.$rowId", session.accessToken, JSONObject().apply {
                    put("muted_event_ids", JSONArray(next.toList()))
                },
                prefer = "return=representation",
            ),
        )
        refresh()
    }

    // Returns false on 409 and true on 2xx; nothing is refreshed because no flow holds invite
    // codes.
    override suspend fun createInviteCode(code: String): Boolean {
        val me = ensureIdentity()
        val session = requireSession()
        val (status, body) = callRaw(
            restRequest(
                "POST", "/invite_codes", session.accessToken, JSONObject().apply {
                    // group_id and created_by come from the caller's identity.
                    put("group_id", me.groupId)
                    put("code", code.trim())
                    put("created_by", me.authUserId)
                    put("max_uses", 1)                // single use
                },
                prefer = "return=representation",
            ),
        )
        if (status == 409) return false
        if (status !in 200..299) error(postgrestError(body, status))
        return true
    }

    // ---- realtime -----------------------------------------------------------

    private var realtimeSocket: WebSocket? = null
    // A non-null socket means one is opening or open. The socket and heartbeat are cleared by
    // onFailure, onClosed and stopRealtime.
    private var realtimeHeartbeat: Job? = null
    // Counts failures since the last successful open; onOpen and stopRealtime reset it.
    private var realtimeAttempts = 0

    internal fun startRealtime(session: PortalSession) {
        // After five consecutive failures no socket is attempted until clearLocal resets the
        // counter.
        if (realtimeSocket != null || realtimeAttempts >= 5) return
        // Maps the http(s) scheme to ws(s); the anon key goes both in the query and in a header.
        val wsUrl = supabaseUrl
            .replace("https://", "wss://")
            .replace("http://", "ws://") + "/realtime/v1/websocket?apikey=$anonKey&vsn=1.0.0"
        val request = Request.Builder()
            .url(wsUrl)
            .header("apikey", anonKey)
            .header("Authorization", "Bearer ${session.accessToken}")
            .build()

        // OkHttp runs these callbacks on its own threads, so the work they start is launched into
        // scope.
        realtimeSocket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A successful open restarts the backoff count.
                realtimeAttempts = 0
                // Join the tod realtime topic filtered to the five tables this screen reads.
                val tables = listOf("chat_messages", "claims", "rsvps", "events", "bring_items")
                // One subscription entry per table, each covering every change type in the public
                // schema.
                val changes = JSONArray()
                for (table in tables) {
                    changes.put(JSONObject().apply {
                        put("event", "*")
                        put("schema", "public")
                        put("table", table)
                    })
                }
                // The join uses ref "1", which is why the heartbeat refs start at 2.
                val join = JSONObject().apply {
                    put("topic", "realtime:tod")
                    put("event", "phx_join")
                    put("payload", JSONObject().apply {
                        put("access_token", session.accessToken)
                        put("config", JSONObject().apply {
                            put("broadcast", JSONObject().apply {
                                put("ack", false)
                                put("self", false)
                            })
                            put("presence", JSONObject().apply { put("key", "") })
                            put("postgres_changes", changes)
                        })
                    })
                    put("ref", "1")
                }
                // The heartbeat starts only after the join frame has been queued.
                webSocket.send(join.toString())
                // Periodic Phoenix heartbeat keeps the channel alive.
                realtimeHeartbeat = scope.launch { sendHeartbeats(webSocket) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON objects are ignored.
                val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (frame.optString("event")) {
                    "postgres_changes" -> scope.launch { refreshAfterDelay(this@SupabaseTodRepository) }
                    "phx_reply" -> frame.optJSONObject("payload")?.let { payload ->
                        if (payload.optString("status") == "error") {
                            // On a join error the socket is closed with normal closure code 1000.
                            // onClosed then clears it, and no retry is scheduled here; the next
                            // refresh tries to connect again.
                            log("TODD realtime join failed: $text")
                            webSocket.close(1000, null)
                        }
                    }
                }
            }

            // Clears the socket so startRealtime can run again, then backs off linearly. The first
            // failure waits 2 s and the second 4 s; the fifth sets attempts to 5, so the refresh
            // still runs but no socket opens.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                log("TODD realtime failed: ${t.message}")
                realtimeSocket = null
                realtimeHeartbeat?.cancel()
                realtimeAttempts++
                scope.launch {
                    // Back off before reconnecting; refresh reopens the socket.
                    delay(realtimeAttempts * 2_000L)
                    // Refresh errors are swallowed so the launched job ends quietly.
                    runCatching { refresh() }
                }
            }

            // A close clears state but does not count as a failure or schedule a reconnect.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                realtimeSocket = null
                realtimeHeartbeat?.cancel()
            }
        })
    }

    // close is wrapped in runCatching so teardown continues whatever the socket's state.
    private fun stopRealtime() {
        runCatching { realtimeSocket?.close(1000, null) }
        realtimeSocket = null
        realtimeHeartbeat?.cancel()
        realtimeHeartbeat = null
        realtimeAttempts = 0
    }

    // ---- mapping ------------------------------------------------------------

    private fun parseMember(row: JSONObject): Member {
        // A missing muted_event_ids array yields an empty set.
        val muted = row.optJSONArray("muted_event_ids")
        val mutedIds = muted?.let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() }
            ?: emptySet()
        // getString throws on a missing id or group_id, which aborts the whole refresh. A missing
        // role defaults to MEMBER, and so does an unrecognised one.
        return Member(
            id = row.getString("id"),
            groupId = row.getString("group_id"),
            name = row.optString("display_name"),
            email = row.optStringOrNull("email"),
            phone = row.optStringOrNull("phone"),
            photoUrl = row.optStringOrNull("photo_url"),
            role = runCatching { Role.valueOf(row.optString("role", "member").uppercase()) }
                .getOrDefault(Role.MEMBER),
            mutedEventIds = mutedIds,
            quietHoursStart = row.optStringOrNull("quiet_hours_start"),
            quietHoursEnd = row.optStringOrNull("quiet_hours_end"),
        )
    }

    // getString throws on a missing id, group_id, starts_at or created_by, and parse throws on a
    // malformed timestamp; either aborts the whole refresh.
    private fun parseEvent(row: JSONObject) = Event(
        id = row.getString("id"),
        groupId = row.getString("group_id"),
        name = row.optString("name"),
        startsAt = OffsetDateTime.parse(row.getString("starts_at")).toLocalDateTime(),
        location = row.optString("location"),
        notes = row.optString("notes"),
        coverUrl = row.optStringOrNull("cover_url"),
        recurrence = row.optStringOrNull("recurrence"),
        createdByMemberId = row.getString("created_by"),
    )

    // An unknown or missing status reads as CANT; missing counts default to 1 adult and 0 kids.
    private fun parseRsvp(row: JSONObject) = Rsvp(
        eventId = row.getString("event_id"),
        memberId = row.getString("member_id"),
        status = when (row.optString("status")) {
            "going" -> RsvpStatus.GOING
            "maybe" -> RsvpStatus.MAYBE
            else -> RsvpStatus.CANT
        },
        adults = row.optInt("adults", 1),
        kids = row.optInt("kids", 0),
    )

    // An unknown category falls back to SUPPLIES. servings is null when it is absent or JSON null,
    // and approved defaults to true.
    private fun parseBringItem(row: JSONObject) = BringItem(
        id = row.getString("id"),
        eventId = row.getString("event_id"),
        category = runCatching { BringCategory.valueOf(row.optString("category").uppercase()) }
            .getOrDefault(BringCategory.SUPPLIES),
        name = row.optString("name"),
        quantityNeeded = row.optString("quantity_needed"),
        servings = if (row.isNull("servings")) null else row.optInt("servings"),
        addedByMemberId = row.getString("added_by"),
        approved = row.optBoolean("approved", true),
    )

    // claimed_at is required; a missing or malformed value throws during refresh.
    private fun parseClaim(row: JSONObject) = Claim(
        itemId = row.getString("item_id"),
        memberId = row.getString("member_id"),
        memberName = row.optString("member_name"),
        amount = row.optString("amount"),
        claimedAt = OffsetDateTime.parse(row.getString("claimed_at")).toLocalDateTime(),
    )

    // Each reaction key becomes an emoji mapped to its member id list; a non-array value yields an
    // empty list.
    private fun parseMessage(row: JSONObject): ChatMessage {
        val reactionsJson = row.optJSONObject("reactions")
        val reactions = mutableMapOf<String, List<String>>()
        reactionsJson?.keys()?.forEach { emoji ->
            val arr = reactionsJson.optJSONArray(emoji)
            reactions[emoji] = arr?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        }
        val photoUrl = row.optStringOrNull("photo_url")
        return ChatMessage(
            id = row.getString("id"),
            threadId = row.getString("thread_id"),
            memberId = row.getString("member_id"),
            memberName = row.optString("member_name"),
            text = row.optString("text"),
            photoUrl = photoUrl,
            mediaType = photoUrl?.let { if (it.endsWith(".gif", true)) "gif" else "photo" },
            sentAt = OffsetDateTime.parse(row.getString("sent_at")).toLocalDateTime(),
            reactions = reactions,
            readBy = emptyList(),
        )
    }

}

/**
 * Attaches the device's default zone offset and prints ISO-8601, the form sent for starts_at.
 */
private fun LocalDateTime.toOffsetString(): String =
    atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()

/**
 * The text under [key], or null when it is absent, JSON null or empty. Android's org.json reads a
 * JSON null as the text "null", which PostgREST sends for every unset column.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }
