/*
 * Shows the event list with the shared TodViewModel and sends a chosen event id to the detail
 * destination built by Routes.eventDetail, as the calendar route does.
 */
package com.rentemex.tod.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentemex.tod.ui.screens.EventsScreen
import com.rentemex.tod.ui.viewmodel.TodViewModel

internal class EventsRoute(
    private val viewModel: TodViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        // Opening an event adds a detail entry above the list, so Back from detail returns here.
        EventsScreen(
            viewModel = viewModel,
            onOpenEvent = { id -> navController.navigate(Routes.eventDetail(id)) },
        )
    }
}
