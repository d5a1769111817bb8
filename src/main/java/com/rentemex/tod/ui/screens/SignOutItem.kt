/*
 * Lazy-list item that draws a spacer and a Sign out button, and a click only sets the shared
 * showSignOut flag to true.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SignOutItem(
    private val showSignOut: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(16.dp))
        // Remembered without keys, so the same lambda survives recomposition.
        val onClick = remember { { showSignOut.value = true } }
        TodGhostButton(text = "Sign out", onClick = onClick)
    }
}
