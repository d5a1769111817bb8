/*
 * Shows the single group chat under the fixed id Routes.GROUP_THREAD_ID. It takes no navigation
 * controller and reads no arguments.
 */
package com.rentemex.tod.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.rentemex.tod.ui.screens.ChatScreen
import com.rentemex.tod.ui.viewmodel.TodViewModel

internal class PendingChatRoute(
    private val viewModel: TodViewModel,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        ChatScreen(
            viewModel = viewModel,
            chatId = Routes.GROUP_THREAD_ID,
            title = "Group chat",
            onBack = null,
        )
    }
}
