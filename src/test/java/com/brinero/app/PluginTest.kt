/*
 * Exercises the BrineroNativePlugin methods through a real bridge. setUp seeds one Cash account
 * and builds MainActivity, and each test sends calls through the call helper, reading the single
 * result or error that the CapturedCall kept. Answers that arrive through callbacks, from the
 * biometric prompt and from PDF export, are driven by building AuthCallback or
 * ReportPdfWebViewClient by hand around a fresh CapturedCall and invoking the callbacks directly.
 * Purchases come from TestPurchases, which is cleared after every test. What the plugin persists
 * (notification settings, bank messages, widget preferences) is read back from the stores
 * directly.
 */
package com.brinero.app

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.biometric.BiometricPrompt
import com.android.billingclient.api.TestPurchases
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** The web side's calls reach each native part through the plugin and get its answer. */
@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Seeds the database before the activity is built, with one Cash account holding 10,000
        // minor units.
        TestDb.create(context).use { TestDb.account(it, "Cash", "cash", 10_000) }
        // setup() runs the lifecycle through resume, so activity.bridge is available to call().
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = TestPurchases.clear()

    @Test
    fun biometricAuthenticationAnswersThroughAuthCallback() {
        // keepAlive makes call() return without waiting, because the prompt answers only when the
        // user acts; the test then waits for the BiometricFragment to appear.
        activity.call("authenticate", JSObject().put("title", "Unlock"), keepAlive = true)
        assertTrue(waitFor { activity.supportFragmentManager.fragments.any { it.javaClass.simpleName == "BiometricFragment" } })

        // Wraps a fresh call in AuthCallback, runs one callback on it, and returns the call so its
        // answer can be read.
        fun outcome(block: (AuthCallback) -> Unit) = CapturedCall("authenticate", JSObject()).also { block(AuthCallback(it)) }
        // The result's only declared constructor is made accessible and given a null first
        // argument and the biometric result type.
        val result = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC) as BiometricPrompt.AuthenticationResult
        assertTrue(outcome { it.onAuthenticationSucceeded(result) }.result.getBoolean("success"))
        // Both cancel codes map to AUTH_CANCELLED, the negative button maps to USE_PIN, and
        // lockout maps to AUTH_ERROR carrying the platform's message.
        assertEquals("AUTH_CANCELLED", outcome { it.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "x") }.error.getString("code"))
        assertEquals("AUTH_CANCELLED", outcome { it.onAuthenticationError(BiometricPrompt.ERROR_CANCELED, "x") }.error.getString("code"))
        assertEquals("USE_PIN", outcome { it.onAuthenticationError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "x") }.error.getString("code"))
        val lockout = outcome { it.onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts") }.error
        assertEquals("AUTH_ERROR", lockout.getString("code"))
        assertEquals("Too many attempts", lockout.getString("message"))
        // A single failed attempt neither resolves nor rejects the call.
        val failed = outcome { it.onAuthenticationFailed() }
        assertTrue(failed.results.isEmpty() && failed.errors.isEmpty())
    }

    @Test
    fun reportPdfIsAnsweredOnceAndBothFailuresAnswer() {
        // Without html, the call is rejected at once with MISSING_VALUE.
        assertEquals("MISSING_VALUE", activity.call("saveReportPdf", JSObject().put("fileName", "r.pdf")).error.getString("code"))
        // A complete call is handed to the off-screen WebView and waits for its page.
        val loading = activity.call("saveReportPdf", JSObject().put("html", "<h1>Report</h1>").put("fileName", "r.pdf"), keepAlive = true)
        // Nothing answers until the page has loaded, so both lists stay empty.
        assertTrue(loading.results.isEmpty() && loading.errors.isEmpty())

        val handler = Handler(Looper.getMainLooper())
        // Builds a client around its own WebView and call, with both flags false and the file name
        // r.pdf, so each case starts unanswered.
        fun export(): Triple<CapturedCall, ReportPdfWebViewClient, WebView> {
            val call = CapturedCall("saveReportPdf", JSObject())
            val view = WebView(activity)
            val client = ReportPdfWebViewClient(handler, AtomicBoolean(), AtomicBoolean(), AtomicReference<WebView?>(view),
                activity, activity.bridge.getPlugin("BrineroNative").instance as BrineroNativePlugin, AtomicReference<String?>("r.pdf"), call)
            return Triple(call, client, view)
        }
        // A finished page is rendered after a short delay; Robolectric's PdfDocument cannot write.
        val (rendered, client, view) = export()
        client.onPageFinished(view, "about:blank")
        // Advancing the looper by 500 ms lets the delayed render run and produce its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("SAVE_PDF_FAILED", rendered.error.getString("code"))
        // An error that arrives after the answer adds nothing, and errors still holds one entry.
        client.onReceivedError(view, null, null)
        assertEquals(1, rendered.errors.size)

        val (failed, failing, failingView) = export()
        // A main-frame load error arrives before the page finishes.
        failing.onReceivedError(failingView, object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("about:blank")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        // The finish that follows does not add a render answer; the call holds the single error
        // SAVE_PDF_LOAD_FAILED.
        failing.onPageFinished(failingView, "about:blank")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("SAVE_PDF_LOAD_FAILED", failed.error.getString("code"))
    }

    @Test
    fun billingStaysUnpaidUntilATestGivesAPurchase() {
        // With no purchase, the entitlement is unpaid and the product lookup reports
        // product_not_found.
        val state = activity.call("getEntitlementState").result
        assertFalse(state.getBoolean("playPremium"))
        assertEquals("product_not_found", state.getString("billingStatus"))
        // weekly is refused as invalid_base_plan, while monthly gets as far as product_not_found.
        assertEquals("invalid_base_plan", activity.call("purchase", JSObject().put("basePlanId", "weekly")).result.getString("purchaseResult"))
        assertEquals("product_not_found", activity.call("purchase", JSObject().put("basePlanId", "monthly")).result.getString("purchaseResult"))
        assertEquals("MISSING_VALUE", activity.call("purchase").error.getString("code"))
        // Subscription management starts an ACTION_VIEW activity, read from the started-activity
        // queue.
        assertTrue(activity.call("manageSubscription").result.getBoolean("opened"))
        assertEquals(android.content.Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)

        // A yearly purchase whose purchaseState of 1 reads back as purchased.
        TestPurchases.add("""{"productIds":["brinero_premium"],"purchaseState":1,"purchaseToken":"t1","autoRenewing":true,"basePlanId":"yearly"}""")
        val paid = activity.call("getEntitlementState").result
        assertTrue(paid.getBoolean("playPremium"))
        assertEquals("purchased", paid.getString("purchaseState"))
        assertEquals("yearly", paid.getString("activeBasePlanId"))
        // acknowledged() holds one true entry once the state has been read.
        assertEquals(listOf(true), TestPurchases.acknowledged())
    }

    @Test
    fun notificationSettingsAlertsStatusAndListener() {
        // 6.4 truncates to 6, the unknown scheduledMode falls back to once, and [3, 0, 3] is
        // stored as [3].
        val saved = activity.call("saveNotificationSettings", JSObject().put("balanceMode", "interval").put("balanceIntervalHours", 6.4)
            .put("scheduledMode", "nonsense").put("accountIds", JSArray().put(3).put(0).put(3))).result
        assertEquals(6, saved.getInt("balanceIntervalHours"))
        assertEquals("once", saved.getString("scheduledMode"))
        assertEquals("interval", activity.call("getNotificationSettings").result.getString("balanceMode"))
        assertEquals(listOf(3), NotificationSettingsStore.load(context).accountIds)

        // Restores the defaults, replacing the interval mode saved above, before posting alerts.
        NotificationSettingsStore.save(context, BrineroNotificationSettings())
        // balanceMinor is accepted as a double here and as a string on the next line.
        assertTrue(activity.call("notifyAfterTransaction", JSObject().put("balanceMinor", 1234.0)).result.getBoolean("posted"))
        assertTrue(activity.call("voiceBalance", JSObject().put("balanceMinor", "500").put("accountLabel", "Cash")).result.getBoolean("posted"))
        val status = activity.call("getNotificationStatus").result
        assertTrue(status.getBoolean("enabled") && status.getBoolean("headsUp"))
        // guidance comes back as JSON null when BrineroNotifications.guidance has nothing to
        // report.
        assertTrue(status.isNull("guidance"))
        activity.call("postTestNotification")
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(BrineroNotifications.TEST_NOTIFICATION_ID) != null)

        // The listener reports disabled under Robolectric, and in that state no rebind is
        // requested.
        assertEquals("disabled", activity.call("getListenerStatus").result.getString("status"))
        assertFalse(activity.call("rebindListener").result.getBoolean("requested"))
    }

    @Test
    fun workAccountBankMessagesAndWidgets() {
        // The number is trimmed, and calling set without one stores and returns an empty string.
        assertEquals("1234567", activity.call("setWorkAccount", JSObject().put("number", " 1234567 ")).result.getString("number"))
        assertEquals("1234567", activity.call("getWorkAccount").result.getString("number"))
        assertEquals("", activity.call("setWorkAccount").result.getString("number"))

        // insertIfNew returns the new row id, which consumeBankMessage takes below.
        val id = BankMessageStore(context).use { it.insertIfNew("com.google.android.apps.messaging", "Bank", "You paid EGP 25", 1L) }
        assertEquals(1, activity.call("getPendingBankMessageCount").result.getInt("count"))
        assertEquals("You paid EGP 25", activity.call("getPendingBankMessages").result.getJSONArray("messages").getJSONObject(0).getString("text"))
        // The id is passed as JSON text so it arrives as a number; consumed counts the one row
        // removed.
        assertEquals(1, activity.call("consumeBankMessage", JSObject("{\"id\": $id}")).result.getInt("consumed"))
        assertEquals("MISSING_VALUE", activity.call("consumeBankMessage").error.getString("code"))
        activity.call("clearBankMessages")
        assertEquals(0, activity.call("getPendingBankMessageCount").result.getInt("count"))
        activity.call("clearBankDedupe")

        // hideAmounts is stored separately and read back through isHideAmounts.
        val written = activity.call("updateWidgetSnapshot", JSObject().put("totalMinor", 5000).put("spentMinor", 10).put("receivedMinor", 20)
            .put("hideAmounts", true).put("accounts", JSArray().put(JSObject().put("id", 4).put("name", "Cash").put("totalMinor", 5000))))
        assertTrue(written.result.getBoolean("written"))
        assertEquals(5_000L, BrineroWidgetProvider.readSnapshot(context)!!.totalMinor)
        assertEquals(listOf(4), BrineroWidgetProvider.readSnapshot(context)!!.accounts.map { it.id })
        assertTrue(BrineroWidgetProvider.isHideAmounts(context))

        // Only the project name and net are sent, so the income key is never written.
        activity.call("updateWorkWidget", JSObject().put("projectName", "Studio").put("netMinor", 700))
        val prefs = context.getSharedPreferences(BrineroWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals("Studio", prefs.getString(BrineroWorkWidgetProvider.KEY_PROJECT_NAME, null))
        assertEquals(700L, prefs.getLong(BrineroWorkWidgetProvider.KEY_NET_MINOR, 0))
        assertNull(prefs.all[BrineroWorkWidgetProvider.KEY_INCOME_MINOR])
    }
}
