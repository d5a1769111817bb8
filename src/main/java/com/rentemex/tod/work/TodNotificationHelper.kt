/*
 * Posts the app's local notifications through the system NotificationManager and keeps no state of
 * its own. Each posting path first calls ensureChannels. It then builds a NotificationCompat whose
 * tap reopens MainActivity with a route string in the intent extras. Single notifications take
 * their channel from their kind and reminder flag. Digests always use the digest channel and one
 * fixed id. Reminders are turned into a TodNotification and sent through post. Every posted
 * notification shares GROUP_KEY, so the system can bundle them.
 */
package com.rentemex.tod.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.rentemex.tod.MainActivity
import com.rentemex.tod.data.NotificationKind
import com.rentemex.tod.data.TodNotification
import com.rentemex.tod.data.reminderNotification
import java.time.ZoneId

/**
 * Builds and posts local notifications: channels, deep links (via [EXTRA_ROUTE]),
 * consolidated "Your TODD rundown" digests, and dinner reminders.
 */
object TodNotificationHelper {

    /**
     * These ids are the keys the system stores each channel and its user settings under.
     */
    const val CHANNEL_CHAT = "tod_chat"
    const val CHANNEL_EVENTS = "tod_events"
    const val CHANNEL_REMINDERS = "tod_reminders"
    const val CHANNEL_DIGEST = "tod_digest"
    const val GROUP_KEY = "tod_group"
    /**
     * Extra key that carries the route string to MainActivity when a notification is tapped.
     */
    const val EXTRA_ROUTE = "tod_route"

    /**
     * Creating a channel whose id already exists does not recreate it or reset the user's choices,
     * so calling this before every post is harmless.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        listOf(
            NotificationChannel(
                CHANNEL_CHAT,
                "Chat",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "New messages — group chat and per-event threads" },
            NotificationChannel(
                CHANNEL_EVENTS,
                "Events & bring-list",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "New events, RSVPs, claims, guests" },
            NotificationChannel(
                CHANNEL_REMINDERS,
                "Dinner reminders",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "Day-before and morning-of reminders" },
            NotificationChannel(
                CHANNEL_DIGEST,
                "Your TODD rundown",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "One catch-up summary instead of a pile of pings" },
        ).forEach { manager.createNotificationChannel(it) }
    }

    /**
     * The branch order matters: isReminder is checked first, so a reminder goes to the reminders
     * channel whatever its kind. Any kind not named here falls through to the events channel.
     */
    fun channelIdFor(notification: TodNotification): String = when {
        notification.isReminder -> CHANNEL_REMINDERS
        notification.kind == NotificationKind.DIGEST -> CHANNEL_DIGEST
        notification.kind == NotificationKind.CHAT_GROUP ||
            notification.kind == NotificationKind.CHAT_EVENT -> CHANNEL_CHAT
        else -> CHANNEL_EVENTS
    }

    /**
     * The request code comes from the route's hash, so different routes get separate
     * PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same route is used again.
     */
    private fun deepLinkIntent(context: Context, route: String): PendingIntent =
        PendingIntent.getActivity(
            context,
            route.hashCode(),
            Intent(context, MainActivity::class.java).apply {
                putExtra(EXTRA_ROUTE, route)
                // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top receives this
                // intent via onNewIntent instead of a new instance being stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Post a single notification in the shared group. */
    fun post(context: Context, notification: TodNotification) {
        ensureChannels(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val built: Notification = NotificationCompat.Builder(context, channelIdFor(notification))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
            .setContentIntent(deepLinkIntent(context, notification.route()))
            .setAutoCancel(true)
            .setGroup(GROUP_KEY)
            .setWhen(notification.createdAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            .build()
        // The id is the hash of the notification's own id, so posting the same notification again
        // replaces it instead of adding a duplicate.
        manager.notify(notification.id.hashCode(), built)
    }

    /** Post one consolidated rundown covering many newer notifications. */
    fun postDigest(context: Context, digestTitle: String, digestBody: String) {
        ensureChannels(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val built: Notification = NotificationCompat.Builder(context, CHANNEL_DIGEST)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(digestTitle)
            .setContentText(digestBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(digestBody))
            .setContentIntent(deepLinkIntent(context, "notifications"))
            .setAutoCancel(true)
            .setGroup(GROUP_KEY)
            .build()
        // A fixed id means each new digest replaces the previous one, leaving at most one rundown
        // on screen.
        manager.notify("tod-digest".hashCode(), built)
    }

    /** Post a day-before / morning-of dinner reminder; "tomorrow" in [whenText] marks the day-before one. */
    fun postReminder(context: Context, eventId: String, eventName: String, whenText: String) {
        // The check is case-sensitive: "tomorrow at 7" sets the day-before flag, while "Tomorrow
        // at 7" does not.
        post(context, reminderNotification(eventId, eventName, whenText.contains("tomorrow")))
    }

    /** Cancel everything we've posted. */
    fun cancelAll(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This removes every notification this app has posted, digest included, but leaves the
        // channels in place.
        manager.cancelAll()
    }
}
