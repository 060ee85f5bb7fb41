/*
 * Handles the alarm broadcast that ReminderScheduler.schedule sets up and posts its notification.
 * The hash of the id string is used as the notification id, and fallback text fills in a missing
 * title or body.
 */
package com.velsalin.android.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ReminderScheduler.showNotification(
            context = context,
            id = intent.getStringExtra(ReminderScheduler.EXTRA_ID).orEmpty().hashCode(),
            title = intent.getStringExtra(ReminderScheduler.EXTRA_TITLE) ?: "投资事件提醒",
            body = intent.getStringExtra(ReminderScheduler.EXTRA_BODY) ?: "请检查你的投资组合。"
        )
    }
}
