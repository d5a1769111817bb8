/*
 * Merges events, claims and chat messages into one feed: each source contributes its three newest
 * items, tagged by kind, then all are re-sorted by time and cut to eight, so at most nine
 * candidates compete.
 */
package com.rentemex.tod.ui.viewmodel

import com.rentemex.tod.data.ChatMessage
import com.rentemex.tod.data.Claim
import com.rentemex.tod.data.Event

/** Merge the three feeds into one chronological rundown — newest 8. */
internal fun rundown(
    events: List<Event>,
    claims: List<Claim>,
    messages: List<ChatMessage>,
): List<RundownItem> = buildList {
    events.sortedByDescending { it.startsAt }.take(3).forEach {
        add(RundownItem("event", "New event: ${it.name} — ${it.location}", it.startsAt))
    }
    claims.sortedByDescending { it.claimedAt }.take(3).forEach {
        add(RundownItem("claim", "${it.memberName} claimed ${it.amount}", it.claimedAt))
    }
    messages.sortedByDescending { it.sentAt }.take(3).forEach {
        // Only an "event:" thread id prefix selects the event label; message text is then cut to
        // 60 characters.
        val where = if (it.threadId.startsWith("event:")) "event chat" else "group chat"
        add(RundownItem("chat", "${it.memberName} in $where: ${it.text.take(60)}", it.sentAt))
    }
}.sortedByDescending { it.at }.take(8)
