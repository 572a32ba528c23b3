/*
 * Listens to posted notifications and, for users with Premium, turns bank and SMS alerts into
 * stored rows that are handed to BankAutoPoster. For each notification it picks a body from
 * several text fields and filters it through BankMessageCapture. It then inserts the message into
 * BankMessageStore, using the notification key for deduplication. A new row that is neither
 * auto-posted nor a duplicate raises a banner and a UI refresh event. The companion keeps a
 * process-wide connection flag and a last rebind time, and writes timestamps into the shared
 * "brinero_prefs" file, which diagnostics() reads back. A disconnect asks for a rebind through
 * ListenerRebindPolicy, and a connect retries pending rows on a background thread.
 */
package com.brinero.app

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

/**
 * Captures bank notifications into [BankMessageStore] and hands them to [BankAutoPoster].
 *
 * Capture only runs when [EntitlementStore.isPremium] is true; otherwise posted
 * notifications are only recorded for the listener diagnostics.
 */
class BrineroNotificationListener : NotificationListenerService() {

    /**
     * These members are shared by every service instance and by static callers such as the UI
     * plugin, and all of their keys live in one preferences file.
     */
    companion object {
        private const val TAG = "BrineroNotifListener"
        private const val PREFS_NAME = "brinero_prefs"
        private const val KEY_EXTRA_PACKAGES = "extra_bank_packages"
        private const val KEY_LAST_SEEN_AT = "listener_last_seen_at"
        private const val KEY_LAST_SEEN_PACKAGE = "listener_last_seen_package"
        private const val KEY_LAST_SEEN_POSTED_AT = "listener_last_seen_posted_at"
        private const val KEY_LAST_CONNECTED_AT = "listener_last_connected_at"
        private const val KEY_LAST_DISCONNECTED_AT = "listener_last_disconnected_at"
        private const val KEY_LAST_REBIND_AT = "listener_last_rebind_at"

        /** Process-local connection state. */
        @Volatile
        private var isConnected = false

        /**
         * This value is kept in memory only and starts at 0, so the first policy check in each
         * process sees no earlier attempt.
         */
        @Volatile
        private var lastRebindAttemptAtMs = 0L

        /**
         * The flag follows only this process's connect and disconnect callbacks, so it reads false
         * in a fresh process until the system binds the service.
         */
        fun isConnected(): Boolean = isConnected

        /**
         * In this snapshot, a timestamp of 0 or an empty package means that event was never
         * recorded.
         */
        data class ListenerDiagnostics(
            val enabled: Boolean,
            val bound: Boolean,
            val lastSeenAtMs: Long,
            val lastSeenPackage: String,
            val lastSeenPostedAtMs: Long,
            val lastConnectedAtMs: Long,
            val lastDisconnectedAtMs: Long,
        )

        /** SMS messaging packages, taken from BankMessageCapture. */
        val BUILTIN_SMS_PACKAGES: Set<String> = BankMessageCapture.SMS_PACKAGES

        /** Default bank packages, taken from BankMessageCapture. */
        val BANK_PACKAGES: Set<String> = BankMessageCapture.BANK_PACKAGES

        /** Returns true if the user has granted this app Notification Access. */
        fun isEnabled(context: Context): Boolean {
            // The setting holds colon-separated flattened component names, and when it is absent
            // no listener is enabled, so the method answers false.
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners"
            ) ?: return false
            val ourComponent = ComponentName(context, BrineroNotificationListener::class.java)
            // Both sides are compared as unflattened ComponentName values, so a short form such as
            // "pkg/.Class" still matches, while a malformed entry unflattens to null and never
            // matches.
            return enabled.split(":").any { flat ->
                ComponentName.unflattenFromString(flat) == ourComponent
            }
        }

        /** Requests a rebind when [ListenerRebindPolicy] allows it; returns true if one was requested. */
        @JvmStatic
        fun requestRebindIfEnabled(context: Context): Boolean {
            // Any exception, from the settings read or from the rebind call, ends up as a false
            // result instead of crashing the caller.
            return try {
                val now = System.currentTimeMillis()
                if (!ListenerRebindPolicy.shouldRebind(
                        enabled = isEnabled(context),
                        connected = isConnected(),
                        lastAttemptAtMs = lastRebindAttemptAtMs,
                        nowMs = now,
                    )
                ) {
                    return false
                }
                // The attempt time is stored before the rebind call, so a later policy check sees
                // this attempt even if the call throws.
                lastRebindAttemptAtMs = now
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_LAST_REBIND_AT, now)
                    .apply()
                NotificationListenerService.requestRebind(
                    ComponentName(context, BrineroNotificationListener::class.java),
                )
                Log.i(TAG, "Notification listener rebind requested")
                true
            } catch (e: Exception) {
                Log.w(TAG, "requestRebind failed", e)
                false
            }
        }

        /**
         * This method joins live state, meaning the current setting and the in-memory flag, with
         * the timestamps persisted by the record helpers.
         */
        @JvmStatic
        fun diagnostics(context: Context): ListenerDiagnostics {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return ListenerDiagnostics(
                enabled = isEnabled(context),
                bound = isConnected(),
                lastSeenAtMs = prefs.getLong(KEY_LAST_SEEN_AT, 0L),
                lastSeenPackage = prefs.getString(KEY_LAST_SEEN_PACKAGE, "").orEmpty(),
                lastSeenPostedAtMs = prefs.getLong(KEY_LAST_SEEN_POSTED_AT, 0L),
                lastConnectedAtMs = prefs.getLong(KEY_LAST_CONNECTED_AT, 0L),
                lastDisconnectedAtMs = prefs.getLong(KEY_LAST_DISCONNECTED_AT, 0L),
            )
        }

        /**
         * The wall-clock time of delivery is stored next to the notification's own postTime, so
         * any lag between posting and receipt shows in diagnostics. Write failures are swallowed
         * so that bookkeeping never stops capture.
         */
        private fun recordSeen(context: Context, packageName: String, postedAtMs: Long) {
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_LAST_SEEN_AT, System.currentTimeMillis())
                    .putString(KEY_LAST_SEEN_PACKAGE, packageName)
                    .putLong(KEY_LAST_SEEN_POSTED_AT, postedAtMs)
                    .apply()
            } catch (_: Exception) {
            }
        }

        /**
         * This stamp is written on every connect; failures are ignored, as in the other record
         * helpers.
         */
        private fun recordConnected(context: Context) {
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_LAST_CONNECTED_AT, System.currentTimeMillis())
                    .apply()
            } catch (_: Exception) {
            }
        }

        private fun recordDisconnected(context: Context) {
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_LAST_DISCONNECTED_AT, System.currentTimeMillis())
                    .apply()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The store is created in onCreate, and every later callback depends on it having run.
     */
    private lateinit var store: BankMessageStore

    override fun onCreate() {
        super.onCreate()
        store = BankMessageStore(this)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // The flag and the stamp are set before the entitlement check, so the rebind policy and
        // the diagnostics reflect the connection for free users too.
        isConnected = true
        recordConnected(this)
        Log.i(TAG, "Notification listener connected")
        // Retrying pending rows is a Premium feature.
        if (!EntitlementStore.isPremium(this)) return
        // Retry pending rows off the main thread.
        Thread {
            try {
                BankAutoPoster.processPending(this, store)
            } catch (e: Exception) {
                Log.w(TAG, "pending retry failed", e)
            }
        }.start()
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        isConnected = false
        recordDisconnected(this)
        Log.i(TAG, "Notification listener disconnected")
        // The flag is already false at this point, so the policy sees a disconnected listener when
        // it decides whether to rebind.
        requestRebindIfEnabled(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val pkg = sbn.packageName ?: return
        // Every notification is recorded before the Premium gate, so diagnostics can show whether
        // the listener receives traffic at all.
        recordSeen(this, pkg, sbn.postTime)
        if (!EntitlementStore.isPremium(this)) return
        try {
            val notification = sbn.notification ?: return
            val extras = notification.extras ?: return
            // A missing title becomes an empty string rather than stopping capture.
            val title = extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString().orEmpty()
            // Pick the body from the content fields, with MessagingStyle, text lines and the
            // ticker as fallbacks.
            val body = ListenerTextPicker.chooseBody(
                bigText = extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT)?.toString(),
                text = extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString(),
                subText = extras.getCharSequence(android.app.Notification.EXTRA_SUB_TEXT)?.toString(),
                styleText = messagingStyleText(extras),
                textLines = textLinesText(extras),
                tickerText = notification.tickerText?.toString(),
            ).trim()
            // A notification with no usable text is dropped here, before anything is stored.
            if (body.isEmpty()) return

            // Admission decision shared through BankMessageCapture.
            if (!BankMessageCapture.shouldCapture(pkg, title, body, extraPackagesFromPrefs())) return

            // The status bar key stays the same when a notification is updated or re-posted, so
            // insertIfNew uses it to keep one row per notification.
            val dedupKey = sbn.key
            val id = store.insertIfNew(pkg, title, body, sbn.postTime, dedupKey)
            // A result of 0 or less means the row was not inserted, for example when its key
            // already exists, so no posting or banner follows.
            if (id <= 0) return // not inserted

            Log.i(TAG, "Captured bank message from $pkg (row $id)")

            // The message is rebuilt from the same values that were just inserted, so
            // BankAutoPoster works on a copy that matches the row.
            val msg = BankMessageStore.BankMessage(id, pkg, title, body, sbn.postTime, dedupKey)
            when (val result = BankAutoPoster.process(this, store, msg)) {
                is BankAutoPoster.Result.AutoPosted -> {
                    Log.i(TAG, "Auto-posted bank transaction (row $id)")
                }
                is BankAutoPoster.Result.Duplicate -> {
                    // Already posted: no banner.
                    Log.i(TAG, "Bank message already posted (row $id)")
                }
                else -> {
                    // Row stays pending: show a banner with a preview and notify the UI.
                    val preview = if (body.length > 120) body.take(120) + "…" else body
                    BrineroNotifications.postBankMessageNotification(this, id, preview)
                    // The "bank-pending" event tells the UI layer that the list of pending rows
                    // has changed.
                    BrineroNativePlugin.emitDataChanged("bank-pending")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "onNotificationPosted failed", e)
        }
    }

    /**
     * Removing a notification from the shade does not touch rows already stored.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Intentionally no-op.
    }

    /** User-added bank package ids. */
    private fun extraPackagesFromPrefs(): Set<String> {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val csv = prefs.getString(KEY_EXTRA_PACKAGES, null) ?: return emptySet()
        // A value such as " a.b , ,c.d" gives {"a.b", "c.d"}, because blank entries are discarded
        // after trimming.
        return csv.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /** Text of the last MessagingStyle message that has non-blank text. */
    private fun messagingStyleText(extras: android.os.Bundle): String {
        return try {
            // Messages are read first from the untyped parcelable array, and the typed list lookup
            // is used only when that array gave nothing, on Tiramisu and newer.
            val messages = mutableListOf<android.os.Bundle>()
            val parcels = extras.getParcelableArray("android.messages")
            parcels?.forEach { parcel -> (parcel as? android.os.Bundle)?.let(messages::add) }
            if (messages.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras
                    .getParcelableArrayList("android.messages", android.os.Bundle::class.java)
                    ?.let(messages::addAll)
            }
            // For message texts ["Hi", "  ", "Debit 50"], the result is "Debit 50", because texts
            // are trimmed and the last non-empty one wins.
            messages
                .map { it.getCharSequence("text")?.toString().orEmpty().trim() }
                .lastOrNull { it.isNotEmpty() }
                .orEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "messaging style text unreadable", e)
            ""
        }
    }

    /** Last non-blank line of an InboxStyle notification. */
    private fun textLinesText(extras: android.os.Bundle): String {
        return try {
            // Null line entries become empty strings and are skipped, so an InboxStyle
            // notification yields its last real line or an empty string.
            extras
                .getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES)
                ?.map { it?.toString().orEmpty().trim() }
                ?.lastOrNull { it.isNotEmpty() }
                .orEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "text lines unreadable", e)
            ""
        }
    }
}
