/*
 * Shows one event, the user's RSVP controls and the event's bring-list with add and claim dialogs.
 * The event comes from the shared events list, while RSVPs, items and claims come from per-event
 * flows keyed on the event id. RSVP edits stay in local state until Save sends them. Once the
 * saved RSVP changes, the controls reset to it. Which approve, claim, unclaim and remove actions
 * appear depends on whether the user is the organizer, added the item or holds its claim.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentemex.tod.data.BringCategory
import com.rentemex.tod.data.BringItem
import com.rentemex.tod.data.Claim
import com.rentemex.tod.data.RsvpStatus
import com.rentemex.tod.data.describe
import com.rentemex.tod.data.totalHeadcount
import com.rentemex.tod.ui.theme.TodColors
import com.rentemex.tod.ui.viewmodel.ClaimResult
import com.rentemex.tod.ui.viewmodel.TodViewModel
import java.time.format.DateTimeFormatter

/**
 * Month and weekday names come from the device's default locale.
 */
private val DETAIL_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, MMM d • h:mm a")

/**
 * The when has no else branch, so adding a status to RsvpStatus stops this from compiling until a
 * label is given.
 */
private fun statusLabel(status: RsvpStatus): String = when (status) {
    RsvpStatus.GOING -> "Going"
    RsvpStatus.MAYBE -> "Maybe"
    RsvpStatus.CANT -> "Can't"
}

/** Same title-casing as AddItemDialogCategoryLabel, so section headers match the dialog. */
private fun categoryName(c: BringCategory): String = c.name.lowercase().replaceFirstChar { it.uppercase() }

@Composable
fun EventDetailScreen(
    viewModel: TodViewModel,
    eventId: String,
    onOpenGroupChat: () -> Unit,
    onBack: () -> Unit,
) {
    val events by viewModel.events.collectAsState()
    // Null when the events list has not loaded or no longer holds this id.
    val event = events.firstOrNull { it.id == eventId }
    // Each flow is created once per event id; the empty initial lists mean no RSVP, no items and
    // no claims until data arrives.
    val rsvps by remember(eventId) { viewModel.rsvpsFor(eventId) }.collectAsState(initial = emptyList())
    val items by remember(eventId) { viewModel.itemsFor(eventId) }.collectAsState(initial = emptyList())
    val claims by remember(eventId) { viewModel.claimsFor(eventId) }.collectAsState(initial = emptyList())
    val prefs by viewModel.notificationCenter.preferences.collectAsState()
    // Muting is stored per event as membership in the preference's muted set.
    val muted = eventId in prefs.mutedEventIds

    // Only the first RSVP carrying the user's member id is used.
    val myRsvp = rsvps.firstOrNull { it.memberId == viewModel.myId }
    // Keyed on the saved RSVP, so the controls start from it and follow it when it changes.
    var status by remember(myRsvp) { mutableStateOf(myRsvp?.status ?: RsvpStatus.GOING) }
    // With no saved RSVP the controls start at Going, 1 adult, 0 kids.
    var adults by remember(myRsvp) { mutableStateOf(myRsvp?.adults ?: 1) }
    var kids by remember(myRsvp) { mutableStateOf(myRsvp?.kids ?: 0) }

    // These three values live outside the list and drive the two dialogs and the claim error line.
    var showAddItem by remember { mutableStateOf(false) }
    var claimTarget by remember { mutableStateOf<BringItem?>(null) }
    var claimMessage by remember { mutableStateOf<String?>(null) }

    LazyColumn(modifier = Modifier.padding(16.dp)) {
        item {
            TextButton(onClick = onBack) { Text("← Back") }
        }
        // When the event is missing, only the back button and the message are built, and the
        // return also lets the code below treat event as non-null.
        if (event == null) {
            item { EmptyState("This event isn't available.") }
            return@LazyColumn
        }
        val organizer = viewModel.isOrganizer(event)

        item {
            Text(event.name, style = MaterialTheme.typography.headlineMedium)
            Text(
                event.startsAt.format(DETAIL_FMT),
                color = TodColors.Electric,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(event.location, style = MaterialTheme.typography.bodyMedium)
            if (event.notes.isNotBlank()) {
                Text(event.notes, style = MaterialTheme.typography.bodySmall, color = TodColors.Muted)
            }
            Spacer(Modifier.height(8.dp))
            // TodButton and TodGhostButton take the label, then the click action.
            TodButton("Open event chat", onOpenGroupChat, Modifier.fillMaxWidth())
            // Passes the opposite of the current state, so each tap flips muting for this event.
            TodGhostButton(
                if (muted) "Unmute this event" else "Mute this event",
                { viewModel.setEventMuted(eventId, !muted) },
            )
        }

        item {
            SectionTitle("RSVP")
            // This line shows the saved RSVP, not the unsaved values in the controls.
            Text(
                if (myRsvp == null) "You haven't replied yet."
                else "Your RSVP: ${statusLabel(myRsvp.status)} · adults ${myRsvp.adults}, kids ${myRsvp.kids}",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text("Headcount: ${rsvps.totalHeadcount()}", style = MaterialTheme.typography.titleMedium)
            Row {
                // Statuses appear in their declaration order; tapping one only changes local state
                // until Save.
                RsvpStatus.entries.forEach { s ->
                    if (s == status) {
                        Button(onClick = { status = s }) { Text(statusLabel(s)) }
                    } else {
                        TextButton(onClick = { status = s }) { Text(statusLabel(s)) }
                    }
                }
            }
            CountStepper("Adults", adults, "adult") { adults = it }
            CountStepper("Kids", kids, "kid") { kids = it }
            // Sends whatever the controls hold now; for example, Maybe with 2 adults and 1 kid
            // sends exactly those three values.
            TodButton("Save RSVP", { viewModel.setRsvp(eventId, status, adults, kids) }, Modifier.fillMaxWidth())
        }

        item {
            SectionTitle("Bring-list")
            // Holds the outcome of the last claim attempt; it is cleared whenever a new claim
            // dialog opens.
            claimMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            TodButton("Add item", { showAddItem = true }, Modifier.fillMaxWidth())
            if (items.isEmpty()) EmptyState("Nothing on the list yet.")
        }

        // Sections follow the order of BringCategory's entries, and a category with no items gets
        // no header.
        BringCategory.entries.forEach { category ->
            val inCategory = items.filter { it.category == category }
            if (inCategory.isNotEmpty()) {
                item { TodEyebrow(categoryName(category)) }
                // Each item belongs to one category, so the id keys stay unique across the whole
                // list.
                items(inCategory, key = { it.id }) { bringItem ->
                    BringItemCard(
                        item = bringItem,
                        claim = claims.firstOrNull { it.itemId == bringItem.id },
                        myId = viewModel.myId,
                        organizer = organizer,
                        onApprove = { viewModel.approveBringItem(bringItem.id) },
                        onClaim = { claimMessage = null; claimTarget = bringItem },
                        onUnclaim = { viewModel.unclaimItem(bringItem.id) },
                        onRemove = { viewModel.removeBringItem(bringItem.id) },
                    )
                }
            }
        }
    }

    // The dialog closes as soon as the item is handed to the view model; it does not wait for a
    // result.
    if (showAddItem) {
        AddItemDialog(
            onDismiss = { showAddItem = false },
            onAdd = { category, name, quantity, servings ->
                viewModel.addBringItem(eventId, category, name, quantity, servings)
                showAddItem = false
            },
        )
    }

    // The dialog is open exactly while claimTarget is set.
    claimTarget?.let { target ->
        var amount by remember(target.id) { mutableStateOf(target.quantityNeeded) }
        // A blank amount falls back to the quantity needed. The dialog closes right away, and the
        // callback later sets the error text for AlreadyClaimed or clears it for any other result.
        AlertDialog(
            onDismissRequest = { claimTarget = null },
            title = { Text("Claim ${target.name}") },
            text = {
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    label = { Text("Amount") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.claimItem(target.id, amount.trim().ifEmpty { target.quantityNeeded }) { result ->
                        claimMessage = if (result == ClaimResult.AlreadyClaimed) "Someone already claimed that." else null
                    }
                    claimTarget = null
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { claimTarget = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Minus does nothing at 0, so counts never go negative, and plus has no upper limit.
 */
@Composable
private fun CountStepper(label: String, value: Int, noun: String, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // The semantics labels name the unit, so screen readers say, for example, One less adult.
        TextButton(
            onClick = { if (value > 0) onChange(value - 1) },
            modifier = Modifier.semantics { contentDescription = "One less $noun" },
        ) { Text("-") }
        Text("$value", style = MaterialTheme.typography.titleMedium)
        TextButton(
            onClick = { onChange(value + 1) },
            modifier = Modifier.semantics { contentDescription = "One more $noun" },
        ) { Text("+") }
    }
}

/**
 * Shows an item's quantity, approval state and claim, with buttons chosen by who is looking.
 */
@Composable
private fun BringItemCard(
    item: BringItem,
    claim: Claim?,
    myId: String,
    organizer: Boolean,
    onApprove: () -> Unit,
    onClaim: () -> Unit,
    onUnclaim: () -> Unit,
    onRemove: () -> Unit,
) {
    TodCard {
        Text(item.name, style = MaterialTheme.typography.titleMedium)
        // With quantity 2 trays and servings 12 this reads as Quantity: 2 trays · serves 12; with
        // no servings the suffix is left off.
        Text(
            "Quantity: ${item.quantityNeeded}" + (item.servings?.let { " · serves $it" } ?: ""),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (!item.approved) {
            Text("Waiting for approval", style = MaterialTheme.typography.bodySmall, color = TodColors.Muted)
        }
        claim?.let { Text(it.describe(), style = MaterialTheme.typography.bodyMedium, color = TodColors.Leaf) }
        Row {
            // Approve is offered only to the organizer, and only on an unapproved item.
            if (!item.approved && organizer) TextButton(onClick = onApprove) { Text("Approve") }
            // Claim is offered only while the item has no claim, so a claimed item never shows
            // Claim.
            if (claim == null) TextButton(onClick = onClaim) { Text("Claim") }
            // Unclaim appears only when the user holds the claim.
            if (claim?.memberId == myId) TextButton(onClick = onUnclaim) { Text("Unclaim") }
            // Either the organizer or the member who added the item may remove it.
            if (organizer || item.addedByMemberId == myId) TextButton(onClick = onRemove) { Text("Remove") }
        }
    }
}

/**
 * The form state lives only while the dialog is shown, so reopening it starts empty with Mains
 * selected.
 */
@Composable
private fun AddItemDialog(
    onDismiss: () -> Unit,
    onAdd: (BringCategory, String, String, Int?) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var quantity by remember { mutableStateOf("") }
    var servings by remember { mutableStateOf("") }
    // The state object itself is passed to each category label so the label can read the current
    // choice.
    val categoryState = remember { mutableStateOf(BringCategory.MAINS) }

    // Add is enabled only when name and quantity are non-blank. Servings is optional: 12 becomes
    // 12, while text that is not a whole number becomes null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add to the bring-list") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Item name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = quantity, onValueChange = { quantity = it }, label = { Text("Quantity") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = servings, onValueChange = { servings = it }, label = { Text("Servings (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                Text("Category", style = MaterialTheme.typography.labelSmall)
                // The row scrolls sideways because all the category buttons may not fit the
                // dialog's width.
                Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    BringCategory.entries.forEach { c ->
                        TextButton(onClick = { categoryState.value = c }) {
                            AddItemDialogCategoryLabel(c, categoryState)
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onAdd(categoryState.value, name.trim(), quantity.trim(), servings.trim().toIntOrNull()) },
                enabled = name.isNotBlank() && quantity.isNotBlank(),
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
