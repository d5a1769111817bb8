package com.rentemex.tod.ui.viewmodel

/** An invite code issued for a guest, with the guest's name and contact. */
data class GuestInvite(val code: String, val name: String, val contact: String)
