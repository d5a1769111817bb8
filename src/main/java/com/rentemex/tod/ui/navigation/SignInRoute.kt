/*
 * Shows sign-in. When the demo sign-in callback fires, it moves to the events list and removes
 * sign-in from the back stack.
 */
package com.rentemex.tod.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.rentemex.tod.ui.screens.SignInScreen
import com.rentemex.tod.ui.viewmodel.TodViewModel

internal class SignInRoute(
    private val viewModel: TodViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        SignInScreen(
            viewModel = viewModel,
            onDemoSignedIn = {
                // Drop sign-in from the back stack so Back does not return to it.
                navController.navigate(Routes.EVENTS) {
                    // inclusive = true pops the SIGN_IN entry itself as well as anything above it;
                    // without it, sign-in would stay under events.
                    popUpTo(Routes.SIGN_IN) { inclusive = true }
                }
            },
        )
    }
}
