/*
 * Shows the events from the view model as a calendar with three views: a month grid, a week view
 * and a single day, plus an inline form that creates an event on the selected day. CalendarScreen
 * holds the shown month, the selected date and the view mode as remembered state. It derives
 * filtered, time-sorted lists from the event flow and turns each into LazyColumn items for the
 * current mode. A tap on a MonthGrid cell changes the selected date, and every view reads that
 * same date. DayCreateForm checks its input, creates the event through the view model, then
 * schedules a reminder for it.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentemex.tod.data.Event
import com.rentemex.tod.ui.theme.TodColors
import com.rentemex.tod.ui.viewmodel.TodViewModel
import com.rentemex.tod.work.ReminderWorker
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@Composable
fun CalendarScreen(viewModel: TodViewModel, onOpenEvent: (String) -> Unit) {
    val events by viewModel.events.collectAsState()
    // The shown month is kept apart from the selected date, so paging months never changes the
    // selection; only onToday sets both together.
    var month by remember { mutableStateOf(YearMonth.now()) }
    // The holder is kept as well as the delegated var, so WeekStripItem below can be given the
    // same MutableState that selected reads and writes.
    val selectedState = remember { mutableStateOf(LocalDate.now()) }
    var selected by selectedState
    var viewMode by remember { mutableStateOf(CalendarView.MONTH) }
    // One date per event, with duplicates collapsed; MonthGrid uses it only to decide which cells
    // get a dot. It is recomputed only when the events list instance changes.
    val eventDates = remember(events) { events.map { it.startsAt.toLocalDate() }.toSet() }
    // Keyed on both events and selected, so choosing another day or receiving new events rebuilds
    // the list.
    val selectedEvents = remember(events, selected) {
        events.filter { it.startsAt.toLocalDate() == selected }.sortedBy { it.startsAt }
    }
    // Compares dates only, so an event earlier today still counts as upcoming. The list is capped
    // at the five soonest, and it is filtered against the date at recompute time, not live.
    val upcoming = remember(events) {
        events.filter { !it.startsAt.toLocalDate().isBefore(LocalDate.now()) }
            .sortedBy { it.startsAt }.take(5)
    }
    // Weeks start on Sunday
    val weekStart = remember(selected) {
        // dayOfWeek.value runs from Monday 1 to Sunday 7, so % 7 maps Sunday to 0. A Wednesday (3)
        // steps back three days to its Sunday, and a Sunday stays put.
        selected.minusDays((selected.dayOfWeek.value % 7).toLong())
    }
    val weekDays = remember(weekStart) { (0..6).map { weekStart.plusDays(it.toLong()) } }
    // Holds every event in the Sunday-to-Saturday span of weekStart, in time order. The week view
    // counts and lists this, not just the selected day.
    val weekEvents = remember(events, weekDays) {
        events.filter { it.startsAt.toLocalDate() in weekDays }.sortedBy { it.startsAt }
    }

    LazyColumn(modifier = Modifier.padding(16.dp)) {
        item { ViewTabs(viewMode) { viewMode = it } }
        when (viewMode) {
            CalendarView.MONTH -> {
                item {
                    MonthGrid(
                        month = month,
                        selected = selected,
                        eventDates = eventDates,
                        onPrevMonth = { month = month.minusMonths(1) },
                        onNextMonth = { month = month.plusMonths(1) },
                        onToday = { month = YearMonth.now(); selected = LocalDate.now() },
                        onSelect = { selected = it },
                    )
                }
                // Keying by event id keeps each row tied to its event when the list is filtered or
                // re-sorted. An event on the selected day can also be upcoming, so those keys are
                // prefixed to stay unique in the one list.
                items(selectedEvents, key = { it.id }) { EventRow(it, onOpenEvent) }
                item { SectionTitle("Upcoming") }
                items(upcoming, key = { "upcoming:" + it.id }) { EventRow(it, onOpenEvent) }
            }
            CalendarView.WEEK -> {
                item {
                    // invoke() runs with the WeekStripItem result as its receiver. It gets
                    // selectedState itself rather than its current value.
                    with(WeekStripItem(weekEvents, weekStart, selectedState, weekDays, eventDates)) { invoke() }
                    // The heading names the selected day, but the count is for the whole week's
                    // events.
                    SectionTitle("${selected.format(DateTimeFormatter.ofPattern("MMM d"))} — ${weekEvents.size} event(s)")
                }
                items(weekEvents, key = { it.id }) { EventRow(it, onOpenEvent) }
                // The constant key keeps the form's item identity stable while the event rows
                // above it are added or removed.
                item(key = "create") { DayCreateForm(viewModel, selected) }
            }
            CalendarView.DAY -> {
                item {
                    SectionTitle(
                        "${selected.format(DateTimeFormatter.ofPattern("EEEE, MMMM d"))} — ${selectedEvents.size} event(s)",
                    )
                }
                items(selectedEvents, key = { it.id }) { EventRow(it, onOpenEvent) }
                item(key = "create") { DayCreateForm(viewModel, selected) }
            }
        }
    }
}

@Composable
private fun MonthGrid(
    month: YearMonth,
    selected: LocalDate,
    eventDates: Set<LocalDate>,
    onPrevMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onToday: () -> Unit,
    onSelect: (LocalDate) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onPrevMonth) { Text("<") }
        Text(
            month.format(MONTH_FMT),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        TextButton(onClick = onNextMonth) { Text(">") }
        TextButton(onClick = onToday) { Text("Today") }
    }
    Row(verticalAlignment = Alignment.Top) {
        listOf(S_LETTER, M_LETTER, T_LETTER, W_LETTER, TH_LETTER, F_LETTER, SAT_LETTER).forEach {
            Text(
                it,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    // Number of empty cells before the 1st, with Sunday as the first column
    val firstOffset = month.atDay(1).dayOfWeek.value % 7
    val daysInMonth = month.lengthOfMonth()
    // This holds the leading blanks plus one cell per day, split into rows of 7, so the last row
    // can be shorter. A month starting on Wednesday (offset 3) with 31 days gives 34 cells: four
    // full rows and a row of 6, which is padded with blanks to stay under its weekday columns.
    val cells = (0 until firstOffset + daysInMonth).toList().chunked(7)
    for (week in cells) {
        Row(verticalAlignment = Alignment.Top) {
            for (cell in week) {
                // With offset 3, cell 3 gives day 1 and cell 33 gives day 31. Blank cells give
                // zero or less, but that value is never used for them.
                val day = cell - firstOffset + 1
                if (cell < firstOffset) {
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f))
                } else {
                    val date = month.atDay(day)
                    val hasEvent = date in eventDates
                    val isSelected = date == selected
                    // Read per cell on each composition, so the highlight follows the device date
                    // without any stored state.
                    val isToday = date == LocalDate.now()
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .padding(2.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    // Selection wins over today, so a selected today shows the
                                    // selected colour.
                                    isSelected -> TodColors.Electric
                                    isToday -> TodColors.SkyTint
                                    else -> MaterialTheme.colorScheme.surface
                                },
                            )
                            .clickable { onSelect(date) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                day.toString(),
                                color = if (isSelected) Color.White
                                else MaterialTheme.colorScheme.onSurface,
                            )
                            // The dot flips to white on the selected cell so it stays visible
                            // against the selected background.
                            if (hasEvent) {
                                Box(
                                    modifier = Modifier
                                        .height(6.dp)
                                        .aspectRatio(1f)
                                        .clip(CircleShape)
                                        .background(if (isSelected) Color.White else TodColors.Electric),
                                )
                            }
                        }
                    }
                }
            }
            // Pads a short final row so its cells keep the same width and column as the full rows
            // above.
            repeat(7 - week.size) { Box(modifier = Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun DayCreateForm(viewModel: TodViewModel, selected: LocalDate) {
    val context = LocalContext.current
    val quietHours by viewModel.quietHours.collectAsState()
    // Keyed on selected, so picking another day resets every field and any error.
    var name by remember(selected) { mutableStateOf("") }
    var timeText by remember(selected) { mutableStateOf("18:30") }
    var location by remember(selected) { mutableStateOf("") }
    // null is the one-off choice. Otherwise it holds the mode string that is passed to createEvent
    // as recurrenceRule.
    var recurrence by remember(selected) { mutableStateOf<String?>(null) }
    var error by remember(selected) { mutableStateOf<String?>(null) }
    SectionTitle("\uff0b New event on " + selected.format(DateTimeFormatter.ofPattern("MMM d")))
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Name") },
    )
    OutlinedTextField(
        value = timeText,
        onValueChange = { timeText = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Time (HH:mm, 24h)") },
    )
    OutlinedTextField(
        value = location,
        onValueChange = { location = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Location") },
    )
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair is a recurrence value and its button label. The button matching the current
        // value is drawn filled, and tapping sets that value.
        listOf(
            null to ONE_OFF,
            "monthly" to MONTHLY,
            "holidays" to HOLIDAYS,
        ).forEach { (mode, label) ->
            TextButton(
                onClick = { recurrence = mode },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = if (recurrence == mode) Color.White else TodColors.Electric,
                ),
                modifier = Modifier.background(
                    if (recurrence == mode) TodColors.Electric else Color.White,
                    RoundedCornerShape(20.dp),
                ),
            ) { Text(label) }
        }
    }
    // error is a delegated var, so it is not smart-cast after the null check and needs the
    // assertion.
    if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error)
    Button(
        onClick = {
            if (name.isBlank() || location.isBlank()) {
                // Whitespace-only input counts as missing. Validation stops at the first failure
                // and shows one message.
                error = "Name and location are required."
                return@Button
            }
            val startsAt = runCatching {
                LocalDateTime.of(selected, LocalTime.parse(timeText.trim()))
            }.getOrNull() ?: run {
                error = "Check the time (HH:mm, e.g. 18:30)."
                return@Button
            }
            val event = viewModel.createEvent(
                name.trim(),
                startsAt,
                location.trim(),
                "",
                recurrenceRule = recurrence,
            )
            ReminderWorker.scheduleFor(context, event.id, event.name, event.startsAt, quietHours)
            name = ""
            location = ""
            error = null
        },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) { Text("Save") }
}

@Composable
private fun EventRow(event: Event, onOpenEvent: (String) -> Unit) {
    // A tap reports only the event id; the caller decides what opening it means.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable { onOpenEvent(event.id) },
        shape = RoundedCornerShape(24.dp),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(TodColors.ElectricGradient),
                contentAlignment = Alignment.Center,
            ) {
                // The badge shows only the day of the month; the full weekday, date and time are
                // in the text beside it.
                Text(event.startsAt.dayOfMonth.toString(), color = Color.White, style = MaterialTheme.typography.titleLarge)
            }
            Column {
                Text(event.name, style = MaterialTheme.typography.titleMedium)
                Text(event.startsAt.format(DAY_FMT), color = TodColors.Electric, style = MaterialTheme.typography.bodyMedium)
                Text(event.location, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Built with ofPattern and no locale, so these formatters use the default locale for month and
 * weekday names.
 */
private val MONTH_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM yyyy")
/**
 * Gives the short weekday, short month and day, then a 12-hour time with no leading zero and an
 * AM/PM marker.
 */
private val DAY_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, MMM d • h:mm a")
private val TIME_ONLY_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")
/**
 * Labels for the recurrence buttons, shown in the order of DayCreateForm's list.
 */
private const val ONE_OFF = "One-off"
private const val MONTHLY = "Monthly"
private const val HOLIDAYS = "Holidays"
/**
 * Header letters in Sunday-first order to match firstOffset. Tuesday and Thursday both show T, and
 * Saturday and Sunday both show S.
 */
private const val S_LETTER = "S"
private const val M_LETTER = "M"
private const val T_LETTER = "T"
private const val W_LETTER = "W"
private const val TH_LETTER = "T"
private const val F_LETTER = "F"
private const val SAT_LETTER = "S"
