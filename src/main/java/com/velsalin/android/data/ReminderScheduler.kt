/*
 * Schedules reminders and shows them. schedule packs the id, title and body into a broadcast for
 * ReminderReceiver and sets an alarm. When the alarm fires, the receiver calls showNotification,
 * which ensures the channel exists and posts the notification under the hashed id.
 */
package com.velsalin.android.data

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object ReminderScheduler {
    private const val CHANNEL_ID = "portfolio_events"
    private const val ACTION = "com.velsalin.android.INVESTOR_EVENT"
    internal const val EXTRA_ID = "id"
    internal const val EXTRA_TITLE = "title"
    internal const val EXTRA_BODY = "body"

    fun schedule(
        context: Context,
        id: String,
        title: String,
        body: String,
        atMillis: Long
    ) {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION
            putExtra(EXTRA_ID, id)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
        }
        // The request code is id.hashCode(). Scheduling the same id again matches the existing
        // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new title and body.
        val pending = PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarms = context.getSystemService(AlarmManager::class.java)
        // RTC_WAKEUP reads atMillis as wall-clock epoch milliseconds. The alarm may fire during
        // Doze but is not exact, and it replaces any earlier alarm for the same PendingIntent.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
    }

    fun showNotification(context: Context, id: Int, title: String, body: String) {
        // From Android 13 on, posting needs the POST_NOTIFICATIONS grant. Without it, this method
        // returns silently and nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            )
            if (permission != PackageManager.PERMISSION_GRANTED) return
        }

        // Creating a channel that already exists does nothing new, so this can run before every
        // post.
        createChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        // Any exception from notify is swallowed, so a failed post never reaches the receiver.
        runCatching {
            NotificationManagerCompat.from(context).notify(id, notification)
        }
    }

    private fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "投资事件提醒",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        manager.createNotificationChannel(channel)
    }
}
