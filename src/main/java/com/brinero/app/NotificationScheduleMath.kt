/*
 * Computes notification trigger times as epoch milliseconds without side effects; callers persist
 * the results and pass them back in. Balance alerts use nextBalanceFire to seed or reuse a stored
 * time, then advanceBalanceSchedule after each fire. Scheduled alerts build each local day's slots
 * with slotsForDay, and nextScheduledFire picks either a catch-up slot or an upcoming one. Slots
 * at or before lastNotifiedSlotMillis are skipped. Day boundaries always go through startOfDay and
 * addDays in the given time zone.
 */
package com.brinero.app

import java.util.Calendar
import java.util.TimeZone

/**
 * Pure schedule math for saldo/scheduled notifications.
 *
 * ## Saldo (`balanceMode`)
 * - **interval**: one alert every X hours. If several windows were missed, the schedule
 *   realigns to the next window after now — no burst of N alerts for N missed windows.
 * - any other mode: no saldo alerts.
 *
 * ## Scheduled (`scheduledMode`)
 * Alerts fire only inside the daily window [[DAY_START_HOUR], [DAY_END_HOUR]] (local time).
 * - **once**: one alert at 09:00 local on the due day.
 * - **interval**: every X hours between 09:00 and 21:00 local (e.g. 12h → 09:00, 21:00).
 * - **timesPerDay**: N evenly spaced times from 09:00 to 21:00.
 * - **off**: no scheduled alerts.
 *
 * ## Catch-up / missed slots
 * - If a slot from the previous or current day was missed by no more than
 *   [MISSED_SLOT_GRACE_MS], fire **one** alert shortly after wake.
 * - If the outage exceeded the grace window, skip to the next upcoming slot (no backlog spam).
 */
object NotificationScheduleMath {
    const val DAY_START_HOUR = 9
    const val DAY_END_HOUR = 21

    /** Delay before a catch-up fire after wake. */
    private const val CATCH_UP_DELAY_MS = 30_000L

    /**
     * How long after a missed slot we still fire once on wake.
     * Beyond this, jump to the next scheduled slot instead.
     */
    private const val MISSED_SLOT_GRACE_MS = 12L * 60 * 60 * 1000

    /**
     * Next saldo alert time, or null if saldo alerts are off.
     * @param storedNextMillis persisted next alert time, or 0 when not yet set
     */
    fun nextBalanceFire(
        settings: BrineroNotificationSettings,
        storedNextMillis: Long,
        nowMillis: Long,
    ): Long? {
        if (settings.balanceMode != "interval") return null
        // A stored value of zero or less means nothing is scheduled yet, so the first alert lands
        // one interval after now: 6 hours from 10:00 gives 16:00. A stored time in the past is
        // returned unchanged.
        return if (storedNextMillis <= 0L) {
            // 3_600_000 ms per hour
            nowMillis + settings.balanceIntervalHours * 3_600_000L
        } else {
            storedNextMillis
        }
    }

    /**
     * After a saldo alert fires on [scheduledForMillis], advance the next trigger by exactly
     * one interval — skipping forward if we overslept (still one alert per wake).
     */
    fun advanceBalanceSchedule(
        settings: BrineroNotificationSettings,
        scheduledForMillis: Long,
        nowMillis: Long,
    ): Long {
        val intervalMs = settings.balanceIntervalHours * 3_600_000L
        var next = scheduledForMillis + intervalMs
        if (next <= nowMillis) {
            // With a 4h interval, a fire scheduled for 08:00 and now at 17:00, next is 12:00 and
            // already past. steps = (17-12)/4+1 = 2, so next becomes 20:00. The +1 keeps the
            // result strictly after now even when now falls exactly on a window.
            val steps = (nowMillis - next) / intervalMs + 1
            next += steps * intervalMs
        }
        return next
    }

    /**
     * Calendar slots that belong to a single day (local midnight → midnight).
     * Every slot in the window is materialized so the resolver can inspect past days.
     */
    fun slotsForDay(
        settings: BrineroNotificationSettings,
        dayStartMillis: Long,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): List<Long> {
        // Hours are fractional local clock times from DAY_START_HOUR to DAY_END_HOUR; unknown
        // modes yield no slots.
        val hours =
            when (settings.scheduledMode) {
                "off" -> return emptyList()
                "once" -> listOf(DAY_START_HOUR.toDouble())
                "timesPerDay" -> {
                    val count = settings.scheduledTimesPerDay
                    // A single slot goes to 09:00, which also keeps count - 1 out of the divisor.
                    // For count 5 the step is 12/4 = 3 hours, giving 09:00, 12:00, 15:00, 18:00
                    // and 21:00.
                    if (count == 1) {
                        listOf(DAY_START_HOUR.toDouble())
                    } else {
                        (0 until count).map { index ->
                            DAY_START_HOUR + index.toDouble() * (DAY_END_HOUR - DAY_START_HOUR) / (count - 1)
                        }
                    }
                }
                "interval" ->
                    buildList {
                        var cursor = DAY_START_HOUR.toDouble()
                        // The end hour is inclusive, so a 12h interval yields 09:00 and 21:00, and
                        // a 5h interval yields 09:00, 14:00 and 19:00.
                        while (cursor <= DAY_END_HOUR) {
                            add(cursor)
                            cursor += settings.scheduledIntervalHours.toDouble()
                        }
                    }
                else -> return emptyList()
            }
        return hours
            .map { hour ->
                Calendar.getInstance(timeZone).apply {
                    // Each hour is split into whole hours and rounded minutes on the given day's
                    // date, so 10.5 becomes 10:30. The distinct call drops duplicates that
                    // rounding can create.
                    timeInMillis = dayStartMillis
                    set(Calendar.HOUR_OF_DAY, hour.toInt())
                    set(Calendar.MINUTE, kotlin.math.round(hour % 1 * 60).toInt())
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
            }
            .distinct()
            .sorted()
    }

    /**
     * Next scheduled-delta alert time, or null when there is none.
     *
     * Resolution order:
     * 1. **Catch-up** — earliest undelivered slot of the previous or current day that is
     *    in the past but within [MISSED_SLOT_GRACE_MS] of [nowMillis]; fire once after a short delay.
     * 2. **Upcoming** — earliest slot strictly after [nowMillis] with no delivery recorded.
     */
    fun nextScheduledFire(
        settings: BrineroNotificationSettings,
        dueMillis: Long,
        nowMillis: Long,
        lastNotifiedSlotMillis: Long = 0L,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): ScheduledFire? {
        if (settings.scheduledMode == "off") return null
        // Slots are counted from the local day containing dueMillis; no earlier day is ever
        // scheduled.
        val originDayStart = startOfDay(dueMillis, timeZone)
        if (settings.scheduledMode == "once") {
            val slot = slotsForDay(settings, originDayStart, timeZone).firstOrNull() ?: return null
            // 'once' has a single slot at 09:00 on the due day. If that slot was delivered,
            // nothing remains. If it has passed, it fires once after the catch-up delay however
            // long ago it was, because the grace window is not applied here.
            if (lastNotifiedSlotMillis >= slot) return null
            return if (slot > nowMillis) {
                ScheduledFire(slot, slot)
            } else {
                ScheduledFire(nowMillis + CATCH_UP_DELAY_MS, slot)
            }
        }

        val todayStart = startOfDay(nowMillis, timeZone)
        // Scanning starts today, or on the due day when that is still ahead.
        val earliestDay = maxOf(originDayStart, todayStart)

        // 1) Catch-up — check yesterday (late-night slots) first, then today.
        for (day in listOf(addDays(earliestDay, -1, timeZone), earliestDay).filter { it >= originDayStart }) {
            for (slot in slotsForDay(settings, day, timeZone)) {
                if (slot > nowMillis) continue
                if (nowMillis - slot > MISSED_SLOT_GRACE_MS) continue
                if (lastNotifiedSlotMillis >= slot) continue
                return ScheduledFire(nowMillis + CATCH_UP_DELAY_MS, slot)
            }
        }

        // 2) Next upcoming slot (skip past and already-notified slots).
        var cursor = earliestDay
        // The scan is capped at 370 days, so a day list with no slots, or slots that are all
        // already notified, ends in null rather than looping forever.
        for (dayOffset in 0 until 370) {
            for (slot in slotsForDay(settings, cursor, timeZone)) {
                if (slot <= nowMillis) continue
                if (lastNotifiedSlotMillis >= slot) continue
                return ScheduledFire(slot, slot)
            }
            cursor = addDays(cursor, 1, timeZone)
        }
        return null
    }

    fun startOfDay(
        millis: Long,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): Long =
        Calendar.getInstance(timeZone).apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    private fun addDays(
        dayStartMillis: Long,
        days: Int,
        timeZone: TimeZone,
    ): Long =
        Calendar.getInstance(timeZone).apply {
            timeInMillis = dayStartMillis
            // Adding calendar days rather than fixed 24-hour spans keeps the result at local
            // midnight across daylight-saving changes.
            add(Calendar.DAY_OF_YEAR, days)
        }.timeInMillis
}

/** When a scheduled alert fires, and the slot it stands for (recorded once delivered). */
data class ScheduledFire(val fireAtMillis: Long, val slotMillis: Long)
