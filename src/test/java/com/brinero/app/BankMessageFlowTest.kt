/*
 * Robolectric tests of the whole notification path. A StatusBarNotification goes to the listener's
 * onNotificationPosted and is captured into BankMessageStore. It is then either posted into the
 * app database's transactions or left pending with a notification. Each test starts from a fresh
 * TestDb holding a CIB account whose identifier ends in 1234 and a wallet, plus a newly created
 * listener service. Outcomes are checked with SQL counts on the tables.
 */
package com.brinero.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Bank notifications through the listener, the capture store and the auto-poster. */
@RunWith(RobolectricTestRunner::class)
class BankMessageFlowTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val sms = "com.google.android.apps.messaging"
    private val bankApp = "com.egyptianbanks.instapay"
    private val now = System.currentTimeMillis()
    /**
     * 216 575 minus the 15 075 purchase and the 500 fee leaves 201 000, which is 1 000 above the
     * stated 2,000.00. That is why a 1 000 reconciliation row appears, and why CIB ends at 200
     * 000.
     */
    private val purchase = "Your card ending 1234 was debited with EGP 150.75 at CARREFOUR. Fees EGP 5.00. Balance: EGP 2,000.00"
    private lateinit var listener: BrineroNotificationListener
    /**
     * Set in setUp to the CIB account's row id, which is later matched against readAccounts and
     * insertQuickTransaction.
     */
    private var cib = 0

    @Before
    fun setUp() {
        TestDb.create(context).use { db ->
            cib = TestDb.account(db, "CIB", "bank", 216_575, identifier = "EG001234")
            TestDb.account(db, "Vodafone Cash", "vodafone_cash", 50_000)
        }
        listener = Robolectric.buildService(BrineroNotificationListener::class.java).create().get()
    }

    /**
     * Builds a notification titled Bank with the given package, text, time and id, and hands it
     * straight to the listener's posting callback.
     */
    private fun post(pkg: String, text: String, at: Long = now, id: Int = 1) =
        listener.onNotificationPosted(
            StatusBarNotification(
                pkg, pkg, id, null, 0, 0,
                Notification.Builder(context, "bank").setContentTitle("Bank").setContentText(text).build(),
                Process.myUserHandle(), null, at,
            ),
        )

    /**
     * Opens and closes a connection per query, so each count sees what the listener has already
     * written.
     */
    private fun long(sql: String) = TestDb.open(context).use { TestDb.long(it, sql) }
    private fun store() = BankMessageStore(context)

    @Test
    fun capturedMessageIsAutoPostedOnce() {
        TestDb.open(context).use { TestDb.setting(it, "language", "ar") }
        post(sms, purchase)
        // Only a detected expense of 15 075 counts here, so the fee and reconciliation rows
        // checked below are not mixed in.
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions WHERE source = 'detected' AND type = 'expense' AND amount_minor = 15075"))
        // The fee row and the balance reconciliation that the stated balance implies, in the app's language.
        fun description(amountMinor: Long) = TestDb.open(context).use {
            it.rawQuery("SELECT description FROM transactions WHERE amount_minor = ?", arrayOf("$amountMinor")).use { c -> c.moveToFirst(); c.getString(0) }
        }
        assertEquals("رسوم (رسالة بنك)", description(500))
        assertEquals("تسوية رصيد (رسالة بنك)", description(1000))
        assertEquals(200_000L, BrineroDb.readAccounts(context).first { it.id == cib }.balanceMinor)
        assertTrue(long("SELECT COUNT(*) FROM auto_post_dedupe") > 0)
        // The stored message is marked auto once it has been posted.
        assertEquals("auto", store().use { it.readableDatabase.rawQuery("SELECT status FROM bank_messages", null).use { c -> c.moveToFirst(); c.getString(0) } })

        // Reposting the same text, under the same id and under a new one, adds nothing. Three rows
        // remain: the expense, the fee and the reconciliation.
        post(sms, purchase)
        post(sms, purchase, id = 2)
        assertEquals(3L, long("SELECT COUNT(*) FROM transactions"))
    }

    @Test
    fun undecidableMessageStaysPendingAndBlockedWordingIsNotCaptured() {
        // A second bank account with no identifier means "your account" no longer resolves to one
        // account.
        TestDb.open(context).use { TestDb.account(it, "NBE", "bank", 10_000) }
        post(sms, "You paid EGP 150 from your account")
        assertEquals(1, store().use { it.pendingCount() })
        assertEquals(0L, long("SELECT COUNT(*) FROM transactions"))
        val nm = context.getSystemService(NotificationManager::class.java)
        // An id above the base is a notification raised for this pending message.
        assertNotNull(shadowOf(nm).activeNotifications.firstOrNull { it.id > BrineroNotifications.BANK_MESSAGE_NOTIFICATION_BASE_ID })

        // OTP and declined texts are filtered out before capture, so the pending count stays at 1.
        post(sms, "Your OTP is 123456 for a payment of EGP 150", id = 2)
        post(sms, "Your payment of EGP 150 was declined", id = 3)
        assertEquals(1, store().use { it.pendingCount() })
    }

    @Test
    fun backlogIsReplayedWhenTheListenerConnects() {
        // A captured message that has not been processed yet, plus two identical
        // pending_transactions rows, are in place before the listener connects.
        store().use { it.insertIfNew(sms, "Bank", "Your card ending 1234 was debited with EGP 150.75 at CARREFOUR", now, "k1") }
        TestDb.open(context).use { db ->
            repeat(2) { i ->
                db.insert("pending_transactions", null, ContentValues().apply {
                    put("detected_type", "expense"); put("amount_minor", 9_900); put("party_name", "Uber")
                    put("detected_date", "2026-12-16"); put("created_at", now + i); put("raw_text", "Uber trip EGP 99"); put("review_status", "pending")
                })
            }
        }
        // The test polls for up to 30 seconds for the first transaction, because the replay's
        // result is waited on rather than checked immediately.
        listener.onListenerConnected()
        val deadline = System.currentTimeMillis() + 30_000
        while (long("SELECT COUNT(*) FROM transactions") == 0L && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(0, store().use { it.pendingCount() })
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions WHERE amount_minor = 15075"))
        // Of the two identical Uber rows, exactly one ends up dismissed.
        assertEquals(1L, long("SELECT COUNT(*) FROM pending_transactions WHERE review_status = 'dismissed'"))
    }

    @Test
    fun sameMovementFromTwoSourcesIsStoredOnceButTwoPurchasesStayTwo() {
        val transfer = "You received EGP 500 in your account. Ref 99887766"
        post(sms, transfer)
        // The bank app reports the same amount and reference a minute later, and no second row is
        // added.
        post(bankApp, "InstaPay: transfer of EGP 500 received, reference 99887766", now + 60_000)
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions WHERE amount_minor = 50000"))

        // Identical card texts with no reference, two minutes apart, are posted as two purchases.
        post(sms, "Your card ending 1234 was used at SPINNEYS for EGP 80.00", now + 120_000, id = 3)
        post(sms, "Your card ending 1234 was used at SPINNEYS for EGP 80.00", now + 240_000, id = 4)
        assertEquals(2L, long("SELECT COUNT(*) FROM transactions WHERE amount_minor = 8000"))
    }

    @Test
    fun messageNamingTheWorkAccountPostsAWorkTransfer() {
        // Sets the work identifier. Its ending 5678 matches the **5678 destination in the message.
        WorkAccountStore.set(context, "EG12345678")
        post(sms, "Your card ending 1234 was debited with EGP 150.75, transferred to account **5678")
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions WHERE type = 'workTransfer' AND amount_minor = 15075"))
    }

    @Test
    fun amountDifferingOnlyInTheFractionCorrectsTheRecordedTransaction() {
        // A manual 150.00 expense on CIB. The message then reports 150.75 for the same card, with
        // the fee sentence removed and a different stated balance.
        val id = BrineroDb.insertQuickTransaction(context, "expense", 15_000, cib, null, null, "Carrefour", now)
        post(sms, purchase.replace(" Fees EGP 5.00.", "").replace("2,000.00", "2,010.00"))
        assertEquals(1L, long("SELECT COUNT(*) FROM transactions"))
        assertEquals(15_075L, long("SELECT amount_minor FROM transactions WHERE id = $id"))
        // The ledger entry carries the corrected amount as a negative, so the transaction row and
        // its ledger entry agree.
        assertEquals(-15_075L, long("SELECT amount_minor FROM ledger_entries WHERE transaction_id = $id"))
    }
}
