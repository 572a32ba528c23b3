/*
 * Receives the periodic balance alarm and hands it to NotificationScheduler.
 */
package com.brinero.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BalanceReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationScheduler.onBalanceAlarm(
            context,
            intent.getLongExtra(NotificationScheduler.EXTRA_SCHEDULED_FOR, 0L),
        )
    }
}
