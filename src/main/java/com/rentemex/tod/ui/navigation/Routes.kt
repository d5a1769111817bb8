/*
 * Holds navigation route strings; patterns containing {eventId} are matched by the graph, and the
 * helper functions build concrete routes and chat thread ids from an event id.
 */
package com.rentemex.tod.ui.navigation

/**
 * Centralized route constants for the Compose Navigation graph.
 */
object Routes {
    const val SIGN_IN = "sign_in"
    const val CALENDAR = "calendar"
    const val EVENTS = "events"
    const val GROUP_CHAT = "chat/group"
    const val MEMBERS = "members"
    const val EVENT_CHAT = "chat/event/{eventId}"
    const val NOTIFICATIONS = "notifications"
    const val EVENT_DETAIL = "event_detail/{eventId}"
    const val GROUP_THREAD_ID = "group:pending"

    /**
     * Fills EVENT_DETAIL's placeholder, so eventDetail("42") gives "event_detail/42".
     */
    fun eventDetail(eventId: String): String = "event_detail/$eventId"
    fun eventChat(eventId: String): String = "chat/event/$eventId"
    fun eventThreadId(eventId: String): String = "event:$eventId"
}
