/*
 * Renders the quiet-hours card from state that the caller owns: the saved window comes in as
 * read-only State, and the two text fields write straight into the caller's start and end
 * MutableStates. Save sends those draft strings through saveQuietHours, which either sets an error
 * message or hands the trimmed times to the view model. Clear appears only while a window is
 * saved.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentemex.tod.ui.viewmodel.TodViewModel
import java.time.LocalTime

/**
 * Notification quiet-hours control: set or clear a daily quiet window, with times entered as "HH:mm".
 */
@Composable
internal fun MembersQuietHoursContent(
    quietHours: State<Pair<String, String>?>,
    quietStart: MutableState<String>,
    quietEnd: MutableState<String>,
    quietError: MutableState<String?>,
    vm: TodViewModel,
) {
    Text("Notifications — quiet hours", style = MaterialTheme.typography.titleMedium)
    Text(
        "Turn notifications off after a certain time of night. While quiet, nothing pings — it waits for your missed rundown (see the Catch up card on Events).",
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(8.dp))
    // Reading the value once keeps the status line and the Clear button in step with each other
    // during this composition.
    val hours = quietHours.value
    Text(
        if (hours == null) "Quiet hours: off — notifications come through any time." else "Quiet hours: on, ${hours.first} – ${hours.second}.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = quietStart.value,
            onValueChange = { quietStart.value = it },
            label = { Text("Start (HH:mm)") },
            modifier = Modifier.weight(1f),
        )
        OutlinedTextField(
            value = quietEnd.value,
            onValueChange = { quietEnd.value = it },
            label = { Text("End (HH:mm)") },
            modifier = Modifier.weight(1f),
        )
    }
    // The message shows only while quietError is non-null; each Save either sets it or resets it
    // to null.
    quietError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { saveQuietHours(
            vm,
            quietStart,
            quietEnd,
            quietError
        ) }) { Text("Save") }
        if (hours != null) {
            TextButton(onClick = { vm.clearQuietHours() }) { Text("Clear") }
        }
    }
}

private fun saveQuietHours(
    vm: TodViewModel,
    quietStart: MutableState<String>,
    quietEnd: MutableState<String>,
    quietError: MutableState<String?>
) {
    // LocalTime.parse uses ISO local time, so "22:00" passes while "7:00" or "22.00" throws.
    // runCatching turns that exception into a failure, and a bad start stops before the end is
    // parsed.
    val parsed = runCatching {
        LocalTime.parse(quietStart.value.trim()); LocalTime.parse(quietEnd.value.trim())
    }
    // The parsed LocalTime values are used only for this pass/fail check and are then discarded.
    if (parsed.isFailure) {
        quietError.value = "Use HH:mm times, e.g. 22:00 and 07:00."
    } else {
        quietError.value = null
        // The trimmed strings are sent, not the parsed times. Nothing checks the order, so an
        // overnight window such as 22:00 to 07:00 is accepted.
        vm.setQuietHours(quietStart.value.trim(), quietEnd.value.trim())
    }
}
