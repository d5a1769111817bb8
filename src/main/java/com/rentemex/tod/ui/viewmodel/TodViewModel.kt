package com.rentemex.tod.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentemex.tod.data.AuthUiState
import com.rentemex.tod.data.BringCategory
import com.rentemex.tod.data.BringItem
import com.rentemex.tod.data.ChatMessage
import com.rentemex.tod.data.Claim
import com.rentemex.tod.data.DeliveryDecision
import com.rentemex.tod.data.Event
import com.rentemex.tod.data.InMemoryTodRepository
import com.rentemex.tod.data.Member
import com.rentemex.tod.data.NotificationCenter
import com.rentemex.tod.data.NotificationPreferences
import com.rentemex.tod.data.PortalAuth
import com.rentemex.tod.data.PortalSession
import com.rentemex.tod.data.PortalSettings
import com.rentemex.tod.data.Role
import com.rentemex.tod.data.Rsvp
import com.rentemex.tod.data.RsvpStatus
import com.rentemex.tod.data.SessionStore
import com.rentemex.tod.data.SignOutScope
import com.rentemex.tod.data.SupabasePortalAuth
import com.rentemex.tod.data.SupabaseTodRepository
import com.rentemex.tod.data.TodNotification
import com.rentemex.tod.data.TodRepository
import com.rentemex.tod.data.chatNotification
import com.rentemex.tod.data.claimNotification
import com.rentemex.tod.data.eventCreatedNotification
import com.rentemex.tod.data.eventEditedNotification
import com.rentemex.tod.data.guestAddedNotification
import com.rentemex.tod.data.guestRemovedNotification
import com.rentemex.tod.data.isValidInviteCodeFormat
import com.rentemex.tod.data.itemAddedNotification
import com.rentemex.tod.data.itemApprovedNotification
import com.rentemex.tod.data.itemRemovedNotification
import com.rentemex.tod.data.quietHoursFromPair
import com.rentemex.tod.data.rsvpNotification
import com.rentemex.tod.data.totalHeadcount
import com.rentemex.tod.data.unclaimNotification
import com.rentemex.tod.work.NotificationPreferencesStore
import com.rentemex.tod.work.TodNotificationHelper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Id of the member a demo sign-in plays. */
const val DEMO_MEMBER_ID = "demo-me"

/**
 * The app's one ViewModel. With a Portal configured ([PortalSettings]) it runs on
 * [SupabaseTodRepository] and [SupabasePortalAuth]; without one, authState is NotConfigured and the
 * demo sign-in runs the app on [InMemoryTodRepository].
 */
class TodViewModel(
    private val appContext: Context,
    private val portalUrl: String = PortalSettings.url,
    private val anonKey: String = PortalSettings.anonKey,
    private val sessionStore: SessionStore = SessionStore(appContext),
    private val auth: PortalAuth = SupabasePortalAuth(portalUrl, anonKey, sessionStore),
    private val preferencesStore: NotificationPreferencesStore = NotificationPreferencesStore(appContext),
    val notificationCenter: NotificationCenter = NotificationCenter(),
    private val repository: TodRepository =
        if (auth.isConfigured()) {
            SupabaseTodRepository(portalUrl, anonKey, { loadSession(sessionStore) }, log = { Log.w("TODD", it) })
        } else {
            InMemoryTodRepository()
        },
) : ViewModel() {

    internal val _repoError = MutableStateFlow<String?>(null)
    val repoError: StateFlow<String?> = _repoError.asStateFlow()

    private val _authState = MutableStateFlow(if (auth.isConfigured()) AuthUiState.Idle else AuthUiState.NotConfigured)
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()

    /** A line for the sign-in screen that is not an error, such as "reset email sent". */
    private val _authNotice = MutableStateFlow<String?>(null)
    val authNotice: StateFlow<String?> = _authNotice.asStateFlow()

    val events: StateFlow<List<Event>> = repository.events.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val members: StateFlow<List<Member>> = repository.members.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val allClaims = repository.allClaims.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val allMessages = repository.allMessages.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val session: PortalSession? get() = (_authState.value as? AuthUiState.SignedIn)?.session

    /** The signed-in member's row id (the Portal's member row once known, else the auth user id). */
    val myId: String
        get() = (repository as? SupabaseTodRepository)?.myMemberId ?: session?.userId.orEmpty()

    private val myMember: Member? get() = members.value.firstOrNull { it.id == myId }

    val myName: StateFlow<String?> = combine(members, _authState) { list, state ->
        list.firstOrNull { it.id == myId }?.name ?: (state as? AuthUiState.SignedIn)?.session?.displayName
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Admins add and remove guests. */
    val canManageGuests: Boolean get() = myMember?.role == Role.ADMIN

    val quietHours: StateFlow<Pair<String, String>?> = members.map { list ->
        val me = list.firstOrNull { it.id == myId }
        val start = me?.quietHoursStart
        val end = me?.quietHoursEnd
        if (start != null && end != null) start to end else null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val rundown: StateFlow<List<RundownItem>> = combine(events, allClaims, allMessages) { e, c, m -> rundown(e, c, m) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val rundownSeen = MutableStateFlow(0)
    val hasMissedRundown: StateFlow<Boolean> = combine(rundown, rundownSeen) { items, seen -> hasMissedRundown(items, seen) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _guestInvites = MutableStateFlow<List<GuestInvite>>(emptyList())
    val guestInvites: StateFlow<List<GuestInvite>> = _guestInvites.asStateFlow()

    private var pendingContact = ""
    private var pendingName = ""
    private var pendingInvite: String? = null

    /** Ids of items and members this device removed, so their notifications name this member. */
    private val myRemovals = mutableSetOf<String>()

    init {
        viewModelScope.launch {
            notificationCenter.updatePreferences(preferencesStore.preferences.first())
        }
        if (auth.isConfigured()) {
            viewModelScope.launch {
                val restored = runCatching { auth.restoreSession() }.getOrNull()
                if (restored != null) signedIn(restored)
            }
        }
        watchChanges()
    }

    // ---- sign-in ------------------------------------------------------------

    fun demoSignIn() {
        val me = Member(id = DEMO_MEMBER_ID, groupId = PENDING_GROUP_ID.removePrefix("group:"), name = "You (demo)", role = Role.ADMIN)
        viewModelScope.launch {
            repository.upsertMember(me)
            baseline = null
            _authState.value = AuthUiState.SignedIn(
                PortalSession(DEMO_MEMBER_ID, null, null, me.name, "", "", Long.MAX_VALUE),
            )
            baseline = snapshot()
        }
    }

    fun requestCode(contact: String, displayName: String, inviteCode: String? = null) {
        val invite = inviteCode?.trim()?.ifEmpty { null }
        if (invite != null && !isValidInviteCodeFormat(invite)) {
            _authState.value = AuthUiState.Error("That invite code doesn't look right — letters, digits and dashes, 4 or more.")
            return
        }
        pendingContact = contact.trim()
        pendingName = displayName.trim()
        pendingInvite = invite
        _authNotice.value = null
        _authState.value = AuthUiState.SendingCode
        viewModelScope.launch {
            auth.requestOtp(pendingContact, pendingName).fold(
                onSuccess = { _authState.value = AuthUiState.CodeSent },
                onFailure = { _authState.value = AuthUiState.Error(it.message ?: "Couldn't send the code.") },
            )
        }
    }

    fun verifyCode(code: String) {
        _authState.value = AuthUiState.Verifying
        viewModelScope.launch {
            auth.verifyOtp(pendingContact, code.trim()).fold(
                onSuccess = { session ->
                    val invite = pendingInvite
                    val claimed = if (invite == null) Result.success(Unit)
                    else auth.claimInvite(session, invite, pendingName.ifBlank { session.displayName })
                    claimed.fold(
                        onSuccess = { signedIn(session) },
                        onFailure = { _authState.value = AuthUiState.Error(it.message ?: "Couldn't use that invite code.") },
                    )
                },
                onFailure = { _authState.value = AuthUiState.CodeError(it.message ?: "That code didn't work.") },
            )
        }
    }

    fun signInWithPassword(contact: String, password: String) {
        _authNotice.value = null
        _authState.value = AuthUiState.Verifying
        viewModelScope.launch {
            auth.signInWithPassword(contact.trim(), password).fold(
                onSuccess = { signedIn(it) },
                onFailure = { _authState.value = AuthUiState.Error(it.message ?: "Couldn't sign in.") },
            )
        }
    }

    fun requestPasswordReset(email: String) {
        viewModelScope.launch {
            auth.requestPasswordReset(email.trim()).fold(
                onSuccess = { _authNotice.value = "Check your email for a link to reset your password." },
                onFailure = { _authState.value = AuthUiState.Error(it.message ?: "Couldn't send the reset email.") },
            )
        }
    }

    /** Loads the group's data; changes that arrive after this first load become notifications. */
    private suspend fun signedIn(session: PortalSession) {
        baseline = null
        _authState.value = AuthUiState.SignedIn(session)
        runCatching { repository.refresh() }.onFailure { _repoError.value = it.message }
        baseline = snapshot()
    }

    fun signOut(scope: SignOutScope) {
        val current = session
        _authState.value = AuthUiState.SigningOut
        viewModelScope.launch {
            if (auth.isConfigured() && current != null) {
                val result = if (scope == SignOutScope.EVERYWHERE) auth.signOutEverywhere(current) else auth.signOut(current)
                result.onFailure { _repoError.value = it.message }
            }
            baseline = null
            runCatching { repository.clearLocal() }
            notificationCenter.clearOnSignOut()
            _guestInvites.value = emptyList()
            _authState.value = if (auth.isConfigured()) AuthUiState.Idle else AuthUiState.NotConfigured
        }
    }

    fun clearRepoError() {
        _repoError.value = null
    }

    /** The app came to the foreground: refresh, deliver the rundown of what was held, note the visit. */
    fun onAppForeground() {
        if (_authState.value !is AuthUiState.SignedIn) return
        if (auth.isConfigured()) launchRepo { repository.refresh() }
        notificationCenter.buildAndDeliverDigest()?.let { TodNotificationHelper.postDigest(appContext, it.title, it.body) }
        notificationCenter.setLastOpened()
    }

    // ---- events, RSVPs, bring-list --------------------------------------------

    fun isOrganizer(event: Event): Boolean =
        event.isOrganizedBy(myId) || session?.userId?.let { event.isOrganizedBy(it) } == true

    fun createEvent(
        name: String,
        startsAt: LocalDateTime,
        location: String,
        notes: String,
        coverUrl: String? = null,
        recurrenceRule: String? = null,
    ): Event {
        val event = Event(
            id = UUID.randomUUID().toString(),
            groupId = myMember?.groupId.orEmpty(),
            name = name,
            startsAt = startsAt,
            location = location,
            notes = notes,
            coverUrl = coverUrl,
            recurrence = recurrenceRule,
            createdByMemberId = myId,
        )
        launchRepo { repository.createEvent(event) }
        return event
    }

    fun markCaughtUp() {
        rundownSeen.value = rundown.value.size
    }

    fun rsvpsFor(eventId: String): Flow<List<Rsvp>> = repository.rsvpsFor(eventId)
    fun itemsFor(eventId: String): Flow<List<BringItem>> = repository.itemsFor(eventId)
    fun claimsFor(eventId: String): Flow<List<Claim>> = repository.claimsFor(eventId)
    fun messagesFor(threadId: String): Flow<List<ChatMessage>> = repository.messagesFor(threadId)

    fun setRsvp(eventId: String, status: RsvpStatus, adults: Int, kids: Int) {
        launchRepo { repository.setRsvp(Rsvp(eventId, myId, status, adults, kids)) }
    }

    /** An item added by anyone but the event's organizer waits for the organizer's approval. */
    fun addBringItem(eventId: String, category: BringCategory, name: String, quantity: String, servings: Int?) {
        val organizer = events.value.firstOrNull { it.id == eventId }?.let { isOrganizer(it) } == true
        val item = BringItem(
            id = UUID.randomUUID().toString(),
            eventId = eventId,
            category = category,
            name = name,
            quantityNeeded = quantity,
            servings = servings,
            addedByMemberId = myId,
            approved = organizer,
        )
        launchRepo { repository.addBringItem(item) }
    }

    fun approveBringItem(itemId: String) {
        launchRepo { repository.approveBringItem(itemId) }
    }

    fun removeBringItem(itemId: String) {
        myRemovals += itemId
        launchRepo { repository.removeBringItem(itemId) }
    }

    fun claimItem(itemId: String, amount: String, onResult: (ClaimResult) -> Unit = {}) {
        val claim = Claim(itemId, myId, myName.value.orEmpty(), amount, LocalDateTime.now())
        launchRepo {
            onResult(if (repository.claimItem(claim)) ClaimResult.Claimed else ClaimResult.AlreadyClaimed)
        }
    }

    fun unclaimItem(itemId: String) {
        launchRepo { repository.unclaimItem(itemId, myId) }
    }

    /** Mutes the event for the notification gate at once, and on the member's row. */
    fun setEventMuted(eventId: String, muted: Boolean) {
        val prefs = notificationCenter.preferences.value
        updateNotificationPreferences(
            prefs.copy(mutedEventIds = if (muted) prefs.mutedEventIds + eventId else prefs.mutedEventIds - eventId),
        )
        launchRepo { repository.setEventMuted(myId, eventId, muted) }
    }

    // ---- chat -----------------------------------------------------------------

    /** The group chat's thread: `group:<my group id>` once the group is known. */
    fun threadIdFor(chatId: String): String =
        if (chatId == PENDING_GROUP_ID) myMember?.groupId?.let { "group:$it" } ?: chatId else chatId

    fun sendMessage(threadId: String, text: String, photoUrl: String? = null, mediaType: String? = null) {
        val message = ChatMessage(
            id = UUID.randomUUID().toString(),
            threadId = threadId,
            memberId = myId,
            memberName = myName.value.orEmpty(),
            text = text,
            photoUrl = photoUrl,
            mediaType = mediaType,
            sentAt = LocalDateTime.now(),
        )
        launchRepo { repository.sendMessage(message) }
    }

    fun toggleReaction(messageId: String, threadId: String, emoji: String) {
        launchRepo { repository.toggleReaction(messageId, threadId, emoji, myId) }
    }

    fun markThreadRead(threadId: String) {
        launchRepo { repository.markThreadRead(threadId, myId) }
    }

    // ---- members ----------------------------------------------------------------

    fun createGuestInvite(name: String, contact: String): GuestInvite {
        val code = "TODD-" + (1..4).map { INVITE_CHARS.random() }.joinToString("")
        val invite = GuestInvite(code, name, contact)
        launchRepo {
            if (!repository.createInviteCode(code)) error("That invite code is already taken — try again.")
            _guestInvites.update { it + invite }
        }
        return invite
    }

    /** Only admins remove members. */
    fun removeMember(memberId: String) {
        if (!canManageGuests) return
        myRemovals += memberId
        launchRepo { repository.removeMember(memberId) }
    }

    fun updateMyPhotoUrl(photoUrl: String) {
        launchRepo { repository.setMemberPhotoUrl(myId, photoUrl) }
    }

    fun setQuietHours(start: String, end: String) {
        if (!isValidQuietHours(start, end)) {
            _repoError.value = "Use HH:mm times, e.g. 22:00 and 07:00."
            return
        }
        storeQuietHours(start.trim() to end.trim())
    }

    fun clearQuietHours() = storeQuietHours(null)

    /** The member's window is kept on their row and also gates notifications on this device. */
    private fun storeQuietHours(pair: Pair<String, String>?) {
        val prefs = notificationCenter.preferences.value
        updateNotificationPreferences(prefs.copy(quietHours = quietHoursFromPair(pair, prefs.quietHours.allowOrganizerUrgent)))
        launchRepo { repository.setQuietHours(myId, pair?.first, pair?.second) }
    }

    fun updateNotificationPreferences(prefs: NotificationPreferences) {
        notificationCenter.updatePreferences(prefs)
        // DataStore runs an edit in the caller's context: IO keeps the write off the main thread.
        viewModelScope.launch(Dispatchers.IO) { preferencesStore.save(prefs) }
    }

    // ---- notifications from other members' changes --------------------------------

    private data class Snapshot(
        val events: List<Event>,
        val members: List<Member>,
        val messages: List<ChatMessage>,
        val claims: List<Claim>,
        val rsvps: List<Rsvp>,
        val items: List<BringItem>,
    )

    /** What the first load after sign-in brought; null while signed out or loading. */
    private var baseline: Snapshot? = null

    /** The repository's data as it is now. */
    private suspend fun snapshot(): Snapshot {
        val list = repository.events.first()
        return Snapshot(
            list,
            repository.members.first(),
            repository.allMessages.first(),
            repository.allClaims.first(),
            list.flatMap { repository.rsvpsFor(it.id).first() },
            list.flatMap { repository.itemsFor(it.id).first() },
        )
    }

    /** Every change of the repository's data is compared with the last snapshot taken. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun watchChanges() {
        fun <T> perEvent(read: (String) -> Flow<List<T>>): Flow<List<T>> = repository.events.flatMapLatest { list ->
            if (list.isEmpty()) flowOf(emptyList()) else combine(list.map { read(it.id) }) { parts -> parts.flatMap { it } }
        }
        viewModelScope.launch {
            merge(
                repository.events, repository.members, repository.allMessages, repository.allClaims,
                perEvent(repository::rsvpsFor), perEvent(repository::itemsFor),
            ).collect {
                val before = baseline ?: return@collect
                val now = snapshot()
                baseline = now
                changeNotifications(before, now).forEach { deliver(it) }
            }
        }
    }

    private fun deliver(notification: TodNotification) {
        if (notificationCenter.receive(notification, myId) == DeliveryDecision.DELIVER) {
            TodNotificationHelper.post(appContext, notification)
        }
    }

    private fun changeNotifications(old: Snapshot, new: Snapshot): List<TodNotification> = buildList {
        val eventsById = (old.events + new.events).associateBy { it.id }
        val people = old.members + new.members
        fun nameOf(id: String) = people.lastOrNull { it.id == id }?.name ?: "Someone"
        val adminId = people.lastOrNull { it.role == Role.ADMIN }?.id.orEmpty()

        new.events.forEach { e ->
            val before = old.events.firstOrNull { it.id == e.id }
            val creator = e.createdByMemberId
            if (before == null) {
                add(eventCreatedNotification(nameOf(creator), creator, e.id, e.name, e.startsAt.format(WHEN_FMT), e.isOrganizedBy(creator)))
            } else if (before != e) {
                add(eventEditedNotification(nameOf(creator), creator, e.id, e.name, whatChanged(before, e), e.isOrganizedBy(creator)))
            }
        }
        new.messages.filter { m -> old.messages.none { it.id == m.id } }.forEach { m ->
            val event = m.threadEventId()?.let { eventsById[it] }
            val preview = m.text.ifBlank { if (m.photoUrl != null) "sent a photo" else "" }
            add(chatNotification(m.memberName, m.memberId, event?.id, event?.name, m.threadId, preview, event?.isOrganizedBy(m.memberId) == true))
        }
        new.rsvps.forEach { r ->
            val before = old.rsvps.firstOrNull { it.eventId == r.eventId && it.memberId == r.memberId }
            val event = eventsById[r.eventId] ?: return@forEach
            if (before != r) {
                val headcount = new.rsvps.filter { it.eventId == r.eventId }.totalHeadcount()
                add(rsvpNotification(nameOf(r.memberId), r.memberId, event.id, event.name, r.status, headcount, event.isOrganizedBy(r.memberId)))
            }
        }
        new.items.forEach { item ->
            val before = old.items.firstOrNull { it.id == item.id }
            val event = eventsById[item.eventId] ?: return@forEach
            val adder = item.addedByMemberId
            if (before == null) {
                add(itemAddedNotification(nameOf(adder), adder, event.id, event.name, item.name, !item.approved, event.isOrganizedBy(adder)))
            } else if (!before.approved && item.approved) {
                add(itemApprovedNotification(event.id, event.name, item.name, actorIsOrganizer = true))
            }
        }
        old.items.filter { i -> new.items.none { it.id == i.id } }.forEach { item ->
            val event = eventsById[item.eventId] ?: return@forEach
            val actor = if (item.id in myRemovals) myId else event.createdByMemberId
            add(itemRemovedNotification(nameOf(actor), actor, event.id, event.name, item.name, event.isOrganizedBy(actor)))
        }
        new.claims.filter { c -> old.claims.none { it.itemId == c.itemId && it.memberId == c.memberId } }.forEach { c ->
            val item = new.items.firstOrNull { it.id == c.itemId } ?: return@forEach
            val event = eventsById[item.eventId] ?: return@forEach
            add(claimNotification(c.memberName, c.memberId, event.id, event.name, item.name, c.amount, event.isOrganizedBy(c.memberId)))
        }
        // A claim that went with its item or its member is told by that item's or member's notification.
        old.claims.filter { c -> new.claims.none { it.itemId == c.itemId && it.memberId == c.memberId } }.forEach { c ->
            val item = new.items.firstOrNull { it.id == c.itemId } ?: return@forEach
            val event = eventsById[item.eventId] ?: return@forEach
            if (new.members.none { it.id == c.memberId }) return@forEach
            add(unclaimNotification(c.memberName, c.memberId, event.id, event.name, item.name, event.isOrganizedBy(c.memberId)))
        }
        new.members.filter { m -> old.members.none { it.id == m.id } }.forEach { m ->
            add(guestAddedNotification(nameOf(adminId), adminId, m.groupId, m.name))
        }
        old.members.filter { m -> new.members.none { it.id == m.id } }.forEach { m ->
            val actor = if (m.id in myRemovals) myId else adminId
            add(guestRemovedNotification(nameOf(actor), actor, m.groupId, m.name))
        }
    }

    private fun whatChanged(before: Event, after: Event): String = listOfNotNull(
        "the name".takeIf { before.name != after.name },
        "the time".takeIf { before.startsAt != after.startsAt },
        "the place".takeIf { before.location != after.location },
        "the notes".takeIf { before.notes != after.notes },
        "the cover".takeIf { before.coverUrl != after.coverUrl },
        "the repeat".takeIf { before.recurrence != after.recurrence },
    ).joinToString(", ").ifEmpty { "the details" }

    private companion object {
        const val INVITE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val WHEN_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, MMM d • h:mm a")
    }
}
