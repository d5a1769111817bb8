/*
 * Schedules event reminders as one-time WorkManager jobs and, when a job runs, posts the reminder
 * unless the current time falls in quiet hours. scheduleFor works out two fire times, skips any
 * already past, and enqueues each remaining one with a delay, a tag and its input data. doWork
 * reads that data back, runs the isQuietTime check and then calls
 * TodNotificationHelper.postReminder. Quiet hours are copied into each job when it is scheduled,
 * so changing them later does not affect jobs that are already queued.
 */
package com.rentemex.tod.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.rentemex.tod.data.isQuietTime
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

class ReminderWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A job without an event id or name fails and is not retried.
        val eventId = inputData.getString(KEY_EVENT_ID) ?: return Result.failure()
        val eventName = inputData.getString(KEY_EVENT_NAME) ?: return Result.failure()
        val whenDescription = inputData.getString(KEY_WHEN).orEmpty()
        val quietStart = inputData.getString(KEY_QUIET_START)
        val quietEnd = inputData.getString(KEY_QUIET_END)

        // Reminders falling inside quiet hours are dropped silently.
        if (isQuietTime(quietStart, quietEnd, LocalTime.now())) {
            return Result.success()
        }

        TodNotificationHelper.postReminder(applicationContext, eventId, eventName, whenDescription)
        return Result.success()
    }

    companion object {
        private const val KEY_EVENT_ID = "event_id"
        const val KEY_EVENT_NAME = "event_name"
        const val KEY_WHEN = "when"
        const val KEY_QUIET_START = "quiet_start"
        const val KEY_QUIET_END = "quiet_end"

        const val CHANNEL_ID = "tod_reminders"

        /**
         * Schedules day-before (18:00) and morning-of (09:00) reminders for the given event.
         * Reminders whose time has already passed are skipped.
         */
        fun scheduleFor(
            context: Context,
            eventId: String,
            eventName: String,
            startsAt: LocalDateTime,
            quietHours: Pair<String, String>? = null
        ) {
            // withHour and withMinute keep the seconds. For an event at 14:30:45 on Saturday, this
            // gives Friday 18:00:45 and Saturday 09:00:45.
            val dayBefore = startsAt.minusDays(1).withHour(18).withMinute(0)
            val morningOf = startsAt.withHour(9).withMinute(0)
            val targets = listOf(
                dayBefore to "is tomorrow \u2014 don't forget!",
                morningOf to "is today!"
            )

            targets.forEach { (fireAt, leadText) ->
                val delayMin = Duration.between(LocalDateTime.now(), fireAt).toMinutes()
                if (delayMin > 0) {
                    val data = workDataOf(
                        KEY_EVENT_ID to eventId,
                        KEY_EVENT_NAME to eventName,
                        KEY_WHEN to leadText
                    )
                    // The data is copied into a builder so the quiet-hour keys can be added only
                    // when quietHours is given.
                    val builder = Data.Builder().putAll(data)
                    if (quietHours != null) {
                        builder.putString(KEY_QUIET_START, quietHours.first)
                        builder.putString(KEY_QUIET_END, quietHours.second)
                    }
                    // Both requests for an event share this tag. enqueue is not unique work, so
                    // calling scheduleFor twice for the same event queues duplicate reminders.
                    val request = OneTimeWorkRequestBuilder<ReminderWorker>()
                        .setInitialDelay(delayMin, TimeUnit.MINUTES)
                        .setInputData(builder.build())
                        .addTag("tod-reminder-$eventId")
                        .build()
                    WorkManager.getInstance(context).enqueue(request)
                }
            }
        }
    }
}
