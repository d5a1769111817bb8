/*
 * Hosts the calendar destination: it hands the shared TodViewModel to CalendarScreen and turns the
 * screen's event-open callback into a navigation call to the route built by Routes.eventDetail.
 */
package com.rentemex.tod.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentemex.tod.ui.screens.CalendarScreen
import com.rentemex.tod.ui.viewmodel.TodViewModel

internal class CalendarRoute(
    private val viewModel: TodViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        // Each event id the screen reports adds a detail entry above the calendar, so Back from
        // detail comes here.
        CalendarScreen(
            viewModel = viewModel,
            onOpenEvent = { id -> navController.navigate(Routes.eventDetail(id)) },
        )
    }
}
