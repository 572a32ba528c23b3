/*
 * Unit tests for BankMessageCapture, the filter that decides whether a notification text is kept
 * at all, and its readers for amount, balance, direction and card suffixes. A trusted bank package
 * passes with a money verb and an amount. OTPs, declines, chat apps and text with no amount are
 * dropped. A cross-source duplicate needs two different packages close together in time.
 */
package com.brinero.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BankMessageCaptureTest {
    private val bank = "com.egyptianbanks.instapay"
    private val purchase = "Your card ending 1234 was debited with EGP 150.75 at CARREFOUR. Balance: EGP 2,000.00"

    @Test
    fun capturesTrustedMoneyMessagesAndReadsTheirAmounts() {
        assertTrue(BankMessageCapture.shouldCapture(bank, "Bank", purchase))
        // 150.75 reads as 15 075 minor units, and the balance 2,000.00 as 200 000 with the
        // thousands comma ignored.
        assertEquals(15_075L, BankMessageCapture.primaryAmountMinor(purchase))
        assertEquals(200_000L, BankMessageCapture.balanceAmountMinor(purchase))
        assertEquals("out", BankMessageCapture.direction(purchase))
        assertEquals("in", BankMessageCapture.direction("You received EGP 500 in your account"))
        assertEquals(setOf("1234"), BankMessageCapture.maskedSuffixes(purchase))
        // Arabic-Indic digits read like ASCII ones.
        assertEquals(15_000L, BankMessageCapture.primaryAmountMinor("تم خصم ١٥٠ جنيه من حسابك"))
    }

    @Test
    fun filtersOutOtpDeclinesExcludedAppsAndAmountlessText() {
        assertFalse(BankMessageCapture.shouldCapture(bank, "Bank", "Your OTP is 123456 for EGP 150 payment"))
        assertFalse(BankMessageCapture.shouldCapture(bank, "Bank", "Your payment of EGP 150 was declined"))
        // A chat app is refused even when its text is a valid purchase.
        assertFalse(BankMessageCapture.shouldCapture("com.whatsapp", "Ali", purchase))
        assertFalse(BankMessageCapture.shouldCapture(bank, "Bank", "Welcome to mobile banking"))
        // An untrusted app needs a strong signal besides the verb.
        assertFalse(BankMessageCapture.shouldCapture("com.example.shop", "Shop", "You paid EGP 150"))
    }

    @Test
    fun crossSourceDuplicatesNeedTheSameEventNotJustTheSameAmount() {
        val sms = "com.google.android.apps.messaging"
        // SMS and bank app one minute apart with the same text match. The same package on the next
        // line, or the same pair 16 minutes apart, does not.
        assertTrue(BankMessageCapture.isCrossSourceDuplicate(sms, purchase, 0L, bank, purchase, 60_000L))
        assertFalse(BankMessageCapture.isCrossSourceDuplicate(bank, purchase, 0L, bank, purchase, 60_000L))
        assertFalse(BankMessageCapture.isCrossSourceDuplicate(sms, purchase, 0L, bank, purchase, 16 * 60_000L))
    }
}
