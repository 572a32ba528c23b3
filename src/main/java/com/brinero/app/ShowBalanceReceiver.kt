/*
 * Receives the "Show balance" action of a masked balance notification and reveals that
 * notification through AuthGateActivity, handing on the balance, notification id and labels.
 */
package com.brinero.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ShowBalanceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.startActivity(
            Intent(context, AuthGateActivity::class.java).apply {
                action = AuthGateActivity.ACTION_REVEAL_NOTIFICATION
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.extras?.let { putExtras(it) }
            },
        )
    }
}
