/*
 * Shows notifications and opens a chat by navigating straight to the thread id it receives, so
 * that id must itself be a route registered in the graph. Back pops this screen.
 */
package com.rentemex.tod.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentemex.tod.ui.screens.NotificationsScreen
import com.rentemex.tod.ui.viewmodel.TodViewModel

internal class NotificationsRoute(
    private val viewModel: TodViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        NotificationsScreen(
            viewModel = viewModel,
            onOpenChat = { threadId ->
                navController.navigate(threadId) {
                    // If that thread's destination is already on top of the stack, no second copy
                    // is pushed.
                    launchSingleTop = true
                }
            },
            onBack = { navController.popBackStack() },
        )
    }
}
