/*
 * Records one member's reply to an event, with a derived headcount.
 */
package com.rentemex.tod.data

data class Rsvp(
    val eventId: String,
    val memberId: String,
    val status: RsvpStatus,
    val adults: Int = 1,
    val kids: Int = 0,
) {
    /**
     * A CANT reply counts zero; otherwise adults plus kids, e.g. 2 + 1 = 3.
     */
    val headcount: Int get() = if (status == RsvpStatus.CANT) 0 else adults + kids
}
