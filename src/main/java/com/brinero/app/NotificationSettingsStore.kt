/*
 * Keeps two kinds of data in one private SharedPreferences file: the user's notification settings,
 * and the alarm bookkeeping that the scheduler and receivers share. That bookkeeping is the next
 * balance time, the last balance bucket, a last-notified slot per transfer, and the set of
 * transfer ids seen on the last sync. Settings go through BrineroNotificationSettings.sanitize on
 * load. Every write uses commit, so values are on disk before an alarm is armed from them.
 */
package com.brinero.app

import android.content.Context

/** SharedPreferences store for notification settings and alarm state used by alarm receivers. */
object NotificationSettingsStore {
    private const val PREFS = "brinero_prefs"
    private const val KEY_BALANCE_NEXT = "notif_balance_next_at"
    private const val KEY_BALANCE_LAST_BUCKET = "notif_balance_last_bucket"
    private const val KEY_NOTIFIED_PREFIX = "notif_sched_notified_"
    private const val KEY_KNOWN_TRANSFER_IDS = "notif_known_transfer_ids"

    private const val KEY_BALANCE_MODE = "notif_balance_mode"
    private const val KEY_BALANCE_INTERVAL = "notif_balance_interval_hours"
    private const val KEY_VOICE_VISIBILITY = "notif_voice_visibility"
    private const val KEY_SCHEDULED_MODE = "notif_scheduled_mode"
    private const val KEY_SCHEDULED_INTERVAL = "notif_scheduled_interval_hours"
    private const val KEY_SCHEDULED_TIMES = "notif_scheduled_times_per_day"
    private const val KEY_AFTER_TX = "notif_after_transaction"
    /**
     * This flag keeps "no filter" (null) apart from "filter with no accounts" (an empty list),
     * which a single string could not tell apart.
     */
    private const val KEY_ACCOUNT_IDS_SET = "notif_account_ids_set"
    private const val KEY_ACCOUNT_IDS = "notif_account_ids"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Keys that are absent come through as null for sanitize to resolve. The fallback passed to
     * getInt or getBoolean is not reached, because presence is checked first.
     */
    fun load(context: Context): BrineroNotificationSettings {
        val p = prefs(context)
        val accountSet = p.getBoolean(KEY_ACCOUNT_IDS_SET, false)
        val accounts = if (!accountSet) {
            null
        } else {
            (p.getString(KEY_ACCOUNT_IDS, "") ?: "")
                .split(",")
                .mapNotNull { it.trim().toIntOrNull() }
        }
        return BrineroNotificationSettings.sanitize(
            balanceMode = p.getString(KEY_BALANCE_MODE, null),
            balanceIntervalHours = if (p.contains(KEY_BALANCE_INTERVAL)) {
                p.getInt(KEY_BALANCE_INTERVAL, 4)
            } else {
                null
            },
            voiceBalanceVisibility = p.getString(KEY_VOICE_VISIBILITY, null),
            scheduledMode = p.getString(KEY_SCHEDULED_MODE, null),
            scheduledIntervalHours = if (p.contains(KEY_SCHEDULED_INTERVAL)) {
                p.getInt(KEY_SCHEDULED_INTERVAL, 4)
            } else {
                null
            },
            scheduledTimesPerDay = if (p.contains(KEY_SCHEDULED_TIMES)) {
                p.getInt(KEY_SCHEDULED_TIMES, 3)
            } else {
                null
            },
            notifyAfterTransaction = if (p.contains(KEY_AFTER_TX)) {
                p.getBoolean(KEY_AFTER_TX, true)
            } else {
                null
            },
            accountIds = accounts,
        )
    }

    /**
     * Writes every field in one editor and returns commit's success flag. An empty accountIds list
     * stores the flag as true with an empty string, which loads back as an empty list.
     */
    fun save(context: Context, settings: BrineroNotificationSettings): Boolean {
        val editor = prefs(context).edit()
            .putString(KEY_BALANCE_MODE, settings.balanceMode)
            .putInt(KEY_BALANCE_INTERVAL, settings.balanceIntervalHours)
            .putString(KEY_VOICE_VISIBILITY, settings.voiceBalanceVisibility)
            .putString(KEY_SCHEDULED_MODE, settings.scheduledMode)
            .putInt(KEY_SCHEDULED_INTERVAL, settings.scheduledIntervalHours)
            .putInt(KEY_SCHEDULED_TIMES, settings.scheduledTimesPerDay)
            .putBoolean(KEY_AFTER_TX, settings.notifyAfterTransaction)
        val ids = settings.accountIds
        if (ids == null) {
            editor.putBoolean(KEY_ACCOUNT_IDS_SET, false).remove(KEY_ACCOUNT_IDS)
        } else {
            editor.putBoolean(KEY_ACCOUNT_IDS_SET, true)
                .putString(KEY_ACCOUNT_IDS, ids.joinToString(","))
        }
        return editor.commit()
    }

    /**
     * 0 means no balance time has been recorded. onBalanceAlarm treats a value that is not above 0
     * as having no slot.
     */
    fun balanceNextAt(context: Context): Long =
        prefs(context).getLong(KEY_BALANCE_NEXT, 0L)

    fun setBalanceNextAt(context: Context, millis: Long) {
        prefs(context).edit().putLong(KEY_BALANCE_NEXT, millis).commit()
    }

    fun balanceLastBucket(context: Context): Long =
        prefs(context).getLong(KEY_BALANCE_LAST_BUCKET, 0L)

    fun setBalanceLastBucket(context: Context, millis: Long) {
        prefs(context).edit().putLong(KEY_BALANCE_LAST_BUCKET, millis).commit()
    }

    /**
     * Each transfer gets its own key, the prefix followed by the id. 0 means never notified, so
     * any positive slot counts as new.
     */
    fun lastNotifiedSlot(context: Context, transferId: Int): Long =
        prefs(context).getLong(KEY_NOTIFIED_PREFIX + transferId, 0L)

    fun setLastNotifiedSlot(context: Context, transferId: Int, slotMillis: Long) {
        prefs(context).edit().putLong(KEY_NOTIFIED_PREFIX + transferId, slotMillis).commit()
    }

    fun clearNotifiedSlot(context: Context, transferId: Int) {
        prefs(context).edit().remove(KEY_NOTIFIED_PREFIX + transferId).commit()
    }

    /**
     * An empty or missing value gives an empty set. Ids are stored comma-joined, and text that is
     * not an integer is skipped.
     */
    fun knownTransferIds(context: Context): Set<Int> {
        val raw = prefs(context).getString(KEY_KNOWN_TRANSFER_IDS, "") ?: ""
        return raw.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
    }

    fun setKnownTransferIds(context: Context, ids: Set<Int>) {
        prefs(context).edit()
            .putString(KEY_KNOWN_TRANSFER_IDS, ids.joinToString(","))
            .commit()
    }
}
