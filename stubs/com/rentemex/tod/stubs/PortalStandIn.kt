// Stand-in for the Portal: a small working replacement used for runs and tests, not the real service.
package com.rentemex.tod.stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * The Portal as the app calls it, served on 127.0.0.1 by MockWebServer:
 * auth at `/auth/v1` ([StandInAuth]), tables and RPCs at `/rest/v1` ([StandInRest]) and the
 * Phoenix realtime socket at `/realtime/v1/websocket`, which tells every joined socket about each
 * successful write. Everything lives in memory, starting from [seedJson] (see stubs/portal-seed.json).
 */
class PortalStandIn(seedJson: String) {
    private val seed = JSONObject(seedJson)
    val anonKey: String = seed.getString("anon_key")

    private val auth = StandInAuth(seed)
    private val rest = StandInRest(seed, auth)
    private val server = MockWebServer()
    private val joined: MutableSet<WebSocket> = ConcurrentHashMap.newKeySet()

    // One request at a time: the tables, users and tokens are plain collections.
    private val lock = Any()

    /** Binds 127.0.0.1 ([port] 0 = any free port) and returns the base url. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drop them so long runs stay small.
                while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return synchronized(lock) { route(request) }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    /** The last one-time code sent to [contact] (the stand-in's mail and SMS catcher). */
    fun lastCode(contact: String): String? = synchronized(lock) { auth.lastCode(contact) }

    fun shutdown() {
        joined.forEach { runCatching { it.close(1001, "shutting down") } }
        joined.clear()
        server.shutdown()
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return jsonResponse(400, message("Bad request"))
        val path = url.encodedPath
        val apikey = request.getHeader("apikey") ?: url.queryParameter("apikey")
        if (apikey != anonKey) return jsonResponse(401, message("Invalid API key"))
        return when {
            path == "/realtime/v1/websocket" -> MockResponse().withWebSocketUpgrade(RealtimeListener())
            path.startsWith("/auth/v1/") -> auth.handle(request, path.removePrefix("/auth/v1/"))
            path.startsWith("/rest/v1/") -> rest.handle(request, path.removePrefix("/rest/v1/")) { change ->
                broadcast(change.first, change.second)
            }
            else -> jsonResponse(404, message("Nothing here: $path"))
        }
    }

    /** Pushes a `postgres_changes` frame for [table] to every joined socket. */
    private fun broadcast(table: String, type: String) {
        val frame = JSONObject()
            .put("topic", "realtime:tod")
            .put("event", "postgres_changes")
            .put("payload", JSONObject().put("data", JSONObject().put("table", table).put("type", type)))
            .put("ref", JSONObject.NULL)
            .toString()
        joined.forEach { it.send(frame) }
    }

    /** One per socket: answers `phx_join` on `realtime:tod` and `heartbeat` on `phoenix`. */
    private inner class RealtimeListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            val topic = frame.optString("topic")
            val ok = when (frame.optString("event")) {
                "phx_join" -> {
                    val token = frame.optJSONObject("payload")?.stringOrNull("access_token").orEmpty()
                    val valid = topic == "realtime:tod" && synchronized(lock) { auth.userFor(token) != null }
                    if (valid) joined += webSocket
                    valid
                }
                "phx_leave" -> {
                    joined -= webSocket
                    true
                }
                "heartbeat" -> topic == "phoenix"
                else -> return
            }
            val payload = if (ok) {
                JSONObject().put("status", "ok").put("response", JSONObject())
            } else {
                JSONObject().put("status", "error")
                    .put("response", JSONObject().put("reason", "join refused: sign in again"))
            }
            webSocket.send(
                JSONObject().put("topic", topic).put("event", "phx_reply")
                    .put("payload", payload).put("ref", frame.opt("ref") ?: JSONObject.NULL)
                    .toString(),
            )
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            joined -= webSocket
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            joined -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            joined -= webSocket
        }
    }
}

internal fun message(text: String): JSONObject = JSONObject().put("message", text)

internal fun jsonResponse(code: Int, body: Any): MockResponse = MockResponse()
    .setResponseCode(code)
    .setHeader("Content-Type", "application/json")
    .setBody(body.toString())

internal fun noContent(): MockResponse = MockResponse().setResponseCode(204)

/** The string under [key], or null when it is absent or JSON null (org.json alone would say "null"). */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * Runs the stand-in until killed: args [port (default 54321)] [seed path (default
 * stubs/portal-seed.json)]. Prints the url, the anon key and every one-time code it sends.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 54321
    val seedPath = args.getOrNull(1) ?: "stubs/portal-seed.json"
    Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
    val standIn = PortalStandIn(File(seedPath).readText())
    val url = standIn.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.shutdown() })
    println("[portal] stand-in for the Portal listening at $url")
    println("[portal] anon key: ${standIn.anonKey}")
    println("[portal] run the app with -Dportal.url=$url -Dportal.anon_key=${standIn.anonKey}")
    CountDownLatch(1).await()
}
