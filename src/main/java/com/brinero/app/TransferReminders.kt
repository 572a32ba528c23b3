/*
 * Arms and cancels the broadcast alarms that NotificationScheduler plans, and removes a transfer's
 * posted reminder.
 */
package com.brinero.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat

object TransferReminders {

    /**
     * Arms [pendingIntent] at [atMillis], exact when the app may schedule exact alarms and
     * inexact otherwise. Returns whether the alarm is exact.
     */
    fun setAlarm(context: Context, atMillis: Long, pendingIntent: PendingIntent): Boolean {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()
        if (exact) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
        }
        return exact
    }

    /** Cancels the broadcast alarm armed with [requestCode] and an intent matching [stubIntent]. */
    fun cancelAlarm(context: Context, requestCode: Int, stubIntent: Intent) {
        val pending = PendingIntent.getBroadcast(
            context,
            requestCode,
            stubIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
        pending.cancel()
    }

    /** Removes the posted reminder of [transferId]. */
    fun cancel(context: Context, transferId: Int) {
        NotificationManagerCompat.from(context)
            .cancel(BrineroNotifications.REMINDER_NOTIFICATION_BASE_ID + transferId % 10_000)
    }
}
