// Stand-in for the Portal: a small working replacement used for runs and tests, not the real service.
package com.rentemex.tod.stubs

import java.time.OffsetDateTime
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stand-in's `rest/v1`: in-memory tables with PostgREST's query syntax as the app uses it
 * (`col=eq.v`, `col=is.null`, `order=col.asc|desc`, `limit=n`, `select=`), inserts with defaults,
 * unique keys (409) and `resolution=merge-duplicates` upserts, and the `remove_member` and
 * `claim_invite` RPCs. Not thread-safe: [PortalStandIn] calls it under its lock.
 */
internal class StandInRest(seed: JSONObject, private val auth: StandInAuth) {
    private class Table(val columns: Map<String, (() -> Any)?>, val key: List<String>) {
        val rows = mutableListOf<JSONObject>()
    }

    private val tables: Map<String, Table> = mapOf(
        "groups" to Table(cols("id" to ::newId, "name" to null), listOf("id")),
        "members" to Table(
            cols(
                "id" to ::newId, "group_id" to null, "user_id" to NULL, "display_name" to null,
                "email" to NULL, "phone" to NULL, "photo_url" to NULL, "role" to { "member" },
                "muted_event_ids" to { JSONArray() }, "quiet_hours_start" to NULL,
                "quiet_hours_end" to NULL, "removed_at" to NULL,
            ),
            listOf("id"),
        ),
        "events" to Table(
            cols(
                "id" to ::newId, "group_id" to null, "name" to null, "starts_at" to null,
                "location" to { "" }, "notes" to { "" }, "cover_url" to NULL, "recurrence" to NULL,
                "created_by" to null,
            ),
            listOf("id"),
        ),
        "rsvps" to Table(
            cols(
                "event_id" to null, "member_id" to null, "status" to null, "adults" to { 1 },
                "kids" to { 0 },
            ),
            listOf("event_id", "member_id"),
        ),
        "bring_items" to Table(
            cols(
                "id" to ::newId, "event_id" to null, "category" to null, "name" to null,
                "quantity_needed" to { "" }, "servings" to NULL, "added_by" to null,
                "approved" to { true },
            ),
            listOf("id"),
        ),
        // One claim per item: a second claim of the same item is a conflict.
        "claims" to Table(
            cols(
                "item_id" to null, "member_id" to null, "member_name" to { "" }, "amount" to { "" },
                "claimed_at" to ::now,
            ),
            listOf("item_id"),
        ),
        "chat_messages" to Table(
            cols(
                "id" to ::newId, "thread_id" to null, "member_id" to null, "member_name" to { "" },
                "text" to { "" }, "photo_url" to NULL, "reactions" to { JSONObject() },
                "sent_at" to ::now,
            ),
            listOf("id"),
        ),
        "invite_codes" to Table(
            cols(
                "code" to null, "group_id" to null, "created_by" to NULL, "max_uses" to { 1 },
                "uses" to { 0 },
            ),
            listOf("code"),
        ),
    )

    /** Columns the server always fills itself on insert, whatever the client sends. */
    private val serverSet = setOf("claimed_at", "sent_at", "uses")

    init {
        val seeded = seed.optJSONObject("tables") ?: JSONObject()
        for (name in seeded.keys()) {
            val rows = seeded.getJSONArray(name)
            for (i in 0 until rows.length()) {
                tables.getValue(name).rows +=
                    withDefaults(tables.getValue(name), rows.getJSONObject(i), keepServerSet = true)
            }
        }
    }

    /**
     * Serves one request under `/rest/v1/`; [changed] is told (table, INSERT|UPDATE|DELETE) after
     * each successful write.
     */
    fun handle(
        request: RecordedRequest,
        path: String,
        changed: (Pair<String, String>) -> Unit,
    ): MockResponse {
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val caller = auth.userFor(bearer)
            ?: return jsonResponse(401, message("Your sign-in is no longer valid — sign in again."))
        val url = request.requestUrl!!
        val body = request.body.readUtf8()
        if (path.startsWith("rpc/")) {
            val args = runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrNull()
                ?: return jsonResponse(400, message("The body isn't a JSON object."))
            val function = path.removePrefix("rpc/")
            val refused = when (function) {
                "remove_member" -> removeMember(args.optString("p_member_id"))
                "claim_invite" -> claimInvite(caller, args)
                else -> jsonResponse(404, message("No function $path"))
            }
            if (refused != null) return refused
            changed("members" to if (function == "claim_invite") "INSERT" else "UPDATE")
            return noContent()
        }
        val table = tables[path] ?: return jsonResponse(404, message("No table $path"))
        val matching = runCatching { filter(table, url) }
            .getOrElse { return jsonResponse(400, message(it.message ?: "Bad filter")) }
        val representation = request.getHeader("Prefer").orEmpty().contains("return=representation")
        return when (request.method) {
            "GET" -> jsonResponse(200, select(table, matching, url))
            "POST" -> {
                // Only a single JSON object is taken as the body, so a bulk insert sent as a JSON
                // array gets 400 here, while PostgREST inserts each element of the array.
                val row = runCatching { JSONObject(body) }.getOrNull()
                    ?: return jsonResponse(400, message("The body isn't a JSON object."))
                val merge = request.getHeader("Prefer").orEmpty().contains("resolution=merge-duplicates")
                insert(path, table, row, merge, representation, changed)
            }
            "PATCH" -> {
                val patch = runCatching { JSONObject(body) }.getOrNull()
                    ?: return jsonResponse(400, message("The body isn't a JSON object."))
                unknownColumn(table, patch)?.let { return jsonResponse(400, message(it)) }
                matching.forEach { row -> patch.keys().forEach { row.put(it, patch.get(it)) } }
                changed(path to "UPDATE")
                if (representation) jsonResponse(200, JSONArray(matching)) else noContent()
            }
            "DELETE" -> {
                table.rows.removeAll(matching)
                // Deleting an item drops its claims, as a cascading foreign key would.
                if (path == "bring_items") {
                    val ids = matching.map { it.getString("id") }.toSet()
                    tables.getValue("claims").rows.removeAll { it.getString("item_id") in ids }
                }
                changed(path to "DELETE")
                if (representation) jsonResponse(200, JSONArray(matching)) else noContent()
            }
            else -> jsonResponse(405, message("Method ${request.method} not allowed"))
        }
    }

    private fun insert(
        name: String,
        table: Table,
        row: JSONObject,
        merge: Boolean,
        representation: Boolean,
        changed: (Pair<String, String>) -> Unit,
    ): MockResponse {
        unknownColumn(table, row)?.let { return jsonResponse(400, message(it)) }
        val full = runCatching { withDefaults(table, row, keepServerSet = false) }
            .getOrElse { return jsonResponse(400, message(it.message.orEmpty())) }
        val existing = table.rows.firstOrNull { old -> table.key.all { old.opt(it) == full.opt(it) } }
        val stored = when {
            existing == null -> full.also { table.rows += it }
            merge -> existing.also { old -> row.keys().forEach { old.put(it, row.get(it)) } }
            else -> return jsonResponse(
                409,
                message("That already exists: $name with this ${table.key.joinToString(" and ")}."),
            )
        }
        changed(name to if (existing == null) "INSERT" else "UPDATE")
        return if (representation) jsonResponse(201, JSONArray().put(stored)) else MockResponse().setResponseCode(201)
    }

    /** Marks the member removed and drops their RSVPs and claims; null when done. */
    private fun removeMember(memberId: String): MockResponse? {
        val member = tables.getValue("members").rows.firstOrNull { it.optString("id") == memberId }
            ?: return jsonResponse(400, message("That member isn't in the group."))
        member.put("removed_at", now())
        tables.getValue("rsvps").rows.removeAll { it.optString("member_id") == memberId }
        tables.getValue("claims").rows.removeAll { it.optString("member_id") == memberId }
        return null
    }

    /**
     * Makes the caller a member of the code's group (member id = auth user id) and uses the code
     * once; null when done.
     */
    private fun claimInvite(caller: StandInAuth.User, args: JSONObject): MockResponse? {
        val invite = tables.getValue("invite_codes").rows.firstOrNull {
            it.optString("code") == args.optString("p_code").trim() &&
                it.optInt("uses") < it.optInt("max_uses", 1)
        } ?: return jsonResponse(400, message("That invite code isn't valid or has been used."))
        val members = tables.getValue("members")
        val current = members.rows.firstOrNull { it.optString("id") == caller.id }
        if (current != null && current.isNull("removed_at")) {
            return jsonResponse(409, message("You're already a member of a group."))
        }
        members.rows.remove(current)
        val name = args.stringOrNull("p_display_name")?.trim()?.ifEmpty { null }
            ?: caller.displayName ?: caller.email ?: caller.phone ?: "Guest"
        val row = JSONObject()
            .put("id", caller.id)
            .put("user_id", caller.id)
            .put("group_id", invite.getString("group_id"))
            .put("display_name", name)
            .put("email", caller.email ?: JSONObject.NULL)
            .put("phone", caller.phone ?: JSONObject.NULL)
            .put("role", "member")
        members.rows += withDefaults(members, row, keepServerSet = true)
        invite.put("uses", invite.optInt("uses") + 1)
        return null
    }

    // ---- query syntax -------------------------------------------------------

    /** Rows matching every `col=eq.v` / `col=is.null` parameter; throws on anything else. */
    private fun filter(table: Table, url: HttpUrl): List<JSONObject> {
        var rows = table.rows.toList()
        for (name in url.queryParameterNames - setOf("select", "order", "limit", "offset", "apikey")) {
            require(name in table.columns) { "Column $name does not exist." }
            val value = url.queryParameter(name).orEmpty()
            // Only `eq.` and `is.null` are understood; any other PostgREST operator, such as
            // `gt.`, `lt.`, `in.` or `like.`, makes this throw, and the request gets 400 instead
            // of being filtered.
            rows = when {
                value.startsWith("eq.") -> rows.filter { it.stringOrNull(name) == value.removePrefix("eq.") }
                value == "is.null" -> rows.filter { it.isNull(name) }
                else -> throw IllegalArgumentException("Unsupported filter $name=$value.")
            }
        }
        return rows
    }

    /** Applies `order`, `limit` and `select` (a column list or `*`) to [rows]. */
    private fun select(table: Table, rows: List<JSONObject>, url: HttpUrl): JSONArray {
        var result = rows
        url.queryParameter("order")?.split(',')?.reversed()?.forEach { term ->
            val column = term.substringBefore('.')
            val comparator = Comparator<JSONObject> { a, b -> compareValues(a, b, column) }
            // Only a trailing `.desc` is checked, so the `nullsfirst` and `nullslast` modifiers
            // that PostgREST accepts are not honoured. For example, `col.desc.nullslast` does not
            // end in `.desc`, so it sorts `col` ascending here.
            result = result.sortedWith(if (term.endsWith(".desc")) comparator.reversed() else comparator)
        }
        // Only `limit` is applied. An `offset` parameter is left out of the filters but never
        // used, so a page asked for by offset starts at the first row here, while PostgREST skips
        // that many rows.
        url.queryParameter("limit")?.toIntOrNull()?.let { result = result.take(it) }
        val columns = url.queryParameter("select")?.takeUnless { it == "*" }?.split(',')?.map { it.trim() }
        return JSONArray().apply {
            result.forEach { row ->
                put(
                    if (columns == null) {
                        row
                    } else {
                        // A selected column the table lacks comes back as null here, whereas
                        // PostgREST answers 400 for a column that does not exist. Embedded
                        // resources and aliases in `select` are not parsed either, and are taken
                        // as plain column names.
                        JSONObject().apply { columns.forEach { put(it, row.opt(it) ?: JSONObject.NULL) } }
                    },
                )
            }
        }
    }

    // Nulls sort last (ascending), timestamps by instant, numbers by value, the rest as text.
    private fun compareValues(a: JSONObject, b: JSONObject, column: String): Int {
        if (a.isNull(column) || b.isNull(column)) return a.isNull(column).compareTo(b.isNull(column))
        val x = a.get(column)
        val y = b.get(column)
        if (x is Number && y is Number) return x.toDouble().compareTo(y.toDouble())
        val tx = runCatching { OffsetDateTime.parse(x.toString()) }.getOrNull()
        val ty = runCatching { OffsetDateTime.parse(y.toString()) }.getOrNull()
        if (tx != null && ty != null) return tx.toInstant().compareTo(ty.toInstant())
        return x.toString().compareTo(y.toString())
    }

    private fun unknownColumn(table: Table, row: JSONObject): String? =
        row.keys().asSequence().firstOrNull { it !in table.columns }
            ?.let { "Could not find the '$it' column." }

    /**
     * A copy of [row] with every column: defaults for the missing ones, server-set ones filled by
     * the server unless [keepServerSet]. Throws when a required column is missing.
     */
    private fun withDefaults(table: Table, row: JSONObject, keepServerSet: Boolean): JSONObject {
        val full = JSONObject()
        for ((column, default) in table.columns) {
            val given = row.has(column) && (keepServerSet || column !in serverSet)
            when {
                given -> full.put(column, row.get(column))
                default != null -> full.put(column, default())
                else -> throw IllegalArgumentException("The column $column is required.")
            }
        }
        return full
    }

    private companion object {
        val NULL: () -> Any = { JSONObject.NULL }

        fun cols(vararg columns: Pair<String, (() -> Any)?>) = linkedMapOf(*columns)

        fun newId(): Any = UUID.randomUUID().toString()

        /** Now, ISO-8601 with this machine's offset, as timestamptz columns are sent back. */
        fun now(): Any = OffsetDateTime.now().toString()
    }
}
