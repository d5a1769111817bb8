/*
 * Small pieces of the app chrome: the title, a bell button that leads to the notifications inbox,
 * and the bottom tab items built from TABS. Every navigation call here uses launchSingleTop, so
 * tapping the current destination again does not push a duplicate.
 */
package com.rentemex.tod.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.rentemex.tod.ui.theme.TodColors

@Composable
internal fun TopBarTitle() {
    Text("TODD", color = TodColors.Electric, style = MaterialTheme.typography.titleLarge)
}

/** The bell: the unread count as a badge; opens the notifications inbox. */
@Composable
internal fun TopBarActions(navController: NavHostController, unreadCount: Int) {
    // Tapping the bell while the inbox is already on top does not push a second inbox.
    TextButton(onClick = { navController.navigate(Routes.NOTIFICATIONS) { launchSingleTop = true } }) {
        // A zero or negative count shows no badge; 3 unread shows a badge reading 3.
        BadgedBox(badge = { if (unreadCount > 0) Badge { Text(unreadCount.toString()) } }) {
            Text("\uD83D\uDD14")
        }
    }
}

/** One item a tab; a tab already showing is not stacked again. */
@Composable
internal fun RowScope.BottomBarItems(currentRoute: String?, navController: NavHostController) {
    TABS.forEach { tab ->
        NavigationBarItem(
            selected = currentRoute == tab.route,
            onClick = {
                navController.navigate(tab.route) {
                    // Pops everything above the events destination, which itself stays, so the
                    // back stack is at most the events destination plus one tab, and Back from any
                    // tab returns to events.
                    popUpTo(Routes.EVENTS)
                    launchSingleTop = true
                }
            },
            icon = { Text(tab.icon) },
            label = { Text(tab.label) },
        )
    }
}

@Composable
internal fun ErrorDismissLabel() {
    Text("Dismiss")
}
