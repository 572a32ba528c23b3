/*
 * Receives a transfer's reminder alarm and hands it to NotificationScheduler.
 */
package com.brinero.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationScheduler.onScheduledAlarm(
            context,
            intent.getIntExtra("transferId", 0),
            intent.getLongExtra(NotificationScheduler.EXTRA_SLOT, 0L),
        )
    }
}
