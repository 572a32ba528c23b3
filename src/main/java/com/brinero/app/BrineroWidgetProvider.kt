/*
 * Drives the home-screen balance widget by turning a finance snapshot into RemoteViews and
 * handling the widget's own button broadcasts. Data comes from BrineroDb or the SharedPreferences
 * cache through resolveSnapshot and BrineroWidgetFormat.texts. It is then bound into one of three
 * layouts, chosen by language and by size. Every tap is a broadcast back to this provider, and
 * onReceive commits a preference change (privacy flag, selected account or a per-widget
 * scheduled-transfer selection) before redrawing. All drawing goes through updateWidget, so a
 * failure shows a minimal fallback layout instead of throwing out of the receiver.
 */
package com.brinero.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each broadcast may reach a fresh receiver instance, so anything that must last between taps is
 * kept in the PREFS_NAME preferences through the companion object.
 */
class BrineroWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each requested instance is redrawn on its own; a failure in one is caught inside
        // updateWidget and does not stop the others.
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize can change which layout fits, so the instance is redrawn after the base
        // handling. Below API 31 the new minimum height picks the layout in updateWidgetInternal.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Actions arrive from the PendingIntents built in buildViews. Anything unrecognised,
        // including the system's own widget broadcasts, goes to super so that onUpdate, onDeleted
        // and onAppWidgetOptionsChanged still run.
        when (intent.action) {
            ACTION_OPEN_APP -> {
                // Plain open with no launch action.
                context.startActivity(BrineroNotifications.launchAppIntent(context, null))
            }

            ACTION_OPEN_PLANS -> {
                // The launch action is both persisted through LaunchActionPrefs and passed to
                // launchAppIntent, so the app gets it by either route.
                LaunchActionPrefs.write(context, "open-plans")
                context.startActivity(
                    BrineroNotifications.launchAppIntent(
                        context = context,
                        action = "open-plans"
                    )
                )
            }

            ACTION_VOICE_COMMAND -> {
                // A receiver context has no task of its own, so NEW_TASK is needed to start an
                // activity from here. CLEAR_TOP brings an existing QuickVoiceActivity forward
                // rather than stacking a new one above it.
                val voiceIntent = Intent(context, QuickVoiceActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                context.startActivity(voiceIntent)
            }

            ACTION_TOGGLE_PRIVACY -> {
                // toggleHide is given the current flag, and its result is committed before refresh
                // runs, so the redraw reads the new value.
                setHideAmounts(context, BrineroWidgetFormat.toggleHide(isHideAmounts(context)))
                // refresh redraws every instance because the hide flag is one global preference,
                // not a per-widget one.
                refresh(context)
            }

            ACTION_PREV_CARD, ACTION_NEXT_CARD -> {
                // Moving works on the same resolved snapshot the widget draws, so the step is
                // relative to what the user sees. With no snapshot the account list is empty.
                val snapshot = resolveSnapshot(context)
                val cards = snapshot?.accounts ?: emptyList()
                // direction is +1 for next and -1 for previous. The resulting id is stored
                // globally, not per widget, so after refresh every instance shows the new card.
                val next = WidgetCardLogic.move(
                    accounts = cards,
                    currentAccountId = selectedAccountId(context),
                    direction = if (intent.action == ACTION_NEXT_CARD) 1 else -1
                )
                setSelectedAccountId(context, next)
                refresh(context)
            }

            ACTION_SCHED_UP, ACTION_SCHED_DOWN -> {
                // The id comes from the extra set in scheduledPendingIntent; INVALID_APPWIDGET_ID
                // marks a broadcast that lacks it.
                val widgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                val snapshot = resolveSnapshot(context)
                // This is the same id > 0 and distinct filter used in updateWidgetInternal, so the
                // account id computed here keys the same saved selection that the drawing code
                // reads.
                val accounts = (snapshot?.accounts ?: emptyList()).filter { it.id > 0 }.distinctBy { it.id }
                // selectedIndex is reduced by one before indexing, so it is used as one-based. A
                // result of 0, or one beyond the list, gives null and account id 0. For example,
                // with cards [7, 9] and a result of 2 the id is 9.
                val accountId = accounts.getOrNull(
                    WidgetCardLogic.selectedIndex(accounts, selectedAccountId(context)) - 1
                )?.id ?: 0
                // Only transfers visible for this account take part in the move. Without a
                // snapshot the list is empty.
                val visible = snapshot?.let {
                    WidgetScheduledLogic.visible(BrineroWidgetFormat.effectiveScheduled(it), accountId)
                }.orEmpty()
                // The selection is read under the (widgetId, accountId) key, so each widget
                // instance and each account keep their own position in the scheduled list.
                val current = scheduledSelection(context, widgetId, accountId)
                val moved = WidgetScheduledLogic.move(
                    items = visible,
                    selectedTransferId = current.transferId,
                    storedIndex = current.index,
                    direction = if (intent.action == ACTION_SCHED_DOWN) 1 else -1
                )
                // When move returns null the stored selection is left as it was, but the widget is
                // still redrawn below.
                moved?.let { setScheduledSelection(context, widgetId, accountId, it) }
                // When the id is known, only the tapped instance is redrawn, since the selection
                // is per widget. Otherwise every instance is refreshed.
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val manager = AppWidgetManager.getInstance(context)
                    updateWidget(context, manager, widgetId)
                } else {
                    refresh(context)
                }
            }

            else -> super.onReceive(context, intent)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        try {
            // Removes every saved scheduled selection of the deleted instances, for whatever
            // account each was stored under. The trailing underscore in the prefix keeps id 1 from
            // matching the keys of id 12.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().apply {
                // The key list is taken from prefs.all before the removals are queued on the
                // editor, and nothing changes until commit.
                prefs.all.keys
                    .filter { key ->
                        appWidgetIds.any { id -> key.startsWith("widget_sched_sel_${id}_") }
                    }
                    .forEach(::remove)
            }.commit()
        } catch (e: Exception) {
            // A cleanup failure is only logged, so super.onDeleted still runs.
            Log.w(TAG, "Widget selection cleanup failed", e)
        }
        super.onDeleted(context, appWidgetIds)
    }

    companion object {
        /**
         * Request codes are distinct per action. Together with the per-action data URIs, they stop
         * one PendingIntent from replacing another under FLAG_UPDATE_CURRENT.
         */
        private const val REQ_OPEN_APP = 4101
        private const val REQ_TOGGLE = 4103
        private const val REQ_VOICE = 4104
        private const val REQ_PREV_CARD = 4105
        private const val REQ_NEXT_CARD = 4106
        private const val REQ_SCHED_UP = 4107
        private const val REQ_SCHED_DOWN = 4108
        private const val TAG = "BrineroWidget"

        /**
         * Called after data or preference changes. It redraws every instance of this provider,
         * then calls refresh on BrineroVoiceWidgetProvider and BrineroWorkWidgetProvider. Any
         * exception, including one from those calls, is logged and swallowed.
         */
        fun refresh(context: Context) {
            try {
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(
                    ComponentName(context, BrineroWidgetProvider::class.java)
                )
                // An empty id array, meaning no widget is placed, simply draws nothing.
                ids.forEach { id -> updateWidget(context, manager, id) }
                BrineroVoiceWidgetProvider.refresh(context)
                BrineroWorkWidgetProvider.refresh(context)
            } catch (e: Exception) {
                Log.w(TAG, "Widget refresh failed", e)
            }
        }

        /**
         * Defaults to false, so amounts are shown until the user toggles privacy.
         */
        fun isHideAmounts(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_HIDE_AMOUNTS, false)

        /**
         * commit writes synchronously and its Boolean is returned, so the flag is stored before a
         * following redraw reads it.
         */
        fun setHideAmounts(context: Context, hide: Boolean) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HIDE_AMOUNTS, hide)
                .commit()

        /**
         * Order of precedence: the cached snapshot's language (which readSnapshot limits to ar or
         * en), then the database, then the stored widget language but only when it is ar, and
         * otherwise en. The third step lets a language saved by a rejected writeSnapshot take
         * effect when no snapshot is cached.
         */
        fun resolveLanguage(context: Context): String =
            readSnapshot(context)?.language
                ?: BrineroDb.languageOrNull(context)
                ?: context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_LANGUAGE, null)
                    .takeIf { it == "ar" }
                ?: "en"

        /**
         * Stores a snapshot pushed by the app as the widget cache. The snapshot is normalised,
         * then checked against the current cache by shouldAcceptSnapshot. A rejected snapshot
         * still updates the hide flag and the language, because those are settings rather than
         * data, and the method returns false. A null hideAmounts leaves the stored flag untouched.
         * When accepted, it returns the commit result.
         */
        fun writeSnapshot(context: Context, snapshotIn: WidgetSnapshot, hideAmounts: Boolean?): Boolean {
            val incoming = WidgetDataLogic.normalize(snapshotIn)
            if (!WidgetDataLogic.shouldAcceptSnapshot(incoming, readSnapshot(context))) {
                hideAmounts?.let { setHideAmounts(context, it) }
                incoming.language?.let {
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_LANGUAGE, it)
                        .commit()
                }
                return false
            }
            // The timestamp is the time of writing, not a value from the snapshot. Its presence is
            // what makes readSnapshot return anything at all.
            val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_TOTAL_MINOR, incoming.totalMinor)
                .putLong(KEY_SPENT_MINOR, incoming.spentMinor)
                .putLong(KEY_RECEIVED_MINOR, incoming.receivedMinor)
                .putLong(KEY_SNAPSHOT_AT, System.currentTimeMillis())
            // Optional fields are removed rather than written as empty or zero, because
            // readSnapshot maps a missing key to null. A stale key left behind would bring back
            // the previous transfer.
            if (incoming.nextTransferLabel.isNullOrBlank()) {
                editor.remove(KEY_NEXT_LABEL)
            } else {
                editor.putString(KEY_NEXT_LABEL, incoming.nextTransferLabel)
            }
            if (incoming.nextTransferAmountMinor == null) {
                editor.remove(KEY_NEXT_AMOUNT_MINOR)
            } else {
                editor.putLong(KEY_NEXT_AMOUNT_MINOR, incoming.nextTransferAmountMinor)
            }
            if (incoming.nextTransferDueMillis == null) {
                editor.remove(KEY_NEXT_DUE_MILLIS)
            } else {
                editor.putLong(KEY_NEXT_DUE_MILLIS, incoming.nextTransferDueMillis)
            }
            if (incoming.nextTransferDescription.isNullOrBlank()) {
                editor.remove(KEY_NEXT_DESCRIPTION)
            } else {
                editor.putString(KEY_NEXT_DESCRIPTION, incoming.nextTransferDescription)
            }
            if (incoming.nextTransferRecipient.isNullOrBlank()) {
                editor.remove(KEY_NEXT_RECIPIENT)
            } else {
                editor.putString(KEY_NEXT_RECIPIENT, incoming.nextTransferRecipient)
            }
            // A null language keeps whatever language was stored before.
            incoming.language?.let {
                editor.putString(KEY_LANGUAGE, it)
            }
            // SharedPreferences has no list type, so lists are stored as JSON strings; an empty
            // list is stored as [].
            editor.putString(KEY_ACCOUNTS_JSON, accountsToJson(incoming.accounts))
            editor.putString(KEY_SCHEDULED_JSON, scheduledToJson(incoming.scheduledTransfers))
            hideAmounts?.let { editor.putBoolean(KEY_HIDE_AMOUNTS, it) }
            // Every field goes out in this one commit, so the whole snapshot is written together.
            return editor.commit()
        }

        /**
         * Returns null until an accepted snapshot has been written, with KEY_SNAPSHOT_AT as the
         * marker. The nullable longs use a contains check because getLong needs a default; without
         * it a stored 0 and a missing value would look alike. A stored language other than ar or
         * en reads as null, so resolveLanguage falls through to its next source.
         */
        fun readSnapshot(context: Context): WidgetSnapshot? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (!prefs.contains(KEY_SNAPSHOT_AT)) return null
            return WidgetSnapshot(
                totalMinor = prefs.getLong(KEY_TOTAL_MINOR, 0L),
                spentMinor = prefs.getLong(KEY_SPENT_MINOR, 0L),
                receivedMinor = prefs.getLong(KEY_RECEIVED_MINOR, 0L),
                nextTransferLabel = prefs.getString(KEY_NEXT_LABEL, null),
                nextTransferAmountMinor = prefs.getLong(KEY_NEXT_AMOUNT_MINOR, 0L)
                    .takeIf { prefs.contains(KEY_NEXT_AMOUNT_MINOR) },
                nextTransferDueMillis = prefs.getLong(KEY_NEXT_DUE_MILLIS, 0L)
                    .takeIf { prefs.contains(KEY_NEXT_DUE_MILLIS) },
                accounts = accountsFromJson(prefs.getString(KEY_ACCOUNTS_JSON, null)),
                language = prefs.getString(KEY_LANGUAGE, null)
                    ?.takeIf { it == "ar" || it == "en" },
                nextTransferDescription = prefs.getString(KEY_NEXT_DESCRIPTION, null),
                nextTransferRecipient = prefs.getString(KEY_NEXT_RECIPIENT, null),
                scheduledTransfers = scheduledFromJson(prefs.getString(KEY_SCHEDULED_JSON, null))
            )
        }

        /**
         * A null color or type is left out rather than written, so accountsFromJson reads it back
         * as null.
         */
        private fun accountsToJson(accounts: List<WidgetAccountCard>): String {
            val array = JSONArray()
            accounts.forEach { account ->
                array.put(JSONObject().apply {
                    put("id", account.id)
                    put("name", account.name)
                    put("totalMinor", account.totalMinor)
                    put("spentMinor", account.spentMinor)
                    put("receivedMinor", account.receivedMinor)
                    account.color?.let { put("color", it) }
                    account.type?.let { put("type", it) }
                })
            }
            return array.toString()
        }

        /**
         * Lenient parser for the accounts cache. Entries that are not objects, or whose id is 0 or
         * below, are skipped, and a missing name becomes Account. A missing or blank color or type
         * becomes null, because optString returns an empty string for an absent key. Malformed
         * JSON is logged and gives an empty list, so a corrupt cache shows no cards instead of
         * failing the redraw.
         */
        fun accountsFromJson(value: String?): List<WidgetAccountCard> {
            if (value.isNullOrBlank()) return emptyList()
            return try {
                val array = JSONArray(value)
                buildList {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val id = item.optInt("id", 0)
                        if (id <= 0) continue
                        add(
                            WidgetAccountCard(
                                id = id,
                                name = item.optString("name", "Account"),
                                totalMinor = item.optLong("totalMinor", 0L),
                                spentMinor = item.optLong("spentMinor", 0L),
                                receivedMinor = item.optLong("receivedMinor", 0L),
                                color = item.optString("color").takeIf { it.isNotBlank() },
                                type = item.optString("type").takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Widget accounts parse failed", e)
                emptyList()
            }
        }

        /**
         * A blank description or recipient is dropped here, matching the blank-to-null mapping on
         * read.
         */
        private fun scheduledToJson(transfers: List<WidgetScheduledTransfer>): String {
            val array = JSONArray()
            transfers.forEach { transfer ->
                array.put(JSONObject().apply {
                    put("id", transfer.id)
                    put("sourceAccountId", transfer.sourceAccountId)
                    put("amountMinor", transfer.amountMinor)
                    put("dueMillis", transfer.dueMillis)
                    transfer.description?.takeIf { it.isNotBlank() }?.let { put("description", it) }
                    transfer.recipient?.takeIf { it.isNotBlank() }?.let { put("recipient", it) }
                    put("createdMillis", transfer.createdMillis)
                })
            }
            return array.toString()
        }

        /**
         * Unlike accountsFromJson, entries are kept whatever their id. Missing numbers default to
         * 0, absent text becomes null, and any parse error gives an empty list.
         */
        fun scheduledFromJson(value: String?): List<WidgetScheduledTransfer> {
            if (value.isNullOrBlank()) return emptyList()
            return try {
                val array = JSONArray(value)
                buildList {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        add(
                            WidgetScheduledTransfer(
                                id = item.optInt("id", 0),
                                sourceAccountId = item.optInt("sourceAccountId", 0),
                                amountMinor = item.optLong("amountMinor", 0L),
                                dueMillis = item.optLong("dueMillis", 0L),
                                description = item.optString("description").takeIf { it.isNotBlank() },
                                recipient = item.optString("recipient").takeIf { it.isNotBlank() },
                                createdMillis = item.optLong("createdMillis", 0L)
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Widget scheduled parse failed", e)
                emptyList()
            }
        }

        /**
         * Converts a database summary into the same WidgetSnapshot shape that the cache stores.
         * The next-transfer label joins description and recipient with a dash and leaves out blank
         * parts: a description of Rent with a blank recipient gives Rent, and two blanks give
         * null. With no next transfer, every next-transfer field is null.
         */
        fun snapshotFromSummary(summary: BrineroDb.Summary, language: String?): WidgetSnapshot =
            WidgetSnapshot(
                totalMinor = summary.totalMinor,
                spentMinor = summary.spentMinor,
                receivedMinor = summary.receivedMinor,
                nextTransferLabel = summary.nextTransfer?.let { transfer ->
                    listOf(transfer.description, transfer.recipient)
                        .filter { it.isNotBlank() }
                        .joinToString(" — ")
                        .takeIf { it.isNotBlank() }
                },
                nextTransferAmountMinor = summary.nextTransfer?.amountMinor,
                nextTransferDueMillis = summary.nextTransfer?.dueMillis,
                accounts = summary.accounts.map { row ->
                    WidgetAccountCard(
                        id = row.id,
                        name = row.name,
                        totalMinor = row.totalMinor,
                        spentMinor = row.spentMinor,
                        receivedMinor = row.receivedMinor,
                        color = row.color,
                        type = row.type
                    )
                },
                language = language,
                nextTransferDescription = summary.nextTransfer?.description
                    ?.takeIf { it.isNotBlank() },
                nextTransferRecipient = summary.nextTransfer?.recipient
                    ?.takeIf { it.isNotBlank() },
                scheduledTransfers = summary.scheduledTransfers.map { transfer ->
                    WidgetScheduledTransfer(
                        id = transfer.id,
                        sourceAccountId = transfer.sourceAccountId,
                        amountMinor = transfer.amountMinor,
                        dueMillis = transfer.dueMillis,
                        description = transfer.description?.takeIf { it.isNotBlank() },
                        recipient = transfer.recipient?.takeIf { it.isNotBlank() },
                        createdMillis = transfer.createdMillis
                    )
                }
            )

        /**
         * Returns 0 when nothing is stored; updateWidgetInternal writes back whichever account the
         * formatter settles on.
         */
        fun selectedAccountId(context: Context): Int =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_SELECTED_ACCOUNT_ID, 0)

        fun setSelectedAccountId(context: Context, accountId: Int): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_SELECTED_ACCOUNT_ID, accountId)
                .commit()

        /**
         * Stored as transferId:index under a key from WidgetScheduledLogic.prefsKey. A missing or
         * unparsable part becomes 0, so 12:3 reads as (12, 3), 12 alone as (12, 0), and no entry
         * as (0, 0).
         */
        fun scheduledSelection(
            context: Context,
            widgetId: Int,
            accountId: Int
        ): WidgetScheduledLogic.Selection {
            val saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(WidgetScheduledLogic.prefsKey(widgetId, accountId), null)
                ?.split(":")
            return WidgetScheduledLogic.Selection(
                transferId = saved?.getOrNull(0)?.toIntOrNull() ?: 0,
                index = saved?.getOrNull(1)?.toIntOrNull() ?: 0
            )
        }

        /**
         * Writes the format that scheduledSelection parses, and commits synchronously so that the
         * caller's redraw sees the value.
         */
        fun setScheduledSelection(
            context: Context,
            widgetId: Int,
            accountId: Int,
            selection: WidgetScheduledLogic.Selection
        ): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(
                    WidgetScheduledLogic.prefsKey(widgetId, accountId),
                    "${selection.transferId}:${selection.index}"
                )
                .commit()

        /**
         * Passes the database snapshot as fresh, flagged as having visible data only when its
         * account count is above 0, and lets WidgetDataLogic.resolve choose between it and the
         * cached one. A database failure gives a null fresh value, leaving only the cache.
         */
        fun resolveSnapshot(context: Context): WidgetSnapshot? {
            val result = dbSnapshotWithCount(context)
            return WidgetDataLogic.resolve(
                prefsSnapshot = readSnapshot(context),
                dbSnapshot = result?.first,
                dbHasAccounts = (result?.second ?: 0) > 0
            )
        }

        /**
         * Guarded redraw used by every path. If building the real views throws, a minimal layout
         * with only the brand and a tap that opens the app is shown. If that also fails, the error
         * is logged, so no exception escapes into the receiver.
         */
        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                updateWidgetInternal(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.w(TAG, "Widget update failed; using fallback", e)
                try {
                    // The fallback is still localised, using the same language resolution as the
                    // full widget.
                    val isAr = resolveLanguage(context) == "ar"
                    val fallback = RemoteViews(context.packageName, R.layout.widget_brinero_fallback).apply {
                        setTextViewText(R.id.widget_brand, if (isAr) "فلوسي" else "Brinero")
                        setOnClickPendingIntent(
                            R.id.widget_root,
                            broadcastPendingIntent(context, ACTION_OPEN_APP, REQ_OPEN_APP)
                        )
                    }
                    appWidgetManager.updateAppWidget(appWidgetId, fallback)
                } catch (fallbackError: Exception) {
                    Log.w(TAG, "Widget fallback also failed", fallbackError)
                }
            }
        }

        private fun updateWidgetInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Non-premium users get the fallback layout with a premium notice in the total slot,
            // and a tap opens the plans screen through ACTION_OPEN_PLANS. Request code 4201 keeps
            // this PendingIntent separate from the others.
            if (!EntitlementStore.isPremium(context)) {
                val isAr = resolveLanguage(context) == "ar"
                val views = RemoteViews(context.packageName, R.layout.widget_brinero_fallback).apply {
                    setTextViewText(R.id.widget_brand, if (isAr) "فلوسي" else "Brinero")
                    setTextViewText(
                        R.id.widget_total,
                        if (isAr) "الويدجت ضمن بريميوم" else "Widget is Premium"
                    )
                    setOnClickPendingIntent(
                        R.id.widget_root,
                        broadcastPendingIntent(context, ACTION_OPEN_PLANS, 4201)
                    )
                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }
            // Arabic selects the RTL variant of each of the three layouts; any other language uses
            // the left-to-right ones.
            val language = resolveLanguage(context)
            val fallbackLayout = if (language == "ar") {
                R.layout.widget_brinero_rtl
            } else {
                R.layout.widget_brinero
            }
            val compactLayout = if (language == "ar") {
                R.layout.widget_brinero_compact_rtl
            } else {
                R.layout.widget_brinero_compact
            }
            val largeLayout = if (language == "ar") {
                R.layout.widget_brinero_large_rtl
            } else {
                R.layout.widget_brinero_large
            }
            val hideAmounts = isHideAmounts(context)
            val snapshot = resolveSnapshot(context)
            val requestedSelection = selectedAccountId(context)
            // The formatter receives the raw stored selection. This locally resolved id only
            // chooses which saved scheduled selection to read.
            val cards = (snapshot?.accounts ?: emptyList()).filter { it.id > 0 }.distinctBy { it.id }
            val selectedAccountId = cards.getOrNull(
                WidgetCardLogic.selectedIndex(cards, requestedSelection) - 1
            )?.id ?: 0
            val requestedScheduled = scheduledSelection(context, appWidgetId, selectedAccountId)
            val texts = BrineroWidgetFormat.texts(
                snapshot = snapshot,
                hideAmounts = hideAmounts,
                nowMillis = System.currentTimeMillis(),
                language = language,
                selectedAccountId = requestedSelection,
                selectedScheduledId = requestedScheduled.transferId,
                selectedScheduledIndex = requestedScheduled.index
            )
            // The selection the formatter actually displayed, with a negative index clamped to 0.
            val selected = WidgetScheduledLogic.Selection(
                transferId = texts.scheduledId,
                index = texts.scheduledIndex.coerceAtLeast(0)
            )
            // Writing back only on a change avoids a commit on every redraw while keeping the
            // stored state equal to what is shown, so the next tap moves from the visible item.
            if (selected != requestedScheduled) {
                setScheduledSelection(context, appWidgetId, texts.selectedAccountId, selected)
            }
            if (texts.selectedAccountId != requestedSelection) {
                setSelectedAccountId(context, texts.selectedAccountId)
            }
            // From API 31 the host is given all three layouts keyed by size and picks one itself
            // as the widget is resized.
            val views = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RemoteViews(
                    mapOf(
                        SizeF(180f, 210f) to buildViews(context, compactLayout, texts, appWidgetId),
                        SizeF(180f, 300f) to buildViews(context, fallbackLayout, texts, appWidgetId),
                        SizeF(180f, 350f) to buildViews(context, largeLayout, texts, appWidgetId)
                    )
                )
            } else {
                // Before API 31 the minimum height in dp decides: 120 picks compact, 320 the
                // default and 400 the large layout. A value of 0 means the height is unknown and
                // also gets the default.
                val height = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                val layoutId = when {
                    height in 1..299 -> compactLayout
                    height >= 350 -> largeLayout
                    else -> fallbackLayout
                }
                buildViews(context, layoutId, texts, appWidgetId)
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun buildViews(
            context: Context,
            layout: Int,
            texts: WidgetTexts,
            appWidgetId: Int
        ): RemoteViews = RemoteViews(context.packageName, layout).apply {
            // One builder serves all the layouts: every text, visibility and click target is set
            // by view id from the formatted texts.
            setTextViewText(R.id.widget_total, texts.total)
            setTextViewText(R.id.widget_total_label, texts.totalLabel)
            setTextViewText(R.id.widget_spent, texts.spent)
            setTextViewText(R.id.widget_received, texts.received)
            setTextViewText(R.id.widget_next_label, texts.nextTransferTitle)
            setTextViewText(R.id.widget_sched_index, texts.scheduledIndexText)
            // Optional rows are hidden when their text is blank, so the layout closes up instead
            // of leaving empty space.
            setViewVisibility(
                R.id.widget_sched_index,
                if (texts.scheduledIndexText.isBlank()) View.GONE else View.VISIBLE
            )
            setTextViewText(R.id.widget_sched_amount, texts.scheduledAmount)
            setTextViewText(R.id.widget_sched_date, texts.scheduledDate)
            setViewVisibility(
                R.id.widget_sched_date,
                if (texts.scheduledDate.isBlank()) View.GONE else View.VISIBLE
            )
            // One flag, scheduledOverdue, drives the date color, the overdue badge and the card
            // background together.
            setTextColor(
                R.id.widget_sched_date,
                if (texts.scheduledOverdue) 0xFFFFB3B3.toInt() else 0xFFE0F7FA.toInt()
            )
            setTextViewText(R.id.widget_sched_overdue, texts.scheduledOverdueText)
            setViewVisibility(
                R.id.widget_sched_overdue,
                if (texts.scheduledOverdue) View.VISIBLE else View.GONE
            )
            setInt(
                R.id.widget_sched_card,
                "setBackgroundResource",
                if (texts.scheduledOverdue) {
                    R.drawable.widget_sched_card_overdue_background
                } else {
                    R.drawable.widget_sched_card_background
                }
            )
            setTextViewText(R.id.widget_sched_detail, texts.scheduledDetailLine)
            setViewVisibility(
                R.id.widget_sched_detail,
                if (texts.scheduledDetailLine.isBlank()) View.GONE else View.VISIBLE
            )
            setTextViewText(R.id.widget_sched_source, texts.scheduledSource)
            setViewVisibility(
                R.id.widget_sched_source,
                if (texts.scheduledSource.isBlank()) View.GONE else View.VISIBLE
            )
            setViewVisibility(
                R.id.widget_sched_nav,
                if (texts.scheduledNavVisible) View.VISIBLE else View.GONE
            )
            setContentDescription(R.id.widget_sched_up, texts.previousScheduledDescription)
            setContentDescription(R.id.widget_sched_down, texts.nextScheduledDescription)
            setTextViewText(R.id.widget_eye_button, texts.eyeButton)
            setTextViewText(R.id.widget_brand, texts.brand)
            setContentDescription(R.id.widget_logo, texts.brand)
            setContentDescription(R.id.widget_eye_button, texts.eyeButton)
            setContentDescription(R.id.widget_card_prev, texts.previousAccountDescription)
            setContentDescription(R.id.widget_card_next, texts.nextAccountDescription)
            setTextViewText(R.id.widget_card_title, texts.cardTitle)
            setTextViewText(R.id.widget_card_dots, texts.cardDots)
            // Previous, next and the dots appear only when there is more than one card, because
            // otherwise there is nothing to move between.
            val cardControlsVisible = if (texts.cardCount > 1) View.VISIBLE else View.GONE
            setViewVisibility(R.id.widget_card_prev, cardControlsVisible)
            setViewVisibility(R.id.widget_card_next, cardControlsVisible)
            setViewVisibility(R.id.widget_card_dots, cardControlsVisible)
            setTextColor(R.id.widget_card_dots, Color.WHITE)

            // The account color is applied as the dot view's text color; a null color hides the
            // dot.
            val dotColor = texts.selectedColor
            setViewVisibility(
                R.id.widget_card_color_dot,
                if (dotColor != null) View.VISIBLE else View.GONE
            )
            if (dotColor != null) {
                // Parses hex with an optional leading # and then forces full alpha, so #FF5722
                // becomes 0xFFFF5722. An eight-digit value keeps its RGB but is also made opaque.
                // An unparsable value falls back to 0x00A8B5 with full alpha.
                val normalized = dotColor.removePrefix("#")
                val parsed = (normalized.toLongOrNull(16) ?: 0x00A8B5L) or 0xFF000000L
                setTextColor(R.id.widget_card_color_dot, parsed.toInt())
            }

            // Every button sends a broadcast back to this provider rather than starting an
            // activity directly, so onReceive can update preferences and redraw.
            setOnClickPendingIntent(
                R.id.widget_root,
                broadcastPendingIntent(context, ACTION_OPEN_APP, REQ_OPEN_APP)
            )
            setOnClickPendingIntent(
                R.id.widget_eye_button,
                broadcastPendingIntent(context, ACTION_TOGGLE_PRIVACY, REQ_TOGGLE)
            )
            setOnClickPendingIntent(
                R.id.widget_card_prev,
                broadcastPendingIntent(context, ACTION_PREV_CARD, REQ_PREV_CARD)
            )
            setOnClickPendingIntent(
                R.id.widget_card_next,
                broadcastPendingIntent(context, ACTION_NEXT_CARD, REQ_NEXT_CARD)
            )
            // The scheduled buttons carry the widget id, so only this instance's selection moves.
            setOnClickPendingIntent(
                R.id.widget_sched_up,
                scheduledPendingIntent(context, ACTION_SCHED_UP, REQ_SCHED_UP, appWidgetId)
            )
            setOnClickPendingIntent(
                R.id.widget_sched_down,
                scheduledPendingIntent(context, ACTION_SCHED_DOWN, REQ_SCHED_DOWN, appWidgetId)
            )
        }

        /**
         * Returns the database snapshot paired with the summary's account count, or null when
         * there is no summary or the read throws.
         */
        private fun dbSnapshotWithCount(context: Context): Pair<WidgetSnapshot, Int>? {
            return try {
                val summary = BrineroDb.readSummary(context) ?: return null
                snapshotFromSummary(summary, BrineroDb.languageOrNull(context)) to summary.accountCount
            } catch (e: Exception) {
                Log.w(TAG, "Widget DB read failed", e)
                null
            }
        }

        private fun activityPendingIntent(
            context: Context,
            activityClass: Class<*>,
            requestCode: Int
        ): PendingIntent {
            val intent = Intent(context, activityClass).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                data = Uri.parse("brinero-widget://${activityClass.simpleName}")
            }
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * The widget id is placed both in an extra and in the data URI. Intents that differ only
         * in extras count as the same PendingIntent, so without the id in the URI all instances
         * would share one PendingIntent and FLAG_UPDATE_CURRENT would leave each carrying the last
         * widget's id.
         */
        private fun scheduledPendingIntent(
            context: Context,
            action: String,
            requestCode: Int,
            appWidgetId: Int
        ): PendingIntent {
            val intent = Intent(context, BrineroWidgetProvider::class.java).apply {
                this.action = action
                data = Uri.parse("brinero-widget://$action/$appWidgetId")
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Putting the action in the data URI makes each PendingIntent distinct apart from its
         * request code. FLAG_IMMUTABLE supplies the mutability flag that PendingIntents need when
         * targeting API 31 or later.
         */
        private fun broadcastPendingIntent(
            context: Context,
            action: String,
            requestCode: Int
        ): PendingIntent {
            val intent = Intent(context, BrineroWidgetProvider::class.java).apply {
                this.action = action
                data = Uri.parse("brinero-widget://$action")
            }
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * All widget state shares this one preferences file. onDeleted scans all of its keys but
         * removes only those that start with the scheduled-selection prefix.
         */
        const val PREFS_NAME = "brinero_prefs"
        const val KEY_HIDE_AMOUNTS = "widget_hide_amounts"
        const val KEY_LANGUAGE = "widget_language"
        const val KEY_TOTAL_MINOR = "widget_total_minor"
        const val KEY_SPENT_MINOR = "widget_spent_minor"
        const val KEY_RECEIVED_MINOR = "widget_received_minor"
        const val KEY_NEXT_LABEL = "widget_next_label"
        const val KEY_NEXT_AMOUNT_MINOR = "widget_next_amount_minor"
        const val KEY_NEXT_DUE_MILLIS = "widget_next_due_millis"
        const val KEY_SNAPSHOT_AT = "widget_snapshot_at"
        const val KEY_ACCOUNTS_JSON = "widget_accounts_json"
        const val KEY_SELECTED_ACCOUNT_ID = "widget_selected_account_id"
        const val KEY_SCHEDULED_JSON = "widget_scheduled_json"

        const val KEY_NEXT_DESCRIPTION = "widget_next_description"
        const val KEY_NEXT_RECIPIENT = "widget_next_recipient"

        /**
         * onReceive dispatches on these exact strings, and each button's PendingIntent is built
         * with the same constant.
         */
        const val ACTION_OPEN_APP = "com.brinero.app.action.OPEN_APP"
        const val ACTION_OPEN_PLANS = "com.brinero.app.action.OPEN_PLANS"
        const val ACTION_VOICE_COMMAND = "com.brinero.app.action.VOICE_COMMAND"
        const val ACTION_TOGGLE_PRIVACY = "com.brinero.app.action.TOGGLE_WIDGET_PRIVACY"
        const val ACTION_PREV_CARD = "com.brinero.app.action.WIDGET_PREV_CARD"
        const val ACTION_NEXT_CARD = "com.brinero.app.action.WIDGET_NEXT_CARD"
        const val ACTION_SCHED_UP = "com.brinero.app.action.WIDGET_SCHED_UP"
        const val ACTION_SCHED_DOWN = "com.brinero.app.action.WIDGET_SCHED_DOWN"
    }
}
