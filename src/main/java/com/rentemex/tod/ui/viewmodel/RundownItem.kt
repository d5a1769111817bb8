package com.rentemex.tod.ui.viewmodel

import java.time.LocalDateTime

/**
 * One line of the rundown — a new event, a claim, or a chat message,
 * each dated and kind-tagged.
 */
data class RundownItem(
    val kind: String, // "event" | "claim" | "chat"
    val text: String,
    val at: LocalDateTime,
)
