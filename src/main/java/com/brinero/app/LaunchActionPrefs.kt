/*
 * Hands a pending launch action from a writer to a later reader through brinero_prefs. write stores
 * the action, message id and time, and take returns them once and deletes them.
 */
package com.brinero.app

import android.content.Context

/**
 * One-shot store for a pending launch action and an optional message id.
 *
 * Values are written with `commit()` so they are on disk synchronously.
 */
object LaunchActionPrefs {
    const val PREFS_NAME = "brinero_prefs"
    const val KEY_ACTION = "brinero_action"
    const val KEY_MESSAGE_ID = "brinero_message_id"
    const val KEY_AT = "brinero_action_at"

    fun write(context: Context, action: String, messageId: Long? = null) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_ACTION, action)
            .putLong(KEY_MESSAGE_ID, messageId ?: -1L)
            .putLong(KEY_AT, System.currentTimeMillis())
            .commit()
    }

    /**
     * Reads (once) and clears any pending action. Returns (null, null) if none is set.
     */
    fun take(context: Context): Pair<String?, Long?> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // When no action is stored, nothing is removed, so a lone message id stays.
        val action = prefs.getString(KEY_ACTION, null) ?: return null to null
        val id = prefs.getLong(KEY_MESSAGE_ID, -1L).takeIf { it >= 0L }
        prefs.edit().remove(KEY_ACTION).remove(KEY_MESSAGE_ID).remove(KEY_AT).commit()
        return action to id
    }
}
