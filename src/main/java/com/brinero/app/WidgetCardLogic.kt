/*
 * Steps the home widget's account cards. Card 0 is the total card and card n is accounts[n-1], so
 * every index is one more than the account's place in the list.
 */
package com.brinero.app

object WidgetCardLogic {

    /** The card of [selectedAccountId]; the total card (0) when none is selected or listed. */
    fun selectedIndex(accounts: List<WidgetAccountCard>, selectedAccountId: Int): Int =
        if (selectedAccountId <= 0) 0 else accounts.indexOfFirst { it.id == selectedAccountId } + 1

    /**
     * The account id to select after stepping [direction] (+1 next, -1 previous) from the current
     * card. Stepping wraps around the total card and the accounts; 0 selects the total.
     */
    fun move(accounts: List<WidgetAccountCard>, currentAccountId: Int, direction: Int): Int {
        val count = accounts.size + 1
        val step = if (direction < 0) -1 else 1
        val next = ((selectedIndex(accounts, currentAccountId) + step) % count + count) % count
        return accounts.getOrNull(next - 1)?.id ?: 0
    }

    /** One dot per card, the current one filled. */
    fun dots(index: Int, count: Int): String =
        (0 until count).joinToString("") { if (it == index) "●" else "○" }
}
