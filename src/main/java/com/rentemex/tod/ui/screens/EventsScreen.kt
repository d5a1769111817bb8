/*
 * Shows the events home screen. It collects events, quiet hours, a missed-items rundown and a
 * missed flag from the view model as Compose state, and lists events by start time as cards that
 * pass the event id to the caller. When something was missed, a rundown card opens a dialog, and
 * only that dialog's confirm button tells the view model the user is caught up. The plus button
 * opens a creation form that returns raw text. The screen's save callback parses it, creates the
 * event, then schedules a reminder with the current quiet hours. A false result from that callback
 * keeps the form open with an error.
 */
package com.rentemex.tod.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.rentemex.tod.data.Event
import com.rentemex.tod.ui.theme.TodColors
import com.rentemex.tod.ui.viewmodel.TodViewModel
import com.rentemex.tod.work.ReminderWorker
import androidx.compose.runtime.collectAsState
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The patterns use the default locale, so day and month names follow the device language. "h:mm a"
 * is a 12-hour clock with an AM/PM marker, so an evening start at 19:30 shows as "7:30 PM" after
 * the day name, month abbreviation and day number.
 */
private val DISPLAY_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, MMM d • h:mm a")
/**
 * "d" gives the day of month without zero padding, so the fifth renders as "5", not "05".
 */
private val DAY_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("d")
/**
 * Gives the locale's short month name, which EventCard uppercases for the date badge.
 */
private val MONTH_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM")

/**
 * Each collectAsState call makes this composable recompose whenever its flow emits. The two dialog
 * flags use plain remember, so they reset if the activity is recreated.
 */
@Composable
fun EventsScreen(viewModel: TodViewModel, onOpenEvent: (String) -> Unit) {
    val events by viewModel.events.collectAsState()
    val quietHours by viewModel.quietHours.collectAsState()
    val rundown by viewModel.rundown.collectAsState()
    val hasMissed by viewModel.hasMissedRundown.collectAsState()
    // The context is read here during composition because the save lambda runs later from a click,
    // where composition locals cannot be read.
    val context = LocalContext.current
    var showCreate by remember { mutableStateOf(false) }
    var showRundown by remember { mutableStateOf(false) }

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showCreate = true },
                containerColor = TodColors.Electric,
                contentColor = Color.White,
            ) { Text("+", style = MaterialTheme.typography.headlineMedium, color = Color.White) }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            TodEyebrow("Powered by Lindenfold")
            Text("TODD", style = MaterialTheme.typography.displayLarge, color = TodColors.Electric)
            Text("Time Of Dinner Details", style = MaterialTheme.typography.headlineMedium)
            ToddSays()
            Spacer(Modifier.height(4.dp))

            // The card needs both the missed flag and at least one item. Tapping it only opens the
            // dialog and does not clear the missed state.
            if (hasMissed && rundown.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .clickable { showRundown = true },
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = TodColors.SkyTint),
                ) {
                    Column {
                        // Kind strings map to an icon, and any unrecognized kind falls back to a
                        // bullet, so it still renders.
                        rundown.forEach { item ->
                            val icon = when (item.kind) {
                                "event" -> "📅"; "claim" -> "🍽"; "chat" -> "💬"; else -> "•"
                            }
                            Text(
                                "$icon ${item.text}",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(vertical = 4.dp),
                            )
                        }
                    }
                }
            }

            // The empty-state message sits above the LazyColumn, which still composes but with
            // zero items.
            if (events.isEmpty()) {
                EmptyState("No get-togethers yet. Tap + to create the first one — whoever creates an event runs that event.")
            }

            LazyColumn {
                // The list is re-sorted on every recomposition. Keying by id keeps item state
                // attached to the right event when the order changes. LazyColumn requires unique
                // keys, so two events with the same id would throw.
                items(
                    events.sortedBy { it.startsAt },
                    key = { it.id },
                ) { event ->
                    EventCard(event = event, onClick = { onOpenEvent(event.id) })
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold so it overlays the whole screen.
    if (showRundown) {
        // Only the confirm button calls markCaughtUp. "Later" and outside taps just hide the
        // dialog, so the rundown card stays visible and can be reopened.
        AlertDialog(
            onDismissRequest = { showRundown = false },
            title = { Text("While you were away") },
            text = {
                Column {
                    // The rundown can be empty here even though the card required items, because
                    // the flow may emit while the dialog is open.
                    if (rundown.isEmpty()) Text("Nothing missed — you're all caught up.")
                    rundown.forEach { item ->
                        val icon = when (item.kind) {
                            "event" -> "📅"; "claim" -> "🍽"; "chat" -> "💬"; else -> "•"
                        }
                        Text(
                            "$icon ${item.text}",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(vertical = 4.dp),
                        )
                    }
                }
            },
            confirmButton = {
                Button(onClick = { viewModel.markCaughtUp(); showRundown = false }) {
                    Text("Got it — caught me up")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRundown = false }) { Text("Later") }
            },
        )
    }

    if (showCreate) {
        // The callback returns false to keep the form open, and true once the event exists. The
        // event is created first, and the reminder then uses the returned event's id, name and
        // start time, so scheduling depends on the view model having assigned the id.
        CreateEventDialog(
            onDismiss = { showCreate = false },
            onSave = { name, dateText, timeText, location, notes, coverUrl ->
                val stamp = runCatching {
                    // LocalDate.parse and LocalTime.parse use ISO formats. "19:30" parses, but
                    // "7:30" fails because the hour needs two digits. runCatching turns any parse
                    // exception into null, and the labeled return then reports false to the
                    // dialog.
                    LocalDateTime.of(
                        LocalDate.parse(dateText),
                        java.time.LocalTime.parse(timeText),
                    )
                }.getOrNull() ?: return@CreateEventDialog false

                val event = viewModel.createEvent(
                    name = name,
                    startsAt = stamp,
                    location = location,
                    notes = notes,
                    coverUrl = coverUrl,
                )
                ReminderWorker.scheduleFor(context, event.id, event.name, event.startsAt, quietHours)
                showCreate = false
                true
            },
        )
    }
}

/**
 * The card has a 150dp gradient header. The cover image is drawn over the gradient when present,
 * then the date badge is drawn last at the bottom start. Below the header sit the name, full start
 * time, location and optional notes.
 */
@Composable
internal fun EventCard(event: Event, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .background(TodColors.ElectricGradient),
                contentAlignment = Alignment.BottomStart,
            ) {
                // Copying to a local val lets the null check smart-cast. A property read cannot be
                // smart-cast if it is declared in another module or has a custom getter.
                val coverUrl = event.coverUrl
                if (coverUrl != null) {
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = "Event cover",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Declared after the image inside the same Box, so the badge is drawn on top of
                // the cover.
                Box(
                    modifier = Modifier
                        .padding(12.dp)
                        .size(62.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            event.startsAt.format(DAY_FMT),
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Black,
                            color = TodColors.Electric,
                        )
                        // Kotlin's uppercase() uses the root locale, so the casing does not vary
                        // with the device language.
                        Text(
                            event.startsAt.format(MONTH_FMT).uppercase(),
                            style = MaterialTheme.typography.labelSmall,
                            color = TodColors.Ink,
                        )
                    }
                }
            }
            Column(modifier = Modifier.padding(16.dp)) {
                Text(event.name, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))
                Text(
                    event.startsAt.format(DISPLAY_FMT),
                    color = TodColors.Electric,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(event.location, style = MaterialTheme.typography.bodyMedium)
                // Notes that are empty or only whitespace are skipped, so no blank line is shown.
                if (event.notes.isNotBlank()) {
                    Text(
                        event.notes,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    modifier = Modifier.padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // This text is only a hint; the whole card is already clickable through the
                    // Card modifier.
                    Text(
                        "Tap to open  →  RSVP · bring-list · chat",
                        style = MaterialTheme.typography.labelSmall,
                        color = TodColors.Muted,
                    )
                }
            }
        }
    }
}

/**
 * All form fields live in this dialog's remembered state. Validation is split: blank name or
 * location is caught here, while date and time validity is decided by onSave returning false. The
 * dialog never closes itself on success. The caller removes it from composition, which discards
 * this state, so the next opening starts with an empty form.
 */
@Composable
private fun CreateEventDialog(
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, String?) -> Boolean,
) {
    var name by remember { mutableStateOf("") }
    var dateText by remember { mutableStateOf("") }
    var timeText by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // The cover is kept as a Uri for the preview and turned into a string only when passed to
    // onSave.
    var coverUri by remember { mutableStateOf<Uri?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Lets the user pick a cover image through the system content picker.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        // GetContent delivers null when the user cancels the picker, so cancelling clears any
        // cover chosen earlier.
        coverUri = it
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New get-together") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Event name") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = dateText, onValueChange = { dateText = it }, label = { Text("Date (yyyy-MM-dd)") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = timeText, onValueChange = { timeText = it }, label = { Text("Time (HH:mm)") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = location, onValueChange = { location = it }, label = { Text("Location") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Notes / instructions") }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                Button(onClick = { pickCover.launch("image/*") }) {
                    Text(if (coverUri == null) "Add cover photo" else "Change cover photo")
                }
                val cover = coverUri
                if (cover != null) {
                    Spacer(Modifier.height(8.dp))
                    AsyncImage(
                        model = cover,
                        contentDescription = "Cover preview",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                // The error stays visible until the next save attempt changes it; editing fields
                // does not clear it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Text(
                    "You become this event's organizer — you run its list and notes.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                if (name.isBlank() || location.isBlank()) {
                    // isBlank treats whitespace-only input as missing. Values are trimmed before
                    // being passed on, so surrounding spaces never reach the event.
                    error = "Name and location are required."
                } else {
                    // Date and time may still be empty here; the caller's parse rejects them and
                    // returns false.
                    val saved = onSave(
                        name.trim(),
                        dateText.trim(),
                        timeText.trim(),
                        location.trim(),
                        notes.trim(),
                        coverUri?.toString(),
                    )
                    // The message is generic because onSave reports only success or failure, not
                    // which field failed to parse.
                    if (!saved) error = "Check the date (yyyy-MM-dd) and time (HH:mm)."
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
