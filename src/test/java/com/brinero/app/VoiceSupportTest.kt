/*
 * Checks the voice parser without Android: resolveVoiceTransaction turns a transcript and a list
 * of VoiceAccountRef into an action, a kind, an amount in minor units and a matched account, or a
 * rejection reason. resolveBalanceAccount chooses between the total and one named account. The
 * recognizer helpers build a language fallback chain, map error codes and pick an overlay route.
 * The fixed three-account list is the only state the tests share.
 */
package com.brinero.app

import com.brinero.app.VoiceSupport.VoiceAccountRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceSupportTest {
    private val cash = VoiceAccountRef(1, "Cash", "cash", 10_000)
    private val vodafone = VoiceAccountRef(2, "Vodafone Cash", "wallet", 5_000)
    private val cib = VoiceAccountRef(3, "CIB", "bank", 90_000)
    /**
     * Two names contain "cash", so "received 200 in vodafone cash" picking the wallet shows that
     * the longer name wins over the Cash account.
     */
    private val accounts = listOf(cash, vodafone, cib)

    @Test
    fun transcriptsBecomeTransactionsOrBalanceQueries() {
        val spent = VoiceSupport.resolveVoiceTransaction("spent 50 from cash", accounts)
        assertEquals("auto", spent.action)
        assertEquals("expense", spent.kind)
        // Whole amounts are scaled by 100, so 50 becomes 5_000.
        assertEquals(5_000L, spent.amountMinor)
        assertEquals(cash.id, spent.account?.id)

        val received = VoiceSupport.resolveVoiceTransaction("received 200 in vodafone cash", accounts)
        assertEquals("income", received.kind)
        assertEquals(vodafone.id, received.account?.id)

        // A decimal keeps its two fraction digits, so 75.50 becomes 7_550, and the words "for
        // lunch" do not block the match.
        assertEquals(7_550L, VoiceSupport.resolveVoiceTransaction("paid 75.50 for lunch from cash", accounts).amountMinor)
        // The comma is read as a thousands separator, so 1,250 becomes 125_000 and not 1.25.
        val rent = VoiceSupport.resolveVoiceTransaction("spent 1,250 on rent from CIB", accounts)
        assertEquals("auto", rent.action)
        assertEquals(125_000L, rent.amountMinor)

        // A bare "balance" becomes a balance action. Choosing the account is left to
        // resolveBalanceAccount, which gives "total" when no account is named and "found" for
        // "cib".
        assertEquals("balance", VoiceSupport.resolveVoiceTransaction("balance", accounts).action)
        assertEquals("total", VoiceSupport.resolveBalanceAccount("what's my balance", accounts).status)
        assertEquals("found", VoiceSupport.resolveBalanceAccount("my cib balance", accounts).status)
    }

    @Test
    fun unclearUtterancesAreRejectedWithTheirReason() {
        // Each rejection names its cause: no number, words for both directions, or two numbers
        // where one is expected.
        assertEquals("missing_amount", VoiceSupport.resolveVoiceTransaction("spent from cash", accounts).reason)
        assertEquals("unclear_direction", VoiceSupport.resolveVoiceTransaction("spent 50 received from cash", accounts).reason)
        assertEquals("ambiguous_amount", VoiceSupport.resolveVoiceTransaction("spent 50 and 20 from cash", accounts).reason)
    }

    @Test
    fun cashUtteranceCreatesOrRevivesTheCashAccount() {
        // A cash utterance is not rejected for lack of a live cash account. With none present it
        // asks for one to be created, and with an archived one it returns that account and asks to
        // unarchive it.
        val none = VoiceSupport.resolveVoiceTransaction("spent 50 from cash", listOf(cib))
        assertTrue(none.createCashAccount)
        val archived = VoiceSupport.resolveVoiceTransaction("spent 50 from cash", listOf(cib, cash.copy(archived = true)))
        assertTrue(archived.unarchiveAccount)
        assertEquals(cash.id, archived.account?.id)
    }

    @Test
    fun recognizerErrorsAndRoutes() {
        // Each locale is followed by its bare language, primary before fallback.
        val chain = VoiceSupport.languageChain("ar-EG", "en-US")
        assertEquals(listOf("ar-EG", "ar", "en-US", "en"), chain)
        // From index 0, code 7 jumps to index 2 and skips the rest of the primary language, while
        // code 12 moves only to the next entry. Code 2 gives no retry, and code 13 at the last
        // index has nowhere left to go.
        assertEquals(2, VoiceSupport.nextLanguageIndex(7, chain, 0))
        assertEquals(1, VoiceSupport.nextLanguageIndex(12, chain, 0))
        assertNull(VoiceSupport.nextLanguageIndex(2, chain, 0))
        assertNull(VoiceSupport.nextLanguageIndex(13, chain, 3))
        assertEquals("SPEECH_NETWORK", VoiceSupport.mapError(2).code)
        assertEquals("legacy", VoiceSupport.overlayRoute(true, true, true))
        assertEquals("explain_overlay_permission", VoiceSupport.overlayRoute(false, true, false))
    }

    @Test
    fun arabicDigitsAndAmounts() {
        // Arabic-Indic digits map to ASCII, and extractAmountMinor then scales 150 to 15_000.
        assertEquals("150", VoiceSupport.normalizeDigits("١٥٠"))
        assertEquals(15_000L, VoiceSupport.extractAmountMinor("صرفت ١٥٠ من الكاش"))
        // An English multiplier word after the digits scales them as the Arabic ones do.
        assertEquals(500_000L, VoiceSupport.extractAmountMinor("spent 5 thousand from cash"))
    }
}
