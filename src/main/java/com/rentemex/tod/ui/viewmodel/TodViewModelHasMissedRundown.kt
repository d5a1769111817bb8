package com.rentemex.tod.ui.viewmodel

/**
 * True when the rundown holds more items than the user has already seen.
 */
internal fun hasMissedRundown(items: List<RundownItem>, seen: Int): Boolean =
    items.size > seen
