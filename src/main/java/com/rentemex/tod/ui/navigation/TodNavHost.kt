/*
 * Builds the app's navigation shell: a Scaffold whose top and bottom bars appear only on tab
 * routes, an optional error banner from the view model, and a NavHost that always starts at
 * sign-in. Two effects coordinate navigation with the view model's auth state: one opens a route
 * requested from outside once the user is signed in and off sign-in, the other returns signed-out
 * users to sign-in. Both rerun whenever the current route or auth state changes, so each decision
 * is re-checked after every navigation.
 */
package com.rentemex.tod.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.rentemex.tod.data.AuthUiState
import com.rentemex.tod.ui.viewmodel.TodViewModel

/**
 * Order here is display order, and whether a route appears in this list decides if the bars show.
 */
internal val TABS = listOf(
    Tab(Routes.EVENTS, "Events", "\uD83C\uDF7D"),
    Tab(Routes.GROUP_CHAT, "Chat", "\uD83D\uDCAC"),
    Tab(Routes.CALENDAR, "Calendar", "\uD83D\uDCC5"),
    Tab(Routes.MEMBERS, "Members", "\uD83D\uDC65")
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodNavHost(viewModel: TodViewModel, startRoute: String? = null) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // False while currentRoute is null before the first destination is added, and on sign-in,
    // detail, chat and notifications routes, so those screens fill the space without bars.
    val showBottomBar = currentRoute in TABS.map { it.route }
    val repoError by viewModel.repoError.collectAsState()
    val unreadCount by viewModel.notificationCenter.unreadCount.collectAsState()
    val authState by viewModel.authState.collectAsState()

    // Route requested from outside; opened once the user is signed in.
    var pendingRoute by remember { mutableStateOf(startRoute) }

    // remember only takes startRoute on first composition; this re-arms pendingRoute when a later
    // non-null startRoute arrives, while a null one leaves any pending route untouched.
    LaunchedEffect(startRoute) { if (startRoute != null) pendingRoute = startRoute }
    // Keyed on currentRoute so that once the back stack leaves sign-in, the effect restarts and
    // finally opens the waiting route.
    LaunchedEffect(pendingRoute, authState, currentRoute) {
        val route = pendingRoute ?: return@LaunchedEffect
        if (authState is AuthUiState.SignedIn && currentRoute != Routes.SIGN_IN) {
            // Cleared before navigating so the restart caused by the new currentRoute returns
            // early at the null check instead of navigating again.
            pendingRoute = null
            // launchSingleTop stops a second copy being stacked if that route is already on top.
            navController.navigate(route) { launchSingleTop = true }
        }
    }
    // Send signed-out users back to the sign-in screen.
    LaunchedEffect(authState, currentRoute) {
        // The null check skips the moment before NavHost has added any destination; auth states
        // other than these two never redirect.
        if ((authState is AuthUiState.Idle || authState is AuthUiState.NotConfigured) &&
            currentRoute != null && currentRoute != Routes.SIGN_IN
        ) {
            // Sign-in already popped sign_in off the back stack, so popping up to the graph
            // inclusive empties it and Back cannot return to a signed-in screen.
            navController.navigate(Routes.SIGN_IN) { popUpTo(navController.graph.id) { inclusive = true }; launchSingleTop = true }
        }
    }

    Scaffold(
        topBar = {
            if (showBottomBar) {
                TopAppBar(
                    title = { TopBarTitle() },
                    actions = { TopBarActions(navController, unreadCount) }
                )
            }
        },
        bottomBar = {
            if (showBottomBar) {
                NavigationBar { BottomBarItems(currentRoute, navController) }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // The banner stays until repoError emits null; dismissing only calls clearRepoError.
            repoError?.let { msg ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = msg,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = { viewModel.clearRepoError() }) { ErrorDismissLabel() }
                }
            }
            // Starting at sign-in every time is why outside requests wait in pendingRoute instead
            // of becoming the start destination.
            NavHost(
                navController = navController,
                startDestination = Routes.SIGN_IN,
                modifier = Modifier.weight(1f)
            ) {
                // Each route object is built with its dependencies, then invoked with the
                // composable scope and back stack entry.
                composable(Routes.SIGN_IN) { SignInRoute(viewModel, navController)(this, it) }
                composable(Routes.EVENTS) { EventsRoute(viewModel, navController)(this, it) }
                // Detail and chat both declare a string eventId argument for their screens to read
                // from the entry.
                composable(
                    Routes.EVENT_DETAIL,
                    arguments = listOf(navArgument("eventId") { type = NavType.StringType })
                ) {
                    EventDetailRoute(viewModel, navController)(this, it)
                }
                composable(Routes.GROUP_CHAT) { PendingChatRoute(viewModel)(this, it) }
                composable(
                    Routes.EVENT_CHAT,
                    arguments = listOf(navArgument("eventId") { type = NavType.StringType })
                ) {
                    EventChatRoute(viewModel, navController)(this, it)
                }
                composable(Routes.CALENDAR) { CalendarRoute(viewModel, navController)(this, it) }
                composable(Routes.MEMBERS) { MembersScreenDestination(viewModel)(this, it) }
                composable(Routes.NOTIFICATIONS) { NotificationsRoute(viewModel, navController)(this, it) }
            }
        }
    }
}
