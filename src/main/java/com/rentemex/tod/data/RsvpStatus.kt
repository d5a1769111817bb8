package com.rentemex.tod.data

/** Outcome of an RSVP. */
enum class RsvpStatus { GOING, MAYBE, CANT }
