/*
 * Checks the pure decision functions with fixed inputs and explicit times and flags: schedule math
 * in UTC from a fixed midnight, settings sanitising, the grandfather and listener policies, JS
 * number parsing, and widget snapshot and card logic. Because nothing depends on the clock, each
 * assertion pins an exact result in milliseconds.
 */
package com.brinero.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

/** The pure rules the notification, listener and widget jobs rest on. */
class RulesTest {
    /**
     * UTC keeps the slot hours exact whatever the machine's time zone is.
     */
    private val utc = TimeZone.getTimeZone("UTC")
    private val hour = 3_600_000L
    private val day0 = 1_700_006_400_000L // a UTC midnight

    @Test
    fun scheduledAlertTimes() {
        // Due at 12:00 with now at 08:00 gives 09:00 as both the fire time and the slot time; due
        // at midnight with now at 10:00 and no delivery gives a fire 30,000 ms after now.
        val once = BrineroNotificationSettings(scheduledMode = "once")
        // Before 09:00 on the due day: fire at 09:00.
        assertEquals(ScheduledFire(day0 + 9 * hour, day0 + 9 * hour),
            NotificationScheduleMath.nextScheduledFire(once, day0 + 12 * hour, day0 + 8 * hour, 0L, utc))
        // Missed 09:00 slot: catch up shortly after now; delivered: nothing.
        assertEquals(day0 + 10 * hour + 30_000L,
            NotificationScheduleMath.nextScheduledFire(once, day0, day0 + 10 * hour, 0L, utc)!!.fireAtMillis)
        // The fourth argument equal to the 09:00 slot marks the only slot of that day as spent.
        assertNull(NotificationScheduleMath.nextScheduledFire(once, day0, day0 + 10 * hour, day0 + 9 * hour, utc))

        val times = BrineroNotificationSettings(scheduledMode = "timesPerDay", scheduledTimesPerDay = 3)
        // Three per day spread to 09:00, 15:00 and 21:00, and a 12-hour interval from 09:00 gives
        // 09:00 and 21:00.
        assertEquals(listOf(9, 15, 21).map { day0 + it * hour }, NotificationScheduleMath.slotsForDay(times, day0, utc))
        val interval = BrineroNotificationSettings(scheduledMode = "interval", scheduledIntervalHours = 12)
        assertEquals(listOf(9, 21).map { day0 + it * hour }, NotificationScheduleMath.slotsForDay(interval, day0, utc))
        // Next upcoming slot after one already delivered.
        assertEquals(day0 + 21 * hour, NotificationScheduleMath.nextScheduledFire(interval, day0, day0 + 9 * hour + 1, day0 + 9 * hour, utc)!!.slotMillis)
        assertNull(NotificationScheduleMath.nextScheduledFire(BrineroNotificationSettings(scheduledMode = "off"), day0, day0, 0L, utc))
    }

    @Test
    fun balanceAlertTimes() {
        // With a zero anchor at 10 h, the next fire is 10 h + 6 h = 16 h, and a stored 5 is
        // returned unchanged even though it is before now. From 0 at 20 h, the windows at 6, 12
        // and 18 h have passed, so advancing lands on 24 h.
        val interval = BrineroNotificationSettings(balanceMode = "interval", balanceIntervalHours = 6)
        assertEquals(10 * hour + 6 * hour, NotificationScheduleMath.nextBalanceFire(interval, 0L, 10 * hour))
        assertEquals(5L, NotificationScheduleMath.nextBalanceFire(interval, 5L, 10 * hour))
        assertNull(NotificationScheduleMath.nextBalanceFire(BrineroNotificationSettings(), 0L, 10 * hour))
        // Overslept three windows: one step to the next window after now.
        assertEquals(24 * hour, NotificationScheduleMath.advanceBalanceSchedule(interval, 0L, 20 * hour))
    }

    @Test
    fun settingsAreSanitised() {
        // The unknown balance mode becomes voice-only, 200 hours clamps to 168, 0.2 becomes 1, 3.9
        // becomes 3, null leaves after-transaction alerts on, and [3, 0, 3] becomes [3].
        val s = BrineroNotificationSettings.sanitize("bogus", 200, "masked", "timesPerDay", 0.2, 3.9, null, listOf(3, 0, 3))
        assertEquals(BrineroNotificationSettings.BALANCE_VOICE_ONLY, s.balanceMode)
        assertEquals(168, s.balanceIntervalHours)
        assertEquals("masked", s.voiceBalanceVisibility)
        assertEquals(1, s.scheduledIntervalHours)
        assertEquals(3, s.scheduledTimesPerDay)
        assertTrue(s.notifyAfterTransaction)
        assertEquals(listOf(3), s.accountIds)
        // A non-empty account list admits only the ids it contains.
        assertTrue(s.allowsAccount(3))
        assertFalse(s.allowsAccount(4))
        // Voice-only allows voice balances but not transaction ones, and off refuses voice as
        // well.
        assertTrue(s.balanceNotificationAllowed("voice"))
        assertFalse(s.balanceNotificationAllowed("transaction"))
        assertFalse(s.copy(balanceMode = "off").balanceNotificationAllowed("voice"))
    }

    @Test
    fun grandfatherDecision() {
        // The first three cases decide true. With the same flags and times, com.android.vending in
        // place of null flips the result to false, and so does a second time of 61,000 instead of
        // 70,000.
        assertTrue(GrandfatherDecision.decide(true, true, false, 0L, 0L, null))
        assertTrue(GrandfatherDecision.decide(false, false, true, 0L, 0L, "com.android.vending"))
        assertTrue(GrandfatherDecision.decide(false, false, false, 1_000L, 70_000L, null))
        assertFalse(GrandfatherDecision.decide(false, false, false, 1_000L, 70_000L, "com.android.vending"))
        assertFalse(GrandfatherDecision.decide(false, false, false, 1_000L, 61_000L, null))
    }

    @Test
    fun listenerStatusRebindAndBody() {
        // The first flag off always reads as disabled; when it is on, the second flag chooses
        // between bound and not_bound.
        assertEquals("disabled", ListenerStatus.status(false, true))
        assertEquals("bound", ListenerStatus.status(true, true))
        assertEquals("not_bound", ListenerStatus.status(true, false))
        // A rebind needs the first flag on, the second off, and a gap of at least 10,000 ms:
        // 15,000 − 5,000 passes and 14,999 − 5,000 does not.
        assertTrue(ListenerRebindPolicy.shouldRebind(true, false, 5_000L, 15_000L))
        assertFalse(ListenerRebindPolicy.shouldRebind(true, false, 5_000L, 14_999L))
        assertFalse(ListenerRebindPolicy.shouldRebind(true, true, 0L, 15_000L))
        assertFalse(ListenerRebindPolicy.shouldRebind(false, false, 0L, 15_000L))
        // The longest candidate after trimming wins, and null and blank entries are skipped.
        assertEquals("the longest body", ListenerTextPicker.chooseBody("short", null, "  the longest body  ", "", null, "tick"))
    }

    @Test
    fun balancesFromJsNumbers() {
        assertEquals(1_234L, NotificationBalanceResolver.jsonNumberToLong(1_234))
        // Doubles round to the nearest integer, strings are trimmed before parsing, and NaN or
        // text that is not a number gives null.
        assertEquals(1_235L, NotificationBalanceResolver.jsonNumberToLong(1_234.6))
        assertEquals(12L, NotificationBalanceResolver.jsonNumberToLong(" 12 "))
        assertNull(NotificationBalanceResolver.jsonNumberToLong(Double.NaN))
        assertNull(NotificationBalanceResolver.jsonNumberToLong("x"))
        // The first argument wins when it is present, and the second is used only when the first
        // is null.
        assertEquals(5L, NotificationBalanceResolver.resolveTotal(5L, 9L))
        assertEquals(9L, NotificationBalanceResolver.resolveTotal(null, 9L))
    }

    @Test
    fun widgetSnapshotsAreNormalisedAndBrokenOnesRejected() {
        // The accounts cover a blank name, a repeated id 2 and an id of 0; the transfers are
        // listed out of due order.
        val good = WidgetSnapshot(10_000, 500, 700, accounts = listOf(
            WidgetAccountCard(2, "  ", 10_000, 0, 0), WidgetAccountCard(2, "Dup", 1, 0, 0), WidgetAccountCard(0, "Bad", 1, 0, 0)),
            language = " AR ",
            scheduledTransfers = listOf(WidgetScheduledTransfer(id = 7, amountMinor = 100, dueMillis = 20, description = " Rent "),
                WidgetScheduledTransfer(id = 8, amountMinor = 50, dueMillis = 10)))
        val normal = WidgetDataLogic.normalize(good)
        // Only the first id-2 card survives, renamed Account; the duplicate and the id-0 card are
        // dropped.
        assertEquals(listOf("Account"), normal.accounts.map { it.name })
        assertEquals("ar", normal.language)
        // Transfers are sorted by due time, so id 8 (due 10) comes before id 7 (due 20) and
        // supplies the next amount, 50.
        assertEquals(listOf(8, 7), normal.scheduledTransfers.map { it.id })
        assertEquals(50L, normal.nextTransferAmountMinor)

        val zero = WidgetSnapshot(0, 0, 0)
        // An all-zero snapshot does not replace a non-zero one, but it is accepted when nothing is
        // stored.
        assertFalse(WidgetDataLogic.shouldAcceptSnapshot(zero, good))
        assertTrue(WidgetDataLogic.shouldAcceptSnapshot(good, zero))
        assertTrue(WidgetDataLogic.shouldAcceptSnapshot(zero, null))
        val db = WidgetSnapshot(1, 0, 0)
        // True picks the second snapshot and false picks the first; with both null the result is
        // null.
        assertEquals(1L, WidgetDataLogic.resolve(good, db, true)!!.totalMinor)
        assertEquals(10_000L, WidgetDataLogic.resolve(good, db, false)!!.totalMinor)
        assertNull(WidgetDataLogic.resolve(null, null, false))
    }

    @Test
    fun scheduledCardSteppingWrapsAround() {
        val items = listOf(WidgetScheduledTransfer(id = 1), WidgetScheduledTransfer(id = 2), WidgetScheduledTransfer(id = 3))
        // Id 2 is found at index 1; an unknown id 99 with index 7 falls back to the last card, id
        // 3 at index 2.
        assertEquals(WidgetScheduledLogic.Selection(2, 1), WidgetScheduledLogic.resolve(items, 2, 0))
        assertEquals(WidgetScheduledLogic.Selection(3, 2), WidgetScheduledLogic.resolve(items, 99, 7))
        // Stepping back from the first card wraps to the last, stepping forward from the last
        // wraps to the first, and an empty list gives null.
        assertEquals(3, WidgetScheduledLogic.move(items, 1, 0, -1)!!.transferId)
        assertEquals(1, WidgetScheduledLogic.move(items, 3, 2, 1)!!.transferId)
        assertNull(WidgetScheduledLogic.move(emptyList(), 0, 0, 1))
    }
}
