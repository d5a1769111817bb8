package com.rentemex.tod.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentemex.tod.ui.theme.TodColors

/**
 * A time of day picked with -/+ buttons: the hour wraps 23 → 0 and back, the minutes step by 15
 * and wrap 45 → 0 and back. The stepper holds no state; it reports the new value and the caller
 * stores it.
 */
@Composable
fun TimeStepper(
    label: String,
    hour: Int,
    minute: Int,
    onHourChange: (Int) -> Unit,
    onMinuteChange: (Int) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            // padStart rather than String.format, so the digits never follow the device locale.
            Text(
                "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}",
                style = MaterialTheme.typography.titleMedium,
                color = TodColors.Electric,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Hour", style = MaterialTheme.typography.labelSmall, color = TodColors.Muted)
            TextButton(onClick = { onHourChange((hour + 23) % 24) }) { Text("-") }
            TextButton(onClick = { onHourChange((hour + 1) % 24) }) { Text("+") }
            Text("Min", style = MaterialTheme.typography.labelSmall, color = TodColors.Muted)
            TextButton(onClick = { onMinuteChange((minute + 45) % 60) }) { Text("-") }
            TextButton(onClick = { onMinuteChange((minute + 15) % 60) }) { Text("+") }
        }
    }
}
