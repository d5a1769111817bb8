/*
 * Holds one item tied to an event by eventId; quantityNeeded is text, and servings is optional.
 */
package com.rentemex.tod.data

data class BringItem(
    val id: String,
    val eventId: String,
    val category: BringCategory,
    val name: String,
    val quantityNeeded: String,
    val servings: Int? = null,
    val addedByMemberId: String,
    val approved: Boolean = true,
)
