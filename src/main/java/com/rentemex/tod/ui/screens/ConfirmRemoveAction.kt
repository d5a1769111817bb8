package com.rentemex.tod.ui.screens

import androidx.compose.runtime.MutableState

import com.rentemex.tod.data.Member

/** Marks the captured member as the one awaiting removal confirmation. */
internal class ConfirmRemoveAction(
    private val member: Member,
    private val confirmRemove: MutableState<Member?>
) : () -> Unit {
    /**
     * Only records the member and removes nothing itself. Calling it again sets the same value.
     */
    override fun invoke() {
        confirmRemove.value = member
    }
}
