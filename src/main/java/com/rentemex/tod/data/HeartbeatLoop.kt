package com.rentemex.tod.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.WebSocket
import org.json.JSONObject

/** Interval (ms) between Phoenix heartbeats. */
private const val HEARTBEAT_INTERVAL_MS = 30_000L

/**
 * Sends a Phoenix heartbeat every [HEARTBEAT_INTERVAL_MS], with refs counting
 * up from 2, until the socket stops accepting messages.
 */
internal suspend fun CoroutineScope.sendHeartbeats(socket: WebSocket) {
    var ref = 2
    while (true) {
        // Waiting first means the first heartbeat goes out 30 s after start, not at once.
        delay(HEARTBEAT_INTERVAL_MS)
        val heartbeat = JSONObject().apply {
            put("topic", "phoenix")
            put("event", "heartbeat")
            put("payload", JSONObject())
            put("ref", (ref++).toString())
        }
        // OkHttp's send returns false once the socket is closing, closed or its queue is full,
        // which ends the loop.
        if (!socket.send(heartbeat.toString())) return
    }
}
