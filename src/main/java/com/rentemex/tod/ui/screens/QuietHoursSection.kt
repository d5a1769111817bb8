/*
 * Shows the quiet-hours settings and turns each user edit into a whole new NotificationPreferences
 * sent to the view model. The composable keeps no state of its own. Every callback copies
 * prefsState.value, swaps in a quietHours copy with one field changed, and passes the result to
 * updateNotificationPreferences. The screen only shows the change once prefsState is updated and
 * recomposition runs.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentemex.tod.data.NotificationPreferences
import com.rentemex.tod.ui.viewmodel.TodViewModel

/**
 * Emits several siblings without a wrapping container, so the caller's layout decides how they
 * stack.
 */
@Composable
internal fun QuietHoursSection(
    viewModel: TodViewModel,
    prefsState: State<NotificationPreferences>,
) {
    TodEyebrow("Quiet hours")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column the width left after the Switch, so a long subtitle wraps
        // instead of pushing the switch out of the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = "No pings at night",
                style = MaterialTheme.typography.titleMedium,
            )
            // The subtitle reads the same enabled flag as the Switch, so the two always agree
            // within one composition.
            Text(
                text = if (prefsState.value.quietHours.enabled) {
                    "Quiet ${prefsState.value.quietHours.label()} \u2014 held, never lost."
                } else {
                    "Off \u2014 pings come through any time."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = prefsState.value.quietHours.enabled,
            onCheckedChange = { enabled ->
                viewModel.updateNotificationPreferences(
                    prefs = prefsState.value.copy(
                        quietHours = prefsState.value.quietHours.copy(enabled = enabled),
                    ),
                )
            },
        )
    }
    // While disabled, these controls are not shown, but their stored values are left untouched.
    if (prefsState.value.quietHours.enabled) {
        TimeStepper(
            label = "Quiet from",
            hour = prefsState.value.quietHours.startHour,
            minute = prefsState.value.quietHours.startMinute,
            onHourChange = { hour ->
                viewModel.updateNotificationPreferences(
                    prefs = prefsState.value.copy(
                        quietHours = prefsState.value.quietHours.copy(startHour = hour),
                    ),
                )
            },
            onMinuteChange = { minute ->
                viewModel.updateNotificationPreferences(
                    prefs = prefsState.value.copy(
                        quietHours = prefsState.value.quietHours.copy(startMinute = minute),
                    ),
                )
            },
        )
        // Each stepper writes only its own hour or minute field, and no order between start and
        // end is checked here.
        TimeStepper(
            label = "Quiet until",
            hour = prefsState.value.quietHours.endHour,
            minute = prefsState.value.quietHours.endMinute,
            onHourChange = { hour ->
                viewModel.updateNotificationPreferences(
                    prefs = prefsState.value.copy(
                        quietHours = prefsState.value.quietHours.copy(endHour = hour),
                    ),
                )
            },
            onMinuteChange = { minute ->
                viewModel.updateNotificationPreferences(
                    prefs = prefsState.value.copy(
                        quietHours = prefsState.value.quietHours.copy(endMinute = minute),
                    ),
                )
            },
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Let an organizer's urgent message through",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // This switch uses the same copy pattern, changing only allowOrganizerUrgent inside
            // quietHours.
            Switch(
                checked = prefsState.value.quietHours.allowOrganizerUrgent,
                onCheckedChange = { allow ->
                    viewModel.updateNotificationPreferences(
                        prefs = prefsState.value.copy(
                            quietHours = prefsState.value
                                .quietHours
                                .copy(allowOrganizerUrgent = allow),
                        ),
                    )
                },
            )
        }
        // This note sits under the urgent switch and only shows while quiet hours are enabled.
        Text(
            text = "Off by default \u2014 quiet hours hold everything unless you opt in.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
