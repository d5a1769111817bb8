/*
 * Shows one event's details, keyed by the "eventId" argument. It links on to that same event's
 * chat through Routes.eventChat, and Back pops this entry off the stack.
 */
package com.rentemex.tod.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentemex.tod.ui.screens.EventDetailScreen
import com.rentemex.tod.ui.viewmodel.TodViewModel

internal class EventDetailRoute(
    private val viewModel: TodViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        // A missing "eventId" makes the route draw nothing rather than open the screen without an
        // id.
        val id = navBackStackEntry.arguments?.getString("eventId") ?: return
        EventDetailScreen(
            viewModel = viewModel,
            eventId = id,
            onOpenGroupChat = { navController.navigate(Routes.eventChat(id)) },
            onBack = { navController.popBackStack() },
        )
    }
}
