/*
 * The voice card shown over other apps on QuickVoiceActivity's "overlay" route. It listens, runs
 * the transcript through QuickVoiceActivity.handleTranscript and shows the outcome. A balance the
 * settings mask is shown as dots; tapping it opens AuthGateActivity, which calls revealBalance to
 * show it unmasked.
 */
package com.brinero.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/**
 * This is a started service only, and onBind returns null. It keeps one card and one recognizer at
 * a time.
 */
class VoiceOverlayService : Service() {

    companion object {
        private const val ACTION_REVEAL = "com.brinero.app.action.REVEAL_OVERLAY_BALANCE"
        /**
         * The same extra key carries the balance both to AuthGateActivity and back in the reveal
         * intent.
         */
        private const val EXTRA_BALANCE_MINOR = "balanceMinor"

        /** Shows [balanceMinor] unmasked on the overlay card. */
        fun revealBalance(context: Context, balanceMinor: Long) {
            // If the service is already running, this reaches its onStartCommand. If not, it
            // starts the service, and showCard adds the card first.
            context.startService(
                Intent(context, VoiceOverlayService::class.java)
                    .setAction(ACTION_REVEAL)
                    .putExtra(EXTRA_BALANCE_MINOR, balanceMinor),
            )
        }
    }

    private var card: View? = null
    private var recognition: VoiceRecognition? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null result means the window could not be added. The service has then opened the
        // legacy screen and stopped itself.
        val text = showCard() ?: return START_NOT_STICKY
        if (intent?.action == ACTION_REVEAL) {
            // The balance replaces the dots, and the tap is removed because there is nothing left
            // to reveal.
            text.text = money(intent.getLongExtra(EXTRA_BALANCE_MINOR, 0L))
            text.setOnClickListener(null)
            return START_NOT_STICKY
        }
        text.text = if (BrineroDb.language(this) == "ar") "أنا أسمعك…" else "Listening…"
        // Every plain start listens afresh, so the previous recognizer is released first.
        recognition?.destroy()
        recognition = VoiceRecognition(this, { show(text, QuickVoiceActivity.handleTranscript(this, it, onOverlay = true)) }) {
            text.text = it
        }.also { it.start() }
        // The service is not recreated after its process is killed.
        return START_NOT_STICKY
    }

    private fun show(text: TextView, outcome: QuickVoiceActivity.Outcome) {
        // Only a masked balance keeps the tap that reveals it.
        text.setOnClickListener(null)
        val balance = outcome.balanceMinor
        if (balance == null) {
            text.text = outcome.message
            return
        }
        // The label reads "name: " for one account and is empty for a total.
        val label = outcome.message.takeIf { it.isNotBlank() }?.let { "$it: " } ?: ""
        if (!outcome.masked) {
            text.text = label + money(balance)
            return
        }
        text.text = "$label••••••"
        // The balance travels in the intent so that AuthGateActivity can hand it back through
        // revealBalance.
        text.setOnClickListener {
            startActivity(
                Intent(this, AuthGateActivity::class.java)
                    .setAction(AuthGateActivity.ACTION_REVEAL_OVERLAY_BALANCE)
                    .putExtra(EXTRA_BALANCE_MINOR, balance)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Money is formatted the same way as the widget, in the app language.
     */
    private fun money(balanceMinor: Long) =
        BrineroWidgetFormat.formatMoney(balanceMinor, BrineroDb.language(this) == "ar")

    /** Adds the card over other apps once; null when the window cannot be shown. */
    private fun showCard(): TextView? {
        // A card already shown is reused, so repeated starts never add a second window.
        card?.let { return it.findViewById(R.id.voice_overlay_text) }
        val view = LayoutInflater.from(this).inflate(R.layout.overlay_voice, null)
        // The overlay window type needs the overlay permission. FLAG_NOT_FOCUSABLE leaves key
        // input with the app underneath, and the card sits at the top.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        return try {
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
            card = view
            // Closing stops the service, and onDestroy then removes the card.
            view.findViewById<View>(R.id.voice_overlay_close)?.setOnClickListener { stopSelf() }
            view.findViewById(R.id.voice_overlay_text)
        } catch (e: Exception) {
            // Without an overlay window the screen listens itself.
            startActivity(
                Intent(this, QuickVoiceActivity::class.java)
                    .putExtra(QuickVoiceActivity.EXTRA_FORCE_LEGACY, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            stopSelf()
            null
        }
    }

    override fun onDestroy() {
        recognition?.destroy()
        // card is non-null only after addView succeeded, so removeView only runs for a window that
        // was added.
        card?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        card = null
        super.onDestroy()
    }
}
