/*
 * The voice command screen that the voice widget opens. It follows VoiceSupport.overlayRoute: it
 * explains and opens the overlay permission, asks for the microphone, hands over to
 * VoiceOverlayService, or listens itself ("legacy"). A transcript, heard
 * here or on the overlay, goes through handleTranscript: VoiceSupport decides, BrineroDb records,
 * and a balance is shown through NotificationScheduler or on the overlay.
 */
package com.brinero.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.util.Locale

/**
 * The widget opens this activity. It either hands the work to the overlay service and closes, or
 * stays open to listen and show the outcome.
 */
class QuickVoiceActivity : Activity() {

    /** What a transcript led to: the text to show, and a balance for the overlay card. */
    data class Outcome(val message: String, val balanceMinor: Long? = null, val masked: Boolean = false)

    /**
     * handleTranscript lives here so that VoiceOverlayService can run transcripts through the same
     * path.
     */
    companion object {
        /** Listen here even when the overlay could be used. */
        const val EXTRA_FORCE_LEGACY = "forceLegacy"
        /**
         * The request code is matched in onRequestPermissionsResult.
         */
        private const val REQ_MIC = 4108
        private const val PREFS_NAME = "brinero_prefs"
        /**
         * Only the most recent recorded utterance's key is kept.
         */
        private const val KEY_LAST_VOICE_DEDUPE = "voice_last_dedupe_key"

        /**
         * Runs one transcript against every account. On the overlay a balance is returned for the
         * card; here it is posted through NotificationScheduler.voiceBalance.
         */
        fun handleTranscript(context: Context, transcript: String, onOverlay: Boolean): Outcome {
            // The app language decides every message. "ar" selects the Arabic texts and anything
            // else selects English.
            val arabic = BrineroDb.language(context) == "ar"
            // Archived accounts are passed along with their archived flag so that VoiceSupport can
            // take them into account.
            val accounts = BrineroDb.readAccounts(context, includeArchived = true).map {
                VoiceSupport.VoiceAccountRef(it.id, it.name, it.type, it.balanceMinor, it.archived)
            }
            val decision = VoiceSupport.resolveVoiceTransaction(transcript, accounts)
            // Any action other than "auto" or "balance" records nothing, and the reason is shown,
            // or "unknown" when there is none.
            return when (decision.action) {
                "auto" -> Outcome(record(context, decision, arabic))
                "balance" -> balance(context, transcript, accounts, onOverlay, arabic)
                else -> Outcome(
                    (if (arabic) "لم يتم التسجيل: " else "Not recorded: ") + (decision.reason ?: "unknown"),
                )
            }
        }

        private fun record(context: Context, decision: VoiceSupport.VoiceTransactionDecision, arabic: Boolean): String {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The same utterance heard twice in a row is recorded once.
            if (decision.dedupeKey == prefs.getString(KEY_LAST_VOICE_DEDUPE, null)) {
                return if (arabic) "تم تسجيلها بالفعل" else "Already recorded"
            }
            // Both the create-cash and unarchive decisions go through ensureCashAccount. A null
            // result leaves account null, which leads to id -1 and the failure message.
            val account = if (decision.createCashAccount || decision.unarchiveAccount) {
                BrineroDb.ensureCashAccount(context, if (arabic) "كاش" else "Cash")?.let { it.id to it.name }
            } else {
                decision.account?.let { it.id to it.name }
            }
            val amount = decision.amountMinor ?: 0L
            val expense = decision.kind == "expense"
            // An expense draws from the account, and anything else, including a null kind sent as
            // "", pays into it. For example, kind "income" sets only destinationAccountId.
            val id = if (account == null) -1L else BrineroDb.insertQuickTransaction(
                context,
                type = decision.kind ?: "",
                amountMinor = amount,
                sourceAccountId = account.first.takeIf { expense },
                destinationAccountId = account.first.takeIf { !expense },
                categoryId = null,
                description = decision.description,
            )
            // This covers both the -1 from a missing account and an insert that returns a
            // non-positive id.
            if (id <= 0L) return if (arabic) "تعذر تسجيل المعاملة" else "The transaction could not be recorded"
            // The key the next utterance carries: a new cash account's id stands in for "cash-new".
            val key = VoiceSupport.voiceDedupeKey(decision.description, decision.kind ?: "", amount, account!!.first)
            // The key is stored only after a successful insert, so a failed attempt can be retried
            // with the same words.
            prefs.edit().putString(KEY_LAST_VOICE_DEDUPE, key).apply()
            // The balance is passed as null and the result is ignored. The widgets and the web
            // side are told about the change afterwards.
            NotificationScheduler.afterTransaction(context, null, account.first)
            BrineroWidgetProvider.refresh(context)
            BrineroNativePlugin.emitDataChanged("voice")
            val money = BrineroWidgetFormat.formatMoney(amount, arabic)
            return when {
                arabic && expense -> "تم تسجيل مصروف $money من ${account.second}"
                arabic -> "تم تسجيل دخل $money في ${account.second}"
                expense -> "Recorded an expense of $money from ${account.second}"
                else -> "Recorded an income of $money into ${account.second}"
            }
        }

        private fun balance(
            context: Context,
            transcript: String,
            accounts: List<VoiceSupport.VoiceAccountRef>,
            onOverlay: Boolean,
            arabic: Boolean,
        ): Outcome {
            val resolution = VoiceSupport.resolveBalanceAccount(transcript, accounts)
            val account = resolution.account
            // Any status other than "found" or "total" asks which account was meant, with the raw
            // status appended.
            if (resolution.status != "found" && resolution.status != "total") {
                return Outcome((if (arabic) "لم أحدد الحساب: " else "Which account? ") + resolution.status)
            }
            val settings = NotificationScheduler.settings(context)
            val off = Outcome(if (arabic) "إشعارات الرصيد مغلقة" else "Balance notifications are off")
            // Away from the overlay, voiceBalance decides whether to post. For "total" the account
            // is null, so both the balance and the name go as null.
            if (!onOverlay) {
                val posted = NotificationScheduler.voiceBalance(context, account?.balanceMinor, account?.name)
                return if (posted) Outcome(if (arabic) "تم إرسال الرصيد في إشعار" else "Your balance is in a notification") else off
            }
            // The overlay path checks the "voice" permission itself because nothing is posted
            // there.
            if (!settings.balanceNotificationAllowed("voice")) return off
            // For "total" the sum covers the settings' accountIds. A null sum ends with the "off"
            // message.
            val total = account?.balanceMinor ?: BrineroDb.readFilteredTotalMinor(context, settings.accountIds) ?: return off
            // The message carries the account name, or "" for a total. masked is true only for the
            // VOICE_MASKED visibility.
            return Outcome(account?.name ?: "", total, settings.voiceBalanceVisibility == BrineroNotificationSettings.VOICE_MASKED)
        }
    }

    private lateinit var status: TextView
    private lateinit var action: Button
    private var recognition: VoiceRecognition? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_voice)
        status = findViewById<TextView>(R.id.voice_status)!!
        action = findViewById<Button>(R.id.voice_action)!!
        val micGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val forceLegacy = intent.getBooleanExtra(EXTRA_FORCE_LEGACY, false)
        // The route depends on the overlay permission, the microphone permission and the forced
        // legacy flag. Any route not matched here listens in this screen.
        when (VoiceSupport.overlayRoute(Settings.canDrawOverlays(this), micGranted, forceLegacy)) {
            "explain_overlay_permission" -> {
                val arabic = BrineroDb.language(this) == "ar"
                status.text = if (arabic) "للأوامر الصوتية فوق التطبيقات، اسمح لفلوسي بالظهور فوق التطبيقات الأخرى."
                else "To use voice commands over other apps, allow Brinero to display over other apps."
                action.visibility = View.VISIBLE
                action.setOnClickListener {
                    // This opens the overlay permission page for this package and closes the
                    // screen, so the widget has to be tapped again after granting.
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                    finish()
                }
            }
            "request_mic_then_overlay" -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            "overlay" -> openOverlay()
            else -> listen()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_MIC) return
        // An empty result, as from a cancelled request, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            openOverlay()
        } else {
            // The text shown is the same one a recognizer gives for missing permissions.
            val error = VoiceSupport.mapError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
            status.text = if (BrineroDb.language(this) == "ar") error.messageAr else error.messageEn
        }
    }

    private fun openOverlay() {
        startService(Intent(this, VoiceOverlayService::class.java))
        finish()
    }

    private fun listen() {
        status.text = if (BrineroDb.language(this) == "ar") "أنا أسمعك…" else "Listening…"
        // The first lambda receives a transcript and the trailing one receives the failure text.
        // Both show their result in status.
        recognition = VoiceRecognition(this, { status.text = handleTranscript(this, it, onOverlay = false).message }) {
            status.text = it
        }.also { it.start() }
    }

    override fun onDestroy() {
        // Releases the recognizer when the screen goes away.
        recognition?.destroy()
        super.onDestroy()
    }
}

/**
 * Android's SpeechRecognizer over VoiceSupport.languageChain: a recognizer error moves on to the
 * next language where nextLanguageIndex allows, and otherwise ends in mapError's message in the
 * app language.
 */
class VoiceRecognition(
    private val context: Context,
    private val onTranscript: (String) -> Unit,
    private val onFailure: (String) -> Unit,
) : RecognitionListener {
    /**
     * The language is read once when the object is created, so a later change of language applies
     * only to the next VoiceRecognition.
     */
    private val arabic = BrineroDb.language(context) == "ar"
    /**
     * The chain starts from the app's own tag and also takes in the device locale.
     */
    private val chain = VoiceSupport.languageChain(if (arabic) "ar-EG" else "en-US", Locale.getDefault().toLanguageTag())
    /**
     * The index points into chain and advances only through onError.
     */
    private var index = 0
    /**
     * The recognizer is created in the constructor with this object as its listener, so destroy
     * must be called even if start never ran.
     */
    private val recognizer = SpeechRecognizer.createSpeechRecognizer(context).also { it.setRecognitionListener(this) }

    /**
     * Each call listens again in chain[index], and onError uses this to retry in the next
     * language.
     */
    fun start() {
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, chain[index]),
        )
    }

    fun destroy() = recognizer.destroy()

    override fun onError(error: Int) {
        // A null index means no further language should be tried.
        val next = VoiceSupport.nextLanguageIndex(error, chain, index)
        if (next != null) {
            index = next
            start()
        } else {
            val mapped = VoiceSupport.mapError(error)
            onFailure(if (arabic) mapped.messageAr else mapped.messageEn)
        }
    }

    override fun onResults(results: Bundle?) {
        // Only the first non-blank candidate is used. When there is none, it is handled as
        // ERROR_NO_MATCH, which may move on to the next language.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull { it.isNotBlank() }
        if (text == null) onError(SpeechRecognizer.ERROR_NO_MATCH) else onTranscript(text)
    }

    /**
     * The remaining callbacks are not needed, so they are left empty.
     */
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
