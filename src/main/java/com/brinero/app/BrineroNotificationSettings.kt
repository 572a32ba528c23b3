/*
 * Holds notification preferences as an immutable value and builds valid instances from loosely
 * typed input. sanitize keeps only known mode strings, clamps numbers into fixed ranges and falls
 * back to DEFAULTS for missing or invalid values. The resulting instance answers per-account and
 * per-trigger checks.
 */
package com.brinero.app

import kotlin.math.round

/**
 * Settings for balance and scheduled notifications.
 */
data class BrineroNotificationSettings(
    val balanceMode: String = BALANCE_VOICE_ONLY,
    val balanceIntervalHours: Int = 4,
    val voiceBalanceVisibility: String = VOICE_VISIBLE,
    val scheduledMode: String = SCHEDULED_ONCE,
    val scheduledIntervalHours: Int = 4,
    val scheduledTimesPerDay: Int = 3,
    val notifyAfterTransaction: Boolean = true,
    // Optional account scope; null allows every account.
    val accountIds: List<Int>? = null
) {
    fun allowsAccount(accountId: Int): Boolean {
        // A null scope returns true at once, but an empty list matches no account.
        val allowed = accountIds ?: return true
        return accountId in allowed
    }

    /**
     * Voice-only mode, like any unknown mode string, passes only the "voice" trigger, while
     * interval mode passes every trigger.
     */
    fun balanceNotificationAllowed(trigger: String): Boolean = when (balanceMode) {
        BALANCE_OFF -> false
        BALANCE_INTERVAL -> true
        else -> trigger == "voice"
    }

    companion object {
        const val BALANCE_VOICE_ONLY = "voiceOnly"
        const val BALANCE_OFF = "off"
        const val BALANCE_INTERVAL = "interval"
        const val SCHEDULED_OFF = "off"
        const val SCHEDULED_ONCE = "once"
        const val SCHEDULED_TIMES_PER_DAY = "timesPerDay"
        const val SCHEDULED_INTERVAL = "interval"
        const val VOICE_VISIBLE = "visible"
        const val VOICE_MASKED = "masked"

        /**
         * Source of the fallback value for each field that sanitize rejects.
         */
        val DEFAULTS = BrineroNotificationSettings()

        /**
         * Times per day is truncated rather than rounded and then kept within 1 to 12, so 3.9
         * becomes 3. Account IDs lose non-positive entries and duplicates, so [3, 0, 3] becomes
         * [3].
         */
        fun sanitize(
            balanceMode: String?,
            balanceIntervalHours: Number?,
            voiceBalanceVisibility: String?,
            scheduledMode: String?,
            scheduledIntervalHours: Number?,
            scheduledTimesPerDay: Number?,
            notifyAfterTransaction: Boolean?,
            accountIds: List<Int>?
        ): BrineroNotificationSettings = BrineroNotificationSettings(
            balanceMode = when (balanceMode) {
                BALANCE_VOICE_ONLY, BALANCE_OFF, BALANCE_INTERVAL -> balanceMode
                else -> DEFAULTS.balanceMode
            },
            balanceIntervalHours = clampHours(balanceIntervalHours, DEFAULTS.balanceIntervalHours),
            voiceBalanceVisibility = when (voiceBalanceVisibility) {
                VOICE_VISIBLE, VOICE_MASKED -> voiceBalanceVisibility
                else -> DEFAULTS.voiceBalanceVisibility
            },
            scheduledMode = when (scheduledMode) {
                SCHEDULED_OFF, SCHEDULED_ONCE, SCHEDULED_TIMES_PER_DAY, SCHEDULED_INTERVAL -> scheduledMode
                else -> DEFAULTS.scheduledMode
            },
            scheduledIntervalHours = clampHours(scheduledIntervalHours, DEFAULTS.scheduledIntervalHours),
            scheduledTimesPerDay = (scheduledTimesPerDay?.toInt() ?: DEFAULTS.scheduledTimesPerDay).coerceIn(1, 12),
            notifyAfterTransaction = notifyAfterTransaction ?: DEFAULTS.notifyAfterTransaction,
            accountIds = accountIds?.filter { it > 0 }?.distinct()
        )

        private fun clampHours(value: Number?, fallback: Int): Int {
            // NaN or infinite input yields the fallback; other values round to the nearest hour,
            // so 4.6 becomes 5.
            val hours = value?.toDouble()?.takeIf { it.isFinite() }?.let { round(it).toInt() } ?: return fallback
            // Keeps hours between one and one week (168), so 0 becomes 1 and 200 becomes 168.
            return hours.coerceIn(1, 24 * 7)
        }
    }
}
