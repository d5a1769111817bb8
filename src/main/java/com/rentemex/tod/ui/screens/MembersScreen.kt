/*
 * Shows the crew members screen. It reads members, the current user's name, guest invites, quiet
 * hours and auth state from the view model. It builds a lazy list with one header item, one card
 * per member and a sign-out item, then draws the add-guest and remove-member dialogs over the
 * list. Screen-local flags live in remembered state, and some are passed as state holders into the
 * item composables so those composables can change them.
 */
package com.rentemex.tod.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentemex.tod.data.AuthUiState
import com.rentemex.tod.data.Member
import com.rentemex.tod.ui.viewmodel.TodViewModel

@Composable
fun MembersScreen(viewModel: TodViewModel) {
    // The State object is kept as well as the delegated value because the header item receives the
    // holder itself.
    val membersState = viewModel.members.collectAsState()
    val members by membersState
    val myName = viewModel.myName.collectAsState()
    val invites = viewModel.guestInvites.collectAsState()
    val quietHoursState = viewModel.quietHours.collectAsState()
    val quietHours by quietHoursState
    val showAddGuestState = remember { mutableStateOf(false) }
    var showAddGuest by showAddGuestState
    val confirmRemoveState = remember { mutableStateOf<Member?>(null) }
    var confirmRemove by confirmRemoveState
    val lastInviteCodeState = remember { mutableStateOf<String?>(null) }
    var lastInviteCode by lastInviteCodeState
    // Keyed on quietHours, so both fields reset to the stored pair whenever it changes. When no
    // pair is stored, the fields start at 22:00 and 07:00.
    val quietStart = remember(quietHours) { mutableStateOf(quietHours?.first ?: "22:00") }
    val quietEnd = remember(quietHours) { mutableStateOf(quietHours?.second ?: "07:00") }
    // Not keyed, so an error message survives changes to quietHours.
    val quietError = remember { mutableStateOf<String?>(null) }
    val authState by viewModel.authState.collectAsState()
    // The sign-out confirmation replaces the whole screen while shown.
    val showSignOutState = remember { mutableStateOf(false) }
    var showSignOut by showSignOutState
    // This is null when viewModel.myId matches no member in the list, and it is passed on as null
    // to the header.
    val myMember = members.firstOrNull { it.id == viewModel.myId }

    // A cancelled pick delivers a null uri and changes nothing. Otherwise the content uri's string
    // form is saved as the photo URL.
    val pickMyPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) viewModel.updateMyPhotoUrl(uri.toString())
    }

    if (showSignOut) {
        // Any other auth state clears the flag, so the sign-out screen does not come back by
        // itself if the user signs in again later.
        when (authState) {
            is AuthUiState.SignedIn, is AuthUiState.SigningOut -> {
                SignOutScreen(viewModel) { showSignOut = false }
                // Returning here skips the list and both dialogs for this composition.
                return
            }
            else -> showSignOut = false // no longer signed in
        }
    }

    LazyColumn(modifier = Modifier.padding(16.dp)) {
        item {
            // The call's result is invoked with the lazy item scope as its receiver.
            MembersScreenItemContent(
                viewModel, myName, myMember, pickMyPhoto, quietHoursState,
                quietStart, quietEnd, quietError, showAddGuestState,
                lastInviteCodeState, invites, membersState
            )(this)
        }

        // Items are keyed by member id, so row state follows a member when the list reorders.
        // Compose rejects duplicate keys, so ids must be unique within the list.
        items(members, key = { it.id }) { member ->
            TodCard { MemberRowContent(member, viewModel, confirmRemoveState)(this) }
        }

        item { SignOutItem(showSignOutState)(this) }
    }

    // The dialog is drawn after the list so it shows on top of it.
    if (showAddGuest) {
        AddGuestDialog(
            onDismiss = { showAddGuest = false },
            onSave = { name, contact ->
                // Keep the code so it can be shown for sharing.
                lastInviteCode = viewModel.createGuestInvite(name, contact).code
                showAddGuest = false
            }
        )
    }

    // The dialog shows while a member is pending removal. Only the confirm button calls
    // removeMember, and dismissing or cancelling just clears the pending member.
    confirmRemove?.let { m ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.removeMember(m.id)
                        confirmRemove = null
                    }
                ) { Text("Remove from crew") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = null }) { Text("Cancel") }
            },
            title = { Text("Remove ${m.name}?") },
            text = {
                Text(
                    "${m.name} will lose access to events, chat and the bring-list " +
                        "right away. Their RSVP is dropped and anything they claimed " +
                        "frees up for someone else to bring. Their past chat messages " +
                        "stay as history. They can rejoin later with a new invite code."
                )
            }
        )
    }
}

/**
 * Keeps its own name and contact text. The create button calls onSave with both values trimmed,
 * but only when neither is blank; otherwise the click does nothing and the dialog stays open. Both
 * fields start empty each time the dialog is shown, because the caller removes the dialog from
 * composition when it closes.
 */
@Composable
private fun AddGuestDialog(onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                if (name.isNotBlank() && contact.isNotBlank()) onSave(name.trim(), contact.trim())
            }) { Text("Create invite") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Add a guest") },
        text = {
            Column {
                Text("We'll make an invite code for them. They join through the Fernvale Portal with their name + email or phone.", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") })
                OutlinedTextField(value = contact, onValueChange = { contact = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email or phone") })
            }
        }
    )
}
