/*
 * Keeps one account number in a private preferences file, trimmed on save and read back as empty
 * when absent.
 */
package com.brinero.app

import android.content.Context

object WorkAccountStore {
    private const val PREFS = "brinero_work_account"
    private const val KEY = "work_account_number"

    fun set(context: Context, number: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, number.trim()).apply()
    }

    fun get(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    fun clear(context: Context) {
        // Removes every key in this preferences file, not just the number.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
