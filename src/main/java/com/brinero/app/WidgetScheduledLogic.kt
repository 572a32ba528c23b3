/*
 * Picks which scheduled transfer the widget shows and steps through the list with wraparound. move
 * first calls resolve to find the current transfer by id or by stored index, then shifts one
 * place. The returned Selection carries both the id and the index, so callers can store either
 * one.
 */
package com.brinero.app

/**
 * Pure helpers for the widget's scheduled-transfer view.
 *
 * The widget shows ONE transfer at a time; Prev/Next cycle through the list.
 * Kept free of Android types.
 */
object WidgetScheduledLogic {

    data class Selection(val transferId: Int, val index: Int)

    /**
     * Resolve which transfer to show. Returns null when there are no transfers.
     * - Prefer the transfer whose id matches [selectedTransferId].
     * - Otherwise fall back to the clamped [storedIndex].
     */
    fun resolve(
        items: List<WidgetScheduledTransfer>,
        selectedTransferId: Int,
        storedIndex: Int,
    ): Selection? {
        if (items.isEmpty()) return null
        /**
         * Ids of 0 or below never match, so those transfers can only be reached by index.
         * storedIndex is clamped, so 7 with three items gives 2.
         */
        if (selectedTransferId > 0) {
            val byId = items.indexOfFirst { it.id == selectedTransferId }
            if (byId >= 0) return Selection(items[byId].id, byId)
        }
        val clamped = storedIndex.coerceIn(0, items.lastIndex)
        return Selection(items[clamped].id, clamped)
    }

    /**
     * Cycle to the next/previous transfer with wraparound. [direction] is `-1` for prev,
     * `+1` for next. Returns null when there are no transfers.
     */
    fun move(
        items: List<WidgetScheduledTransfer>,
        selectedTransferId: Int,
        storedIndex: Int,
        direction: Int,
    ): Selection? {
        val current = resolve(items, selectedTransferId, storedIndex) ?: return null
        if (items.size <= 1) return current
        val delta = if (direction < 0) -1 else 1
        // Adding the size before the last modulo keeps the index non-negative: moving back from
        // index 0 in three items gives (-1 % 3 + 3) % 3 = 2. A direction of 0 counts as next.
        val nextIndex = ((current.index + delta) % items.size + items.size) % items.size
        return Selection(items[nextIndex].id, nextIndex)
    }

    /** The key ignores [selectedAccountId]; the selection is stored per widget only. */
    fun prefsKey(widgetId: Int, selectedAccountId: Int): String =
        "widget_sched_sel_${widgetId}_0"

    /** Returns the transfers to show; currently every transfer, regardless of [selectedAccountId]. */
    fun visible(
        items: List<WidgetScheduledTransfer>,
        selectedAccountId: Int,
    ): List<WidgetScheduledTransfer> {
        return items
    }
}
