/*
 * The Capacitor plugin through which the web side reaches the native parts: each plugin method
 * reads the call's values, hands them to the part that does the work and answers with what it
 * returns. Native code tells the web side about changed data, a hardware back press and a changed
 * entitlement through plugin events.
 */
package com.brinero.app

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@CapacitorPlugin(name = "BrineroNative")
class BrineroNativePlugin : Plugin() {

    /**
     * These static entry points let native code that has no plugin reference reach the web side.
     * QuickVoiceActivity.record, for example, calls emitDataChanged("voice") after it inserts a
     * transaction.
     */
    companion object {
        /**
         * The web side subscribes to these event names. Renaming one silently cuts the web
         * listeners off from the events.
         */
        const val EVENT_DATA_CHANGED = "dataChanged"
        const val EVENT_BACK_BUTTON = "backButton"
        const val EVENT_ENTITLEMENT_CHANGED = "entitlementChanged"

        /** The plugin the running bridge loaded; null until it loads. */
        @Volatile
        private var instance: BrineroNativePlugin? = null

        /** Tells the web side that native code changed its data, and why. */
        @JvmStatic
        fun emitDataChanged(reason: String) {
            // Before load has run, instance is null, so the event is dropped. Nothing queues it
            // for later.
            instance?.notifyListeners(EVENT_DATA_CHANGED, JSObject().put("reason", reason))
        }

        /** Hands a back press to the web side; false when nobody listens there. */
        @JvmStatic
        fun dispatchHardwareBack(): Boolean {
            // A false result tells the caller that the web side did not get the press, either
            // because no plugin has loaded yet or because no web listener is registered.
            val plugin = instance ?: return false
            if (!plugin.hasListeners(EVENT_BACK_BUTTON)) return false
            plugin.notifyListeners(EVENT_BACK_BUTTON, JSObject())
            return true
        }
    }

    /**
     * Capacitor calls load when the bridge loads the plugin. A later load replaces both the static
     * instance and the billing callback, which captures this plugin.
     */
    override fun load() {
        instance = this
        // The value passed to onEntitlementChanged becomes the event payload unchanged.
        BrineroBilling.onEntitlementChanged = { notifyListeners(EVENT_ENTITLEMENT_CHANGED, it) }
    }

    /**
     * This returns the value as given, untrimmed, when it is non-blank. Otherwise it rejects the
     * call with MISSING_VALUE and returns null, because `null.also` runs the reject first. Callers
     * must return at once on null, since the call is already answered. For example, a fileName of
     * "  " is rejected.
     */
    private fun required(call: PluginCall, key: String): String? =
        call.getString(key)?.takeIf { it.isNotBlank() }
            ?: null.also { call.reject("Missing $key", "MISSING_VALUE") }

    // --- launch action -------------------------------------------------

    @PluginMethod
    fun takeLaunchAction(call: PluginCall) {
        // LaunchActionPrefs.take yields a pair, and both values go back together in one object.
        val (action, messageId) = LaunchActionPrefs.take(context)
        call.resolve(JSObject().put("action", action).put("messageId", messageId))
    }

    // --- biometrics ----------------------------------------------------

    @PluginMethod
    fun authenticate(call: PluginCall) {
        // The prompt is built and shown on the UI thread. The call is handed to AuthCallback, and
        // this method itself never resolves or rejects it.
        activity.runOnUiThread {
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(call.getString("title", "Brinero")!!)
                .setSubtitle(call.getString("subtitle"))
                .setNegativeButtonText(call.getString("negativeButtonText", "Use PIN")!!)
                .build()
            // Results are delivered on the main executor, and this activity hosts the prompt.
            BiometricPrompt(activity, ContextCompat.getMainExecutor(context), AuthCallback(call)).authenticate(info)
        }
    }

    // --- report PDF ----------------------------------------------------

    @PluginMethod
    fun saveReportPdf(call: PluginCall) {
        // Both values are checked before anything is posted, so a missing value is rejected
        // without creating a WebView.
        val html = required(call, "html") ?: return
        val name = required(call, "fileName") ?: return
        // The WebView is created and driven on the main thread. This same handler goes to the
        // client and, through it, to release, which posts the WebView's destroy.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            // settled records whether the call has been answered, and rendering marks a render in
            // progress. The client and the ReportPdf functions share these flags so the call is
            // answered once only.
            val settled = AtomicBoolean()
            val rendering = AtomicBoolean()
            val fileName = AtomicReference<String?>(name)
            val view = WebView(activity)
            // The WebView sits in an AtomicReference so that release can clear it. After that, a
            // late render finds null and returns.
            val webView = AtomicReference<WebView?>(view)
            // Off screen: laid out at A4 width (96 dpi) and never attached to a window.
            view.measure(
                View.MeasureSpec.makeMeasureSpec(REPORT_WIDTH_PX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(REPORT_HEIGHT_PX, View.MeasureSpec.EXACTLY),
            )
            // Without an explicit measure and layout, a WebView that is never attached keeps a
            // size of zero. saveReportPdfRenderAndSave starts from this width.
            view.layout(0, 0, REPORT_WIDTH_PX, REPORT_HEIGHT_PX)
            // ReportPdfWebViewClient receives everything that saveReportPdfRenderAndSave and
            // saveReportPdfFail take.
            view.webViewClient = ReportPdfWebViewClient(handler, settled, rendering, webView, activity, this, fileName, call)
            // With a null base URL the page loads as about:blank, so relative links in the HTML
            // have no origin to resolve against.
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    // --- billing -------------------------------------------------------

    @PluginMethod
    fun getEntitlementState(call: PluginCall) {
        // Whatever object the billing refresh hands back is the answer. This method has no reject
        // path.
        BrineroBilling.refresh(context) { call.resolve(it) }
    }

    @PluginMethod
    fun purchase(call: PluginCall) {
        val basePlanId = required(call, "basePlanId") ?: return
        // The purchase needs the activity to host the billing flow. A missing basePlanId is
        // rejected before billing is touched.
        BrineroBilling.purchase(activity, basePlanId) { call.resolve(it) }
    }

    @PluginMethod
    fun manageSubscription(call: PluginCall) {
        call.resolve(JSObject().put("opened", BrineroBilling.manageSubscription(activity)))
    }

    // --- notification settings and alerts --------------------------------

    @PluginMethod
    fun getNotificationSettings(call: PluginCall) {
        // The stored settings are answered in the same shape that saveNotificationSettings
        // returns.
        call.resolve(settingsObject(NotificationSettingsStore.load(context)))
    }

    @PluginMethod
    fun saveNotificationSettings(call: PluginCall) {
        val data = call.data
        // An absent accountIds array stays null, which differs from an empty list.
        val ids = data.optJSONArray("accountIds")
        // Each field is read with opt and a safe cast, so a missing field or a wrong type becomes
        // null and sanitize decides what to use. A string "6" for balanceIntervalHours arrives as
        // null. Non-numeric account ids are dropped and fractions are truncated, so [3, "x", 5.9]
        // becomes [3, 5].
        val settings = BrineroNotificationSettings.sanitize(
            balanceMode = data.opt("balanceMode") as? String,
            balanceIntervalHours = data.opt("balanceIntervalHours") as? Number,
            voiceBalanceVisibility = data.opt("voiceBalanceVisibility") as? String,
            scheduledMode = data.opt("scheduledMode") as? String,
            scheduledIntervalHours = data.opt("scheduledIntervalHours") as? Number,
            scheduledTimesPerDay = data.opt("scheduledTimesPerDay") as? Number,
            notifyAfterTransaction = data.opt("notifyAfterTransaction") as? Boolean,
            accountIds = ids?.let { array -> (0 until array.length()).mapNotNull { (array.opt(it) as? Number)?.toInt() } },
        )
        // resyncAll runs only after the save. The web side then gets back the sanitized values,
        // not the raw input.
        NotificationSettingsStore.save(context, settings)
        NotificationScheduler.resyncAll(context)
        call.resolve(settingsObject(settings))
    }

    /**
     * A null accountIds is written as JSON null so the key stays present. Putting a plain null
     * into a JSONObject would remove the key instead.
     */
    private fun settingsObject(settings: BrineroNotificationSettings): JSObject =
        JSObject()
            .put("balanceMode", settings.balanceMode)
            .put("balanceIntervalHours", settings.balanceIntervalHours)
            .put("voiceBalanceVisibility", settings.voiceBalanceVisibility)
            .put("scheduledMode", settings.scheduledMode)
            .put("scheduledIntervalHours", settings.scheduledIntervalHours)
            .put("scheduledTimesPerDay", settings.scheduledTimesPerDay)
            .put("notifyAfterTransaction", settings.notifyAfterTransaction)
            .put("accountIds", settings.accountIds?.let { JSArray(it) } ?: JSONObject.NULL)

    @PluginMethod
    fun notifyAfterTransaction(call: PluginCall) {
        // The Long id is narrowed with toInt, which keeps only the low 32 bits of a value beyond
        // Int range.
        val balance = NotificationBalanceResolver.jsonNumberToLong(call.data.opt("balanceMinor"))
        val accountId = NotificationBalanceResolver.jsonNumberToLong(call.data.opt("accountId"))?.toInt()
        call.resolve(JSObject().put("posted", NotificationScheduler.afterTransaction(context, balance, accountId)))
    }

    @PluginMethod
    fun voiceBalance(call: PluginCall) {
        val balance = NotificationBalanceResolver.jsonNumberToLong(call.data.opt("balanceMinor"))
        // The balance and the accountLabel may each be null. NotificationScheduler.voiceBalance
        // decides whether anything is posted.
        call.resolve(JSObject().put("posted", NotificationScheduler.voiceBalance(context, balance, call.getString("accountLabel"))))
    }

    @PluginMethod
    fun getNotificationStatus(call: PluginCall) {
        // A missing guidance is sent as JSON null, so the key is always present.
        call.resolve(
            JSObject()
                .put("enabled", BrineroNotifications.areNotificationsEnabled(context))
                .put("headsUp", BrineroNotifications.headsUpEnabled(context))
                .put("guidance", BrineroNotifications.guidance(context) ?: JSONObject.NULL),
        )
    }

    @PluginMethod
    fun postTestNotification(call: PluginCall) {
        BrineroNotifications.postTestNotification(context)
        call.resolve()
    }

    // --- notification listener -------------------------------------------

    @PluginMethod
    fun getListenerStatus(call: PluginCall) {
        // The status is derived from isEnabled and the bound flag. The raw diagnostics are
        // reported next to it.
        val d = BrineroNotificationListener.diagnostics(context)
        call.resolve(
            JSObject()
                .put("status", ListenerStatus.status(BrineroNotificationListener.isEnabled(context), d.bound))
                .put("enabled", d.enabled)
                .put("bound", d.bound)
                .put("lastSeenAtMs", d.lastSeenAtMs)
                .put("lastSeenPackage", d.lastSeenPackage)
                .put("lastSeenPostedAtMs", d.lastSeenPostedAtMs)
                .put("lastConnectedAtMs", d.lastConnectedAtMs)
                .put("lastDisconnectedAtMs", d.lastDisconnectedAtMs),
        )
    }

    @PluginMethod
    fun rebindListener(call: PluginCall) {
        call.resolve(JSObject().put("requested", BrineroNotificationListener.requestRebindIfEnabled(context)))
    }

    // --- work account ----------------------------------------------------

    @PluginMethod
    fun getWorkAccount(call: PluginCall) {
        call.resolve(JSObject().put("number", WorkAccountStore.get(context)))
    }

    @PluginMethod
    fun setWorkAccount(call: PluginCall) {
        // A missing or blank number clears the stored value. The answer reads the store back, so
        // it shows what is actually kept.
        val number = call.getString("number")?.takeIf { it.isNotBlank() }
        if (number == null) WorkAccountStore.clear(context) else WorkAccountStore.set(context, number)
        call.resolve(JSObject().put("number", WorkAccountStore.get(context)))
    }

    // --- pending bank messages -------------------------------------------

    @PluginMethod
    fun getPendingBankMessages(call: PluginCall) {
        val messages = JSArray()
        // use closes the store when the block ends, so every message is copied into the JSArray
        // inside it.
        BankMessageStore(context).use { store ->
            store.getPending().forEach { m ->
                messages.put(
                    JSObject().put("id", m.id).put("packageName", m.packageName).put("title", m.title)
                        .put("text", m.text).put("postedAt", m.postedAt),
                )
            }
        }
        call.resolve(JSObject().put("messages", messages))
    }

    @PluginMethod
    fun getPendingBankMessageCount(call: PluginCall) {
        call.resolve(JSObject().put("count", BankMessageStore(context).use { it.pendingCount() }))
    }

    @PluginMethod
    fun consumeBankMessage(call: PluginCall) {
        // A missing or non-numeric id rejects the call. reject returns Unit, which lets it stand
        // as the early return.
        val id = NotificationBalanceResolver.jsonNumberToLong(call.data.opt("id")) ?: return call.reject("Missing id", "MISSING_VALUE")
        call.resolve(JSObject().put("consumed", BankMessageStore(context).use { it.consume(id) }))
    }

    @PluginMethod
    fun clearBankMessages(call: PluginCall) {
        BankMessageStore(context).use { it.clearAll() }
        call.resolve()
    }

    @PluginMethod
    fun processPendingBankMessages(call: PluginCall) {
        // The pending messages are processed while the store is open, and the answer carries what
        // processPending returns.
        call.resolve(JSObject().put("posted", BankMessageStore(context).use { BankAutoPoster.processPending(context, it) }))
    }

    @PluginMethod
    fun clearBankDedupe(call: PluginCall) {
        BankAutoPoster.clearDedupe(context)
        call.resolve()
    }

    // --- widgets ---------------------------------------------------------

    @PluginMethod
    fun updateWidgetSnapshot(call: PluginCall) {
        val data = call.data
        // Missing totals fall back to 0, but the next transfer's amount and due time stay null.
        // Accounts and scheduled transfers are handed over as JSON text.
        val snapshot = WidgetSnapshot(
            totalMinor = NotificationBalanceResolver.jsonNumberToLong(data.opt("totalMinor")) ?: 0L,
            spentMinor = NotificationBalanceResolver.jsonNumberToLong(data.opt("spentMinor")) ?: 0L,
            receivedMinor = NotificationBalanceResolver.jsonNumberToLong(data.opt("receivedMinor")) ?: 0L,
            nextTransferLabel = call.getString("nextTransferLabel"),
            nextTransferAmountMinor = NotificationBalanceResolver.jsonNumberToLong(data.opt("nextTransferAmountMinor")),
            nextTransferDueMillis = NotificationBalanceResolver.jsonNumberToLong(data.opt("nextTransferDueMillis")),
            accounts = BrineroWidgetProvider.accountsFromJson(data.optJSONArray("accounts")?.toString()),
            language = call.getString("language"),
            nextTransferDescription = call.getString("nextTransferDescription"),
            nextTransferRecipient = call.getString("nextTransferRecipient"),
            scheduledTransfers = BrineroWidgetProvider.scheduledFromJson(data.optJSONArray("scheduledTransfers")?.toString()),
        )
        // hideAmounts is passed exactly as read, which may be null. The widgets are refreshed
        // after the write.
        val written = BrineroWidgetProvider.writeSnapshot(context, snapshot, call.getBoolean("hideAmounts"))
        BrineroWidgetProvider.refresh(context)
        call.resolve(JSObject().put("written", written))
    }

    @PluginMethod
    fun updateWorkWidget(call: PluginCall) {
        val data = call.data
        // This writes straight into the widget provider's preference file under keys that
        // BrineroWorkWidgetProvider defines. The snapshot time is always set to now.
        val editor = context.getSharedPreferences(BrineroWidgetProvider.PREFS_NAME, android.content.Context.MODE_PRIVATE).edit()
            .putString(BrineroWorkWidgetProvider.KEY_PROJECT_NAME, call.getString("projectName"))
            .putString(BrineroWorkWidgetProvider.KEY_NEXT_LABEL, call.getString("nextLabel"))
            .putLong(BrineroWorkWidgetProvider.KEY_SNAPSHOT_AT, System.currentTimeMillis())
        // An absent or non-numeric number removes its key, so a value from an earlier snapshot
        // cannot linger. For example, a call without nextDueMillis clears the stored due time.
        mapOf(
            BrineroWorkWidgetProvider.KEY_NET_MINOR to "netMinor",
            BrineroWorkWidgetProvider.KEY_INCOME_MINOR to "incomeMinor",
            BrineroWorkWidgetProvider.KEY_EXPENSES_MINOR to "expensesMinor",
            BrineroWorkWidgetProvider.KEY_NEXT_AMOUNT_MINOR to "nextAmountMinor",
            BrineroWorkWidgetProvider.KEY_NEXT_DUE_MILLIS to "nextDueMillis",
        ).forEach { (key, name) ->
            val value = NotificationBalanceResolver.jsonNumberToLong(data.opt(name))
            if (value == null) editor.remove(key) else editor.putLong(key, value)
        }
        // commit writes synchronously, so the refresh that follows reads the new values.
        editor.commit()
        BrineroWorkWidgetProvider.refresh(context)
        call.resolve()
    }
}

/**
 * A4 at 96 dpi works out as 210 mm / 25.4 × 96 ≈ 793.7, giving 794, and 297 mm gives about 1122.5,
 * giving 1123.
 */
private const val REPORT_WIDTH_PX = 794
private const val REPORT_HEIGHT_PX = 1123
