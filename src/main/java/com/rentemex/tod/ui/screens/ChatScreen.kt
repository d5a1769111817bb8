/*
 * Shows one chat thread and lets the user send text or a picked image and react to messages. A
 * chat id is first turned into a thread id by the view model, and that thread id keys the message
 * flow, the read marking and every send and reaction call. Messages are sorted by send time on
 * each recomposition, so the flow's own order does not matter. The list jumps to the newest
 * message whenever the count changes.
 */
package com.rentemex.tod.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.rentemex.tod.data.ChatMessage
import com.rentemex.tod.ui.theme.TodColors
import com.rentemex.tod.ui.viewmodel.TodViewModel

/** The reactions offered under every message. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂")

@Composable
fun ChatScreen(viewModel: TodViewModel, chatId: String, title: String, onBack: (() -> Unit)?) {
    // The pending group id maps to the real group thread once the group is known; reading the
    // members recomposes this screen when they load.
    val members by viewModel.members.collectAsState()
    val threadId = remember(chatId, members) { viewModel.threadIdFor(chatId) }
    // Keyed on the thread, so the flow is created once per thread rather than on every
    // recomposition; the empty initial value means the first frame shows the empty state until
    // messages arrive.
    val allMessages by remember(threadId) { viewModel.messagesFor(threadId) }.collectAsState(initial = emptyList())
    val messages = allMessages.sortedBy { it.sentAt }
    val context = LocalContext.current
    val listState = rememberLazyListState()
    var text by remember { mutableStateOf("") }

    // Reading the thread marks it read, and so does every new message that arrives while it is open.
    LaunchedEffect(threadId, messages.size) {
        // The effect restarts when the message count changes, so an update that keeps the count,
        // such as a new reaction, neither re-marks the thread nor scrolls.
        viewModel.markThreadRead(threadId)
        // Five messages scroll to index 4, the newest after sorting.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    // GetContent gives null when the picker is cancelled; then nothing is sent.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // Only an exact image/gif type counts as a GIF; any other type, or none at all, is
            // sent as a photo.
            val mediaType = if (context.contentResolver.getType(uri) == "image/gif") "gif" else "photo"
            // The text is empty; the image is passed as its content URI string.
            viewModel.sendMessage(threadId, "", uri.toString(), mediaType)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) TextButton(onClick = onBack) { Text("← Back") }
            Text(title, style = MaterialTheme.typography.headlineSmall)
        }
        // Shown above the list, which still takes the remaining height.
        if (messages.isEmpty()) EmptyState("No messages yet. Say hello!")
        // The weight gives the list all the space between the header row and the composer row.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Keying by message id keeps each card's identity when sorting moves it.
            items(messages, key = { it.id }) { message ->
                MessageCard(
                    message = message,
                    mine = message.memberId == viewModel.myId,
                    onReact = { emoji -> viewModel.toggleReaction(message.id, threadId, emoji) },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Message") },
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { pickPhoto.launch("image/*") }) { Text("Photo") }
            // Blank input sends nothing; otherwise the trimmed text is sent and the field is
            // cleared.
            TextButton(
                onClick = {
                    if (text.isNotBlank()) {
                        viewModel.sendMessage(threadId, text.trim())
                        text = ""
                    }
                },
            ) { Text("Send") }
        }
    }
}

/**
 * Draws one message: sender name, optional text and image, reaction counts, quick-reaction
 * buttons, and a read count shown only on the user's own messages.
 */
@Composable
private fun MessageCard(message: ChatMessage, mine: Boolean, onReact: (String) -> Unit) {
    TodCard {
        Text(message.memberName, style = MaterialTheme.typography.labelSmall, color = TodColors.Electric)
        // A photo-only message has empty text and shows no text line.
        if (message.text.isNotBlank()) Text(message.text, style = MaterialTheme.typography.bodyMedium)
        // No image is drawn when photoUrl is null.
        message.photoUrl?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = if (message.mediaType == "gif") "GIF" else "Photo",
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // An emoji whose list was emptied by toggling stays in the map; it is not shown.
        val shown = message.reactions.filterValues { it.isNotEmpty() }
        // The counts row appears only when at least one emoji still has reacting members.
        if (shown.isNotEmpty()) {
            Row {
                // Tapping a count calls the same toggle as the quick buttons; for example, three
                // members on a thumbs-up show as that emoji followed by 3.
                shown.forEach { (emoji, members) ->
                    TextButton(onClick = { onReact(emoji) }) { Text("$emoji ${members.size}") }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The quick reactions are offered on every message, whether or not anyone has used
            // them.
            QUICK_REACTIONS.forEach { emoji ->
                TextButton(onClick = { onReact(emoji) }) { Text(emoji) }
            }
            // The read count is shown only when the message's memberId equals the user's id.
            if (mine) {
                Text(
                    "Read by ${message.readBy.size}",
                    style = MaterialTheme.typography.labelSmall,
                    color = TodColors.Muted,
                )
            }
        }
    }
}
