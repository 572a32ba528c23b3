/*
 * Unit tests for BankAutoPost's functions, run with no Android runtime. parse reads the direction,
 * amount, balance and card suffix from text. decide turns that into an automatic posting or a
 * pending reason. findExistingDuplicate, findAmountConflict, isSameBankTransaction and dedupeKeys
 * check whether one movement is about to be posted twice. Amounts are in minor units, so EGP
 * 150.75 is 15 075.
 */
package com.brinero.app

import com.brinero.app.BankAutoPost.AccountInfo
import com.brinero.app.BankAutoPost.Decision
import com.brinero.app.BankAutoPost.ExistingTx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules auto-posting rests on: parse's classification, scoring, pending reasons, duplicate gates. */
class BankAutoPostTest {
    private val sms = "com.google.android.apps.messaging"
    /**
     * The identifier ends in 1234 like the card in purchase, and 215 075 minus the 15 075 spent
     * equals the stated 200 000, so the purchase fits this account with no balance gap.
     */
    private val cib = AccountInfo(1, "CIB", "bank", "EG001234", 215_075)
    /**
     * Has no identifier, so it can only be chosen by its kind, as in the income case below.
     */
    private val wallet = AccountInfo(2, "Vodafone Cash", "vodafone_cash", null, 50_000)
    private val purchase = "Your card ending 1234 was debited with EGP 150.75 at CARREFOUR. Balance: EGP 2,000.00"

    /**
     * Every decision uses the messaging package, the title Bank and time 1 000. work is the work
     * account identifier, and empty means none is set.
     */
    private fun decide(body: String, accounts: List<AccountInfo> = listOf(cib, wallet), work: String = "") =
        BankAutoPost.decide(sms, "Bank", body, 1_000L, accounts, work)

    @Test
    fun parseClassifiesTheMovement() {
        fun direction(body: String) = BankAutoPost.parse(sms, "Bank", body, 0L).direction
        assertEquals("expense", direction(purchase))
        assertEquals("income", direction("You received EGP 500 in your account"))
        assertEquals("income", direction("Refund of EGP 150.00 credited to your card"))
        // A debit verb and a credit verb in one text give unknown instead of either direction.
        assertEquals("unknown", direction("EGP 150 charged and credited"))
        // Sending to a phone number reads as an expense, while the word transfer alone gives
        // transfer.
        assertEquals("expense", direction("You sent EGP 100 to 01012345678"))
        assertEquals("transfer", direction("Transfer of EGP 100 done"))
        val parsed = BankAutoPost.parse(sms, "Bank", purchase, 0L)
        assertEquals(15_075L, parsed.amountMinor)
        assertEquals(200_000L, parsed.balanceAfterMinor)
        assertEquals("1234", parsed.maskedSuffix)
        // Dates written in a message are not read: the posting time stands (README).
        assertEquals(1_000L, (decide(purchase) as Decision.Auto).dateMillis)
    }

    @Test
    fun decideScoresTheCardAccountAndPostsTheExpense() {
        val auto = decide(purchase) as Decision.Auto
        assertEquals("expense", auto.type)
        assertEquals(15_075L, auto.amountMinor)
        assertEquals(cib.id, auto.sourceAccountId)
        assertNull(auto.destinationAccountId)
        // Score 100 with no adjustment: the suffix matched, and the stated balance equals 215 075
        // − 15 075, so there is nothing to reconcile.
        assertEquals(100, auto.accountScore)
        assertEquals(0L, auto.adjustmentMinor)
        // The named bank's wallet is chosen by its kind.
        val income = BankAutoPost.decide("com.emeint.android.myservices", "Vodafone Cash", "You received EGP 200 in your wallet", 0L, listOf(cib, wallet), "") as Decision.Auto
        assertEquals(wallet.id, income.destinationAccountId)
    }

    @Test
    fun undecidableMessagesStayPendingWithTheirReason() {
        fun reason(d: Decision) = (d as Decision.Pending).reason
        assertEquals("blocked_message", reason(decide("Your payment of EGP 150 was declined")))
        assertEquals("no_amount", reason(decide("Your card was debited")))
        assertEquals("no_accounts", reason(decide(purchase, emptyList())))
        assertEquals("direction_unknown", reason(decide("EGP 150 charged and credited to account 1234")))
        val twin = cib.copy(id = 3, name = "NBE")
        // Neither account has an identifier and both names appear in the text, so no single
        // account can be picked.
        assertEquals("account_ambiguous", reason(decide("You paid EGP 150 from CIB or NBE", listOf(cib.copy(identifier = null), twin.copy(identifier = null)))))
        // Two wallets of the same kind, and no name or suffix in the text, leave the account open.
        assertEquals("account_unresolved", reason(decide("You paid EGP 150", listOf(wallet, wallet.copy(id = 4)))))
        // A stated balance far from what the account would hold is not posted.
        assertEquals("balance_gap_unresolved_account", reason(decide(purchase.replace("2,000.00", "9,000.00"))))
    }

    @Test
    fun workAccountTransfers() {
        // The destination ending 5678 matches the end of the work identifier EG12345678, so the
        // debit becomes a workTransfer with the fixed Arabic description.
        val out = decide("Your card ending 1234 was debited with EGP 150.75, transferred to account **5678", work = "EG12345678") as Decision.Auto
        assertEquals("workTransfer", out.type)
        assertEquals("تحويل للشغل 💼", out.description)
    }

    @Test
    fun duplicateGates() {
        val auto = decide(purchase) as Decision.Auto
        val parsed = BankAutoPost.parse(sms, "Bank", purchase, 1_000L)
        // Builds a candidate expense on the CIB account dated the same as the message. The amount,
        // source, creation time and description vary per case.
        fun tx(amount: Long, source: String = "manual", created: Long = 1_000L, desc: String? = null) =
            ExistingTx(9, "expense", amount, cib.id, null, 1_000L, created, desc, null, source)
        // A manual entry made minutes before is the same movement.
        assertEquals(9L, BankAutoPost.findExistingDuplicate(auto, parsed, listOf(tx(15_075)), 1_000L, purchase))
        // Another account or amount is not.
        assertNull(BankAutoPost.findExistingDuplicate(auto, parsed, listOf(tx(15_000)), 1_000L, purchase))
        // Gate 3: the amount differs only in the fraction.
        assertEquals(BankAutoPost.AmountConflict(9, 15_075), BankAutoPost.findAmountConflict(auto, parsed, listOf(tx(15_000)), 1_000L, purchase))
        // A difference of a whole 10.00 (160.75 against 150.75) is not a fraction-only conflict.
        assertNull(BankAutoPost.findAmountConflict(auto, parsed, listOf(tx(16_075)), 1_000L, purchase))
        // A detected card purchase of the same amount days later is a new one.
        assertNull(BankAutoPost.findExistingDuplicate(auto, parsed, listOf(tx(15_075, "detected", 5 * 86_400_000L)), 1_000L, purchase))
    }

    @Test
    fun sameBankTransactionAcrossSources() {
        val bank = "com.egyptianbanks.instapay"
        val a = "Transfer of EGP 500 received. Ref 99887766"
        // The same amount and reference, from the SMS app and the bank app a minute apart, are one
        // transaction. A different reference on the next line makes them two.
        assertTrue(BankAutoPost.isSameBankTransaction(sms, "Bank", a, 0L, bank, "InstaPay", "You received EGP 500, reference 99887766", 60_000L))
        assertFalse(BankAutoPost.isSameBankTransaction(sms, "Bank", a, 0L, bank, "InstaPay", "You received EGP 500, reference 11223344", 60_000L))
        // Two card purchases of the same amount from one app, minutes apart, stay two.
        val other = purchase.replace("2,000.00", "1,849.25")
        // Same package and same amount two minutes apart, but the stated balance drops from
        // 2,000.00 to 1,849.25, which is exactly 150.75 less, so this is a second purchase.
        assertFalse(BankAutoPost.isSameBankTransaction(sms, "Bank", purchase, 0L, sms, "Bank", other, 120_000L))
        val keys = BankAutoPost.dedupeKeys(sms, "Bank", purchase, 1_000L, decide(purchase) as Decision.Auto)
        // The balance key carries account 1, expense, 15075 and the stated 200000. The last key is
        // built from the text.
        assertTrue(keys.any { it.startsWith("bal:1:expense:15075:200000:") })
        assertTrue(keys.last().startsWith("txt:"))
    }
}
