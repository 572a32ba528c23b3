/*
 * Keeps Android alarms in line with the user's notification settings: a repeating balance alarm
 * and one reminder alarm per pending transfer. resyncAll and scheduleTransfer work out the next
 * fire time with NotificationScheduleMath, record it in NotificationSettingsStore, and arm a
 * broadcast PendingIntent. The receivers then call onBalanceAlarm or onScheduledAlarm. These post
 * the notification, record which slot was notified so a repeated delivery is not posted twice, and
 * re-arm. afterTransaction and voiceBalance post balance notifications straight away and use no
 * alarms.
 */
package com.brinero.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Arms and reconciles alarms for [BrineroNotificationSettings]. Free tier silently clamps premium-only
 * modes (does not mutate stored Premium prefs).
 */
object NotificationScheduler {

    /**
     * The cancel stub and the armed PendingIntent must share this action and the same receiver
     * class, because PendingIntent matching compares action and component, not extras.
     */
    const val ACTION_BALANCE_TICK = "com.brinero.app.action.BALANCE_TICK"
    const val EXTRA_SCHEDULED_FOR = "scheduledForMillis"
    const val EXTRA_SLOT = "slotMillis"

    private const val TAG = "BrineroNotifSched"
    private const val REQ_BALANCE = 7001
    /**
     * A transfer's request code is this base plus its id, so each transfer gets its own
     * PendingIntent. cancelTransferAlarm must rebuild the same sum to reach it.
     */
    private const val REQ_TRANSFER_BASE = 100_000

    fun settings(context: Context): BrineroNotificationSettings =
        NotificationSettingsStore.load(context)

    /**
     * Returns a copy and never saves, so stored Premium choices come back once premium is active
     * again. For example, a free user with scheduledMode "timesPerDay" and balanceMode "interval"
     * is scheduled as "once" and "voiceOnly".
     */
    fun effectiveSettings(context: Context): BrineroNotificationSettings {
        val premium = EntitlementStore.isPremium(context)
        val raw = settings(context)
        if (premium) return raw
        return raw.copy(
            balanceMode = if (raw.balanceMode == "interval") {
                "voiceOnly"
            } else {
                raw.balanceMode
            },
            scheduledMode = if (raw.scheduledMode == "interval" ||
                raw.scheduledMode == "timesPerDay"
            ) {
                "once"
            } else {
                raw.scheduledMode
            },
        )
    }

    /**
     * Both syncs use the same clamped settings. Any exception is logged and swallowed, so a
     * failure in the balance step also skips the transfer step.
     */
    fun resyncAll(context: Context) {
        try {
            val settings = effectiveSettings(context)
            syncBalanceAlarm(context, settings)
            syncTransferAlarms(context, settings)
        } catch (e: Exception) {
            Log.w(TAG, "resyncAll failed", e)
        }
    }

    /**
     * The stored next time is passed in so an existing schedule can carry on rather than restart
     * from now. A null result means no balance alarm applies, so any armed one is cancelled.
     */
    private fun syncBalanceAlarm(context: Context, settings: BrineroNotificationSettings) {
        val existingNext = NotificationSettingsStore.balanceNextAt(context)
        val nextAt = NotificationScheduleMath.nextBalanceFire(
            settings = settings,
            storedNextMillis = existingNext,
            nowMillis = System.currentTimeMillis(),
        )
        if (nextAt == null) {
            cancelBalanceAlarm(context)
            return
        }
        // Saved before arming so onBalanceAlarm can fall back to it when the intent carries no
        // scheduled time.
        NotificationSettingsStore.setBalanceNextAt(context, nextAt)
        val pending = balancePendingIntent(context, nextAt)
        val exact = TransferReminders.setAlarm(context, nextAt, pending)
        Log.i(TAG, "Balance alarm at $nextAt (exact=$exact, mode=${settings.balanceMode})")
    }

    /**
     * Compares the ids recorded on the last sync with the currently pending transfers, so alarms
     * for removed transfers are cancelled even though the database no longer lists them.
     */
    private fun syncTransferAlarms(context: Context, settings: BrineroNotificationSettings) {
        val incoming = BrineroDb.readAllPending(context)
        val incomingIds = incoming.map { it.id }.toSet()
        val known = NotificationSettingsStore.knownTransferIds(context)

        (known - incomingIds).forEach { staleId ->
            cancelTransferAlarm(context, staleId)
            NotificationSettingsStore.clearNotifiedSlot(context, staleId)
        }

        incoming.forEach { r -> scheduleTransfer(context, settings, r) }
        // Written last, because the stale set above depends on the previous value.
        NotificationSettingsStore.setKnownTransferIds(context, incomingIds)
    }

    fun scheduleTransfer(
        context: Context,
        settings: BrineroNotificationSettings,
        transfer: BrineroDb.PendingReminder,
    ) {
        // A transfer whose source account is filtered out keeps no alarm, including one armed
        // earlier.
        if (!settings.allowsAccount(transfer.sourceAccountId)) {
            cancelTransferAlarm(context, transfer.id)
            return
        }
        // Returns 0 when this transfer has never been notified. The value lets the plan be chosen
        // relative to the slot already posted.
        val lastNotified = NotificationSettingsStore.lastNotifiedSlot(context, transfer.id)
        val plan = NotificationScheduleMath.nextScheduledFire(
            settings = settings,
            dueMillis = transfer.dueMillis,
            nowMillis = System.currentTimeMillis(),
            lastNotifiedSlotMillis = lastNotified,
        )
        if (plan == null) {
            cancelTransferAlarm(context, transfer.id)
            return
        }
        // The slot travels in the intent so onScheduledAlarm can check it against the stored
        // last-notified slot.
        val pending = transferPendingIntent(context, transfer, plan.slotMillis)
        val exact = TransferReminders.setAlarm(context, plan.fireAtMillis, pending)
        Log.i(
            TAG,
            "Transfer ${transfer.id} reminder at ${plan.fireAtMillis} slot=${plan.slotMillis} exact=$exact mode=${settings.scheduledMode}",
        )
    }

    /**
     * The stub carries no extras because matching ignores them. The request code and action must
     * match transferPendingIntent.
     */
    fun cancelTransferAlarm(context: Context, transferId: Int) {
        val stub = Intent(context, ReminderReceiver::class.java).apply {
            action = "com.brinero.app.action.REMIND_TRANSFER"
        }
        TransferReminders.cancelAlarm(context, REQ_TRANSFER_BASE + transferId, stub)
        TransferReminders.cancel(context, transferId)
    }

    /**
     * Takes the union of recorded and live ids, so it reaches both stale alarms and ones armed
     * since the last sync. Stored slots and known ids are left untouched.
     */
    fun cancelAllAlarms(context: Context) {
        try {
            cancelBalanceAlarm(context)
            val known = NotificationSettingsStore.knownTransferIds(context)
            val live = BrineroDb.readAllPending(context).map { it.id }.toSet()
            (known + live).forEach { cancelTransferAlarm(context, it) }
        } catch (e: Exception) {
            Log.w(TAG, "cancelAllAlarms failed", e)
        }
    }

    private fun cancelBalanceAlarm(context: Context) {
        val stub = Intent(context, BalanceReminderReceiver::class.java).apply {
            action = ACTION_BALANCE_TICK
        }
        TransferReminders.cancelAlarm(context, REQ_BALANCE, stub)
    }

    /**
     * FLAG_UPDATE_CURRENT swaps in the new extras on the single balance PendingIntent, so
     * re-arming replaces the earlier alarm rather than adding one.
     */
    private fun balancePendingIntent(context: Context, scheduledForMillis: Long): PendingIntent {
        val intent = Intent(context, BalanceReminderReceiver::class.java).apply {
            action = ACTION_BALANCE_TICK
            putExtra(EXTRA_SCHEDULED_FOR, scheduledForMillis)
        }
        return PendingIntent.getBroadcast(
            context,
            REQ_BALANCE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun transferPendingIntent(
        context: Context,
        transfer: BrineroDb.PendingReminder,
        slotMillis: Long,
    ): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = "com.brinero.app.action.REMIND_TRANSFER"
            putExtra("transferId", transfer.id)
            putExtra("label", transfer.label)
            putExtra("amountMinor", transfer.amountMinor)
            putExtra(EXTRA_SLOT, slotMillis)
        }
        return PendingIntent.getBroadcast(
            context,
            REQ_TRANSFER_BASE + transfer.id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Does nothing unless the clamped mode is still "interval", so a downgrade or mode change
     * stops the chain without re-arming.
     */
    fun onBalanceAlarm(context: Context, scheduledForMillis: Long) {
        val settings = effectiveSettings(context)
        if (settings.balanceMode != "interval") return
        val now = System.currentTimeMillis()
        // Uses the intent's time, or else the stored next time. If both are 0, the slot stays 0:
        // no dedup check runs, no bucket is recorded, and the next time is advanced from now.
        val slot = scheduledForMillis.takeIf { it > 0L } ?: NotificationSettingsStore.balanceNextAt(context)
        if (slot > 0L) {
            val lastBucket = NotificationSettingsStore.balanceLastBucket(context)
            // A slot at or before the last posted bucket is a repeat delivery. It is only
            // re-armed, not posted again.
            if (lastBucket >= slot) {
                syncBalanceAlarm(context, settings)
                return
            }
        }
        val balance = BrineroDb.readFilteredTotalMinor(context, settings.accountIds)
        if (balance != null) {
            BrineroNotifications.postMaskedBalanceNotification(
                context = context,
                balanceMinor = balance,
                notificationId = 1003,
                title = if (BrineroDb.language(context) == "ar") "رصيد فلوسي" else "Brinero balance",
            )
        } else {
            Log.i(TAG, "Periodic balance skipped: no DB total / empty account filter")
        }
        // Recorded even when nothing was posted for lack of a total, so that slot is not retried.
        slot.takeIf { it > 0L }?.let { NotificationSettingsStore.setBalanceLastBucket(context, it) }
        val anchor = if (slot > 0L) slot else now
        // Advancing from the slot rather than now keeps the cadence fixed when delivery runs late.
        val nextAt = NotificationScheduleMath.advanceBalanceSchedule(settings, anchor, now)
        NotificationSettingsStore.setBalanceNextAt(context, nextAt)
        val pending = balancePendingIntent(context, nextAt)
        TransferReminders.setAlarm(context, nextAt, pending)
    }

    fun onScheduledAlarm(context: Context, transferId: Int, slotMillis: Long) {
        val settings = effectiveSettings(context)
        // Returns without re-arming when the mode is off.
        if (settings.scheduledMode == "off") return
        // If the transfer is no longer pending, its alarm and slot record are dropped.
        val transfer = BrineroDb.readPendingById(context, transferId) ?: run {
            cancelTransferAlarm(context, transferId)
            NotificationSettingsStore.clearNotifiedSlot(context, transferId)
            return
        }
        // A filtered-out account leaves the alarm unarmed here, and nothing re-arms it until a
        // later sync.
        if (!settings.allowsAccount(transfer.sourceAccountId)) return

        // Falls back to the current time when the intent has no slot. Such a call is never treated
        // as a repeat of an earlier slot.
        val slot = slotMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        val lastSlot = NotificationSettingsStore.lastNotifiedSlot(context, transferId)
        if (lastSlot >= slot) {
            scheduleTransfer(context, settings, transfer)
            return
        }

        // Recorded before rescheduling so the next plan sees this slot as already notified.
        NotificationSettingsStore.setLastNotifiedSlot(context, transferId, slot)
        // Rescheduled before posting: with no slot left, scheduleTransfer cancels the alarm and
        // the posted reminder, which would take this one down with it.
        scheduleTransfer(context, settings, transfer)
        BrineroNotifications.postReminderNotification(
            context = context,
            transferId = transfer.id,
            label = transfer.label,
            amountMinor = transfer.amountMinor,
        )
    }

    /**
     * Reads the stored settings without the free-tier clamp. Returns true only when a notification
     * was posted. A null accountId skips the account check.
     */
    fun afterTransaction(context: Context, jsBalanceMinor: Long?, accountId: Int? = null): Boolean {
        val settings = settings(context)
        if (!settings.notifyAfterTransaction) return false
        if (accountId != null && !settings.allowsAccount(accountId)) return false
        val dbTotal = BrineroDb.readFilteredTotalMinor(context, settings.accountIds)
        // With an account filter set, the JS total is ignored.
        val useJsTotal = settings.accountIds != null
        // When neither source yields a total, nothing is posted and the call returns false.
        val total = NotificationBalanceResolver.resolveTotal(dbTotal, if (useJsTotal) null else jsBalanceMinor)
            ?: return false
        BrineroNotifications.postMaskedBalanceNotification(
            context = context,
            balanceMinor = total,
            notificationId = 1001,
            title = if (BrineroDb.language(context) == "ar")
                "فلوسي — تم حفظ المعاملة"
            else
                "Brinero — transaction saved",
        )
        return true
    }

    /**
     * Returns false when voice balance is not allowed or no total is available, and true after
     * posting.
     */
    fun voiceBalance(context: Context, jsBalanceMinor: Long?, accountLabel: String? = null): Boolean {
        val settings = settings(context)
        if (!settings.balanceNotificationAllowed("voice")) return false
        // With no account label, the total is resolved the same way as in afterTransaction,
        // honouring the account filter.
        val total = if (accountLabel.isNullOrBlank()) {
            val dbTotal = BrineroDb.readFilteredTotalMinor(context, settings.accountIds)
            val useJsTotal = settings.accountIds != null
            NotificationBalanceResolver.resolveTotal(
                dbTotal,
                if (useJsTotal) null else jsBalanceMinor,
            ) ?: return false
        } else {
            // Specific account: use the JS-computed per-account balance.
            jsBalanceMinor ?: return false
        }

        // Any value other than "masked" posts the visible variant. The title names the account
        // when a label is given and uses Arabic when the language is "ar".
        val masked = settings.voiceBalanceVisibility == "masked"
        val arabic = BrineroDb.language(context) == "ar"
        if (masked) {
            val title = if (accountLabel.isNullOrBlank()) {
                if (arabic) "رصيدك في فلوسي" else "Your Brinero balance"
            } else if (arabic) {
                "رصيد $accountLabel"
            } else {
                "$accountLabel balance"
            }
            BrineroNotifications.postMaskedBalanceNotification(
                context = context,
                balanceMinor = total,
                notificationId = 1002,
                title = title,
                accountLabel = accountLabel,
            )
        } else {
            BrineroNotifications.postVisibleBalanceNotification(
                context = context,
                balanceMinor = total,
                accountLabel = accountLabel,
            )
        }
        return true
    }
}
