/*
 * Drives the voice screen and overlay under Robolectric from utterance to stored result. Before
 * each test, setUp seeds Cash and Vodafone Cash and keeps their row ids. say builds
 * QuickVoiceActivity in its forced in-activity mode, and hear feeds transcripts to the latest
 * shadow SpeechRecognizer and idles the main looper. Each test then checks the SQLite rows, the
 * status text, posted notifications or the widget. hear only works after something has created a
 * recognizer, whether the activity from say or the started VoiceOverlayService, and the
 * AuthGateActivity steps must follow the tap that starts it.
 */
package com.brinero.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val context: Context = app
    /**
     * Row ids of the seeded accounts, filled by setUp and placed into the SQL checks.
     */
    private var cash = 0
    private var wallet = 0

    @Before
    fun setUp() {
        // The seeded balances of 100.00 and 50.00 make the 150.00 total that the balance test
        // expects.
        TestDb.create(context).use { db ->
            cash = TestDb.account(db, "Cash", "cash", 10_000)
            wallet = TestDb.account(db, "Vodafone Cash", "vodafone_cash", 5_000)
        }
    }

    /**
     * Opens a connection for one query and closes it through use, even when the query throws.
     */
    private fun long(sql: String) = TestDb.open(context).use { TestDb.long(it, sql) }

    /** Opens the voice screen listening itself, and answers with what the recognizer heard. */
    private fun say(vararg transcripts: String): QuickVoiceActivity {
        // Without EXTRA_FORCE_LEGACY and with both permissions granted, eachRouteLeadsWhereItSays
        // shows the activity starting VoiceOverlayService and finishing. With it, the activity's
        // own recognizer receives the transcripts.
        val activity = Robolectric.buildActivity(
            QuickVoiceActivity::class.java,
            Intent(context, QuickVoiceActivity::class.java).putExtra(QuickVoiceActivity.EXTRA_FORCE_LEGACY, true),
        ).setup().get()
        for (t in transcripts) hear(t)
        return activity
    }

    private fun hear(transcript: String) {
        // Only the most recently created recognizer is reached. Idling the main looper runs the
        // work the result posted before any assertion reads it.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(transcript)) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status(activity: QuickVoiceActivity) = activity.findViewById<TextView>(R.id.voice_status)!!.text.toString()
    /**
     * Gives null when nothing is posted under that id.
     */
    private fun notificationText(id: Int) =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString()

    @Test
    fun spokenExpenseIsRecordedOnceWithItsLedgerEntryAndTheWidgetAndAlertFollow() {
        // The widget must exist before speaking so the expense has one to refresh. Its total is
        // the seeded 150.00 less the single 50.00 expense, which gives 100.00.
        val widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(BrineroWidgetProvider::class.java, R.layout.widget_brinero)
        // The same sentence is heard twice. The second is caught as already recorded, so the count
        // stays at 1.
        val activity = say("spent 50 from cash", "spent 50 from cash")
        assertEquals("Already recorded", status(activity))
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions WHERE type = 'expense' AND amount_minor = 5000 AND source_account_id = $cash"))
        // The expense's ledger amount is stored with a negative sign.
        assertEquals(-5_000L, long("SELECT amount_minor FROM ledger_entries"))
        assertEquals("EGP 100.00", shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget).findViewById<TextView>(R.id.widget_total)!!.text.toString())
        assertEquals("Balance: ••••••", notificationText(BrineroNotifications.TRANSACTION_NOTIFICATION_ID))

        // A new screen with an Arabic sentence records 20 as 2_000 against the same cash account.
        say("صرفت ٢٠ من الكاش")
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions WHERE amount_minor = 2000 AND source_account_id = $cash"))
    }

    @Test
    fun spokenIncomeGoesIntoTheWalletAndACashUtteranceCreatesOrRevivesCash() {
        say("received 200 in vodafone cash")
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions WHERE type = 'income' AND amount_minor = 20000 AND destination_account_id = $wallet"))

        // The cash row is archived directly in SQL, behind the app's back.
        TestDb.open(context).use { it.execSQL("UPDATE accounts SET archived = 1 WHERE id = $cash") }
        say("spent 10 from cash")
        // A cash utterance revives the archived row (archived goes back to 0) and records against
        // the same id instead of creating a new account.
        assertEquals(0L, long("SELECT archived FROM accounts WHERE id = $cash"))
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions WHERE source_account_id = $cash"))

        // After the delete, the utterance creates a cash-type account. Saying it twice still
        // leaves one account and one 1_500 transaction, so neither step repeats.
        TestDb.open(context).use { it.execSQL("DELETE FROM accounts WHERE id = $cash") }
        say("spent 15 from cash", "spent 15 from cash")
        assertEquals(1L, long("SELECT COUNT(*) FROM accounts WHERE type = 'cash'"))
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions WHERE amount_minor = 1500"))
    }

    @Test
    fun spokenBalancePostsTheTotalOrTheAccountAndAMaskedOneIsRevealedThroughTheGate() {
        // At default visibility the total is 100.00 + 50.00 = 150.00.
        say("balance")
        assertEquals("Total balance: EGP 150.00", notificationText(BrineroNotifications.BALANCE_NOTIFICATION_ID))
        say("my cash balance")
        assertEquals("Cash balance: EGP 100.00", notificationText(1002))

        // In masked mode the body hides the amount. The notification's first action leads to
        // AuthGateActivity, which is built from the intent actually started so it gets the same
        // action and extras. Passing the shadow biometric prompt then rewrites notification 1002
        // with the real total.
        NotificationSettingsStore.save(context, BrineroNotificationSettings(voiceBalanceVisibility = "masked"))
        say("balance")
        assertEquals("Balance: ••••••", notificationText(1002))
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(1002)!!.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        Robolectric.buildActivity(AuthGateActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Balance: EGP 150.00", notificationText(1002))
    }

    @Test
    fun unclearUtterancesAndRecognizerErrors() {
        // All three rejections use one activity, and each replaces the status with its reason
        // code.
        val activity = say("spent from cash")
        assertEquals("Not recorded: missing_amount", status(activity))
        hear("spent 5 and received 5 in cash")
        assertEquals("Not recorded: unclear_direction", status(activity))
        // A second cash-type account makes "cash" match two accounts, so nothing is recorded. The
        // count of 0 also shows that the two earlier rejections wrote nothing.
        TestDb.open(context).use { TestDb.account(it, "Cash box", "cash", 0) }
        hear("spent 5 from cash")
        assertEquals(0L, long("SELECT COUNT(*) FROM transactions"))

        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // A no-match on ar-EG makes the next request ask for en-US and skip ar. A network error is
        // not retried but shown as a message.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals("No connection for speech recognition", status(activity))
    }

    @Test
    fun eachRouteLeadsWhereItSays() {
        // Each gate is passed in turn. Without overlay permission, the status explains it and the
        // action button opens the system overlay settings. With that permission but no microphone,
        // RECORD_AUDIO is asked for. With both, the work moves to the service.
        ShadowSettings.setCanDrawOverlays(false)
        var activity = Robolectric.buildActivity(QuickVoiceActivity::class.java).setup().get()
        assertTrue(status(activity).startsWith("To use voice commands over other apps"))
        activity.findViewById<View>(R.id.voice_action)!!.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        activity = Robolectric.buildActivity(QuickVoiceActivity::class.java).setup().get()
        // single() also proves that nothing else was requested.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity = Robolectric.buildActivity(QuickVoiceActivity::class.java).setup().get()
        assertEquals(VoiceOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun overlayShowsAMaskedBalanceThatTheGateReveals() {
        NotificationSettingsStore.save(context, BrineroNotificationSettings(voiceBalanceVisibility = "masked"))
        // Started directly, the service adds its card to the window manager, and single() fails on
        // none or several.
        val service = Robolectric.buildService(VoiceOverlayService::class.java).create().startCommand(0, 1)
        val card = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views.single()
        val text = card.findViewById<TextView>(R.id.voice_overlay_text)!!
        // hear reaches the recognizer the service created.
        hear("my cash balance")
        assertEquals("Cash: ••••••", text.text.toString())

        // Tapping a masked balance starts the gate with the reveal action. After authentication
        // the gate starts the service again, and delivering that intent as a second command shows
        // the amount on the card.
        text.performClick()
        val gate = shadowOf(app).nextStartedActivity
        assertEquals(AuthGateActivity.ACTION_REVEAL_OVERLAY_BALANCE, gate.action)
        Robolectric.buildActivity(AuthGateActivity::class.java, gate).setup()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals("EGP 100.00", text.text.toString())

        // The next command's message no longer opens the reveal.
        hear("my cash balance")
        hear("spent 20 from cash")
        // The expense replaces the balance text, and 20 is shown as EGP 20.00.
        assertEquals("Recorded an expense of EGP 20.00 from Cash", text.text.toString())
        text.performClick()
        // A null result means the tap started no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
