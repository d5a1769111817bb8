/*
 * The notifications inbox, built from the notification center's notifications, last digest and
 * preferences flows. Entering the screen records the open time, which starts the digest window. It
 * then shows the digest card if there is one, the notifications newest first, and the quiet-hours
 * settings at the end. Tapping a row marks it read before passing its route to the caller.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentemex.tod.data.TodNotification
import com.rentemex.tod.ui.theme.TodColors
import com.rentemex.tod.ui.viewmodel.TodViewModel

@Composable
fun NotificationsScreen(viewModel: TodViewModel, onOpenChat: (String) -> Unit, onBack: () -> Unit) {
    val center = viewModel.notificationCenter
    val notifications by center.notifications.collectAsState()
    val digest by center.lastDigest.collectAsState()
    // The preferences are handed on as a State object, not an unwrapped value, and
    // QuietHoursSection reads them itself.
    val prefsState = center.preferences.collectAsState()

    // Opening the inbox starts the digest window: held notifications are summarized from here.
    LaunchedEffect(Unit) { center.setLastOpened() }

    // The open time is recorded once each time the screen enters composition, not on every
    // recomposition.
    LazyColumn(modifier = Modifier.padding(16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("← Back") }
                Text("Notifications", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                // Marks every notification read at once and stays on this screen.
                TextButton(onClick = { center.markAllRead() }) { Text("Mark all read") }
            }
        }

        // The digest card appears only when a digest exists; Clear removes it.
        digest?.let { d ->
            item {
                TodCard {
                    Text(d.title, style = MaterialTheme.typography.titleMedium)
                    Text(d.body, style = MaterialTheme.typography.bodyMedium)
                    d.sections.forEach { section ->
                        Text(section.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 6.dp))
                        section.lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    TextButton(onClick = { center.clearDigest() }) { Text("Clear") }
                }
            }
        }

        // The empty message replaces only the rows, and the quiet-hours section below is still
        // shown.
        if (notifications.isEmpty()) {
            item { EmptyState("No notifications yet. Changes from the group show up here.") }
        }
        // Sorted newest first by creation time and keyed by id, so a row keeps its identity when
        // newer ones arrive.
        items(notifications.sortedByDescending { it.createdAt }, key = { it.id }) { n ->
            NotificationRow(n) {
                // The notification is marked read before the route is opened, so it shows as read
                // when the user comes back.
                center.markRead(n.id)
                onOpenChat(n.route())
            }
        }

        item { QuietHoursSection(viewModel, prefsState) }
    }
}

@Composable
private fun NotificationRow(n: TodNotification, onClick: () -> Unit) {
    TodCard {
        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
            // Unread rows get a leading dot and bold text, and read rows show the plain title.
            Text(
                if (n.read) n.title else "● ${n.title}",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold,
            )
            Text(n.body, style = MaterialTheme.typography.bodyMedium)
            Text(n.kind.label, style = MaterialTheme.typography.labelSmall, color = TodColors.Electric)
            // A hold reason appears only when one is set.
            n.heldReason?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = TodColors.Muted) }
        }
    }
}
