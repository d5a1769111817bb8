/*
 * Draws a week header, a strip of day cells and a summary heading for a lazy list, all driven by
 * one shared selected date. The constructor fixes the week's days, start date, events and event
 * dates, so the strip shows a new week only when a new instance is built with new lists. The arrow
 * buttons and the day cells only write to the shared selected state. Every other view that reads
 * that state then recomposes.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentemex.tod.data.Event
import com.rentemex.tod.ui.theme.TodColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * The lists and the set are only read here. The selected state is the single value this item
 * writes.
 */
internal class WeekStripItem(
    private val weekEvents: List<Event>,
    private val weekStart: LocalDate,
    private val selected: MutableState<LocalDate>,
    private val weekDays: List<LocalDate>,
    private val eventDates: Set<LocalDate>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
            // Week strip
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This shifts the selection by seven days and keeps the weekday. A selected
                // Wednesday moves to the previous Wednesday.
                TextButton(onClick = { selected.value = selected.value.minusWeeks(1) }) { Text("‹") }
                // The "MMM d" pattern renders a short month name and day number, such as "Mar 4",
                // using the default locale. The one-fraction weight pushes the two arrows to the
                // row's edges.
                Text(
                    "Week of ${weekStart.format(DateTimeFormatter.ofPattern("MMM d"))}",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { selected.value = selected.value.plusWeeks(1) }) { Text("›") }
            }
            Row {
                weekDays.forEach { d ->
                    val isSelected = d == selected.value
                    val hasEvent = d in eventDates
                    // The order of the cases makes selection win over today. When today is
                    // selected, its cell shows the electric colour, not the sky tint.
                    val bg = when {
                        isSelected -> TodColors.Electric
                        d == LocalDate.now() -> TodColors.SkyTint
                        else -> MaterialTheme.colorScheme.surface
                    }
                    // The outer padding sits outside the clip, which leaves gaps between cells.
                    // The clickable comes after the clip, so the touch ripple keeps the rounded
                    // shape.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(2.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(bg)
                            .clickable { selected.value = d }
                            .padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The "EEE" pattern gives the short weekday name.
                        Text(
                            d.format(DateTimeFormatter.ofPattern("EEE")),
                            style = MaterialTheme.typography.labelSmall,
                            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            d.dayOfMonth.toString(),
                            style = MaterialTheme.typography.titleMedium,
                            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                        )
                        // On a selected cell the dot turns white so it stays visible against the
                        // electric background.
                        if (hasEvent) {
                            // A fixed height with a 1:1 aspect ratio makes a 6 dp circle.
                            Box(
                                modifier = Modifier
                                    .height(6.dp)
                                    .aspectRatio(1f)
                                    .clip(CircleShape)
                                    .background(
                                        if (isSelected) Color.White
                                        else TodColors.Electric
                                    )
                            )
                        }
                    }
                }
            }

            // The plural "s" is dropped only for exactly one event, so the heading reads "1
            // event", "0 events" or "3 events".
            SectionTitle("This week (${weekEvents.size} event${if (weekEvents.size == 1) "" else "s"})")
            // The count heading still shows when the list is empty. This placeholder is added
            // beneath it.
            if (weekEvents.isEmpty()) {
                EmptyState("Nothing this week yet.")
            }
        }
}
