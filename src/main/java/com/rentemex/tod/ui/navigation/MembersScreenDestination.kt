/*
 * Holds one TodViewModel and, when invoked as a composable, renders MembersScreen with it.
 */
package com.rentemex.tod.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.rentemex.tod.ui.screens.MembersScreen
import com.rentemex.tod.ui.viewmodel.TodViewModel

/** Content of the members route in the navigation graph. */
internal class MembersScreenDestination(private val viewModel: TodViewModel) {
    /**
     * The animation scope and back stack entry are accepted but unused, so the screen depends only
     * on the held view model.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        MembersScreen(viewModel)
    }
}
