package com.brinero.app

import android.content.Context
import android.os.Bundle
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Short-lived activity that performs the reveal requested by its intent action once the owner
 * passes the device's biometric or screen-lock check, and finishes.
 */
class AuthGateActivity : FragmentActivity() {

    companion object {
        const val ACTION_REVEAL_OVERLAY_BALANCE = "com.brinero.app.action.REVEAL_OVERLAY_BALANCE_GATE"
        const val ACTION_REVEAL_NOTIFICATION = "com.brinero.app.action.REVEAL_NOTIFICATION_BALANCE"
        const val ACTION_UNHIDE_WIDGET = "com.brinero.app.action.UNHIDE_WIDGET"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A device with no biometric or screen lock set up has nothing to check against.
        val unlock = BIOMETRIC_WEAK or DEVICE_CREDENTIAL
        if (BiometricManager.from(this).canAuthenticate(unlock) == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return performReveal()
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = performReveal()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = finish()
        })
        // A recreated activity keeps the prompt that is already showing.
        if (savedInstanceState == null) {
            prompt.authenticate(BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.app_name)).setAllowedAuthenticators(unlock).build())
        }
    }

    private fun performReveal() {
        when (intent.action) {
            ACTION_REVEAL_OVERLAY_BALANCE -> {
                val mm = intent.getLongExtra("balanceMinor", Long.MIN_VALUE)
                if (mm != Long.MIN_VALUE) VoiceOverlayService.revealBalance(this, mm)
            }
            ACTION_REVEAL_NOTIFICATION -> {
                // Long.MIN_VALUE marks a missing balance extra
                val mm = intent.getLongExtra("balanceMinor", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
                val settings = NotificationSettingsStore.load(this)
                val rows = BrineroDb.readFilteredTotalMinor(this, settings.accountIds)
                // One account's reveal shows the balance its action carries.
                val accountLabel = intent.getStringExtra("accountLabel")
                val total = if (accountLabel.isNullOrBlank()) NotificationBalanceResolver.resolveTotal(rows, mm) else mm
                val id = intent.getIntExtra("notificationId", 1001)
                total?.let {
                    BrineroNotifications.postRevealedBalanceNotification(
                        this, it, id,
                        intent.getStringExtra("label"),
                        accountLabel,
                    )
                }
            }
            ACTION_UNHIDE_WIDGET -> {
                BrineroWidgetProvider.setHideAmounts(this, false)
                BrineroWidgetProvider.refresh(this)
            }
        }
        finish()
    }
}
