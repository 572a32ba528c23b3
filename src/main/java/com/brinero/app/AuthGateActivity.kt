package com.brinero.app

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Short-lived activity that performs the reveal requested by its intent action
 * and finishes immediately.
 */
class AuthGateActivity : FragmentActivity() {

    companion object {
        const val ACTION_REVEAL_OVERLAY_BALANCE = "com.brinero.app.action.REVEAL_OVERLAY_BALANCE_GATE"
        const val ACTION_REVEAL_NOTIFICATION = "com.brinero.app.action.REVEAL_NOTIFICATION_BALANCE"
        const val ACTION_UNHIDE_WIDGET = "com.brinero.app.action.UNHIDE_WIDGET"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        performReveal()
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
