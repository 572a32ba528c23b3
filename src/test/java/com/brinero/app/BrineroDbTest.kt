/*
 * Robolectric tests of BrineroDb's reads and writes on a database built by TestDb. The first test
 * seeds accounts and scheduled items, posts quick transactions, and checks the summary, reminders,
 * filtered totals and deletion. The second checks settings, categories and how the cash account is
 * created or revived. The third deletes the database file and expects empty answers. Each helper
 * connection is closed before BrineroDb is called.
 */
package com.brinero.app

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrineroDbTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun readsSummaryAccountsRemindersAndTotalsFromTheDatabase() {
        val db = TestDb.create(context)
        val bank = TestDb.account(db, "CIB", "bank", 100_000, color = "#112233")
        val wallet = TestDb.account(db, "Vodafone Cash", "wallet", 5_000)
        TestDb.account(db, "Old", "bank", 70_000, archived = true)
        TestDb.scheduled(db, "Rent", 30_000, 5_000L)
        TestDb.scheduled(db, "Gym", 2_000, 1_000L)
        TestDb.scheduled(db, "Paid", 1_000, 2_000L, status = "done")
        db.close()

        assertTrue(BrineroDb.insertQuickTransaction(context, "expense", 2_500, bank, null, null, " Lunch ") > 0)
        assertTrue(BrineroDb.insertQuickTransaction(context, "income", 10_000, null, wallet, null, null) > 0)
        val transfer = BrineroDb.insertQuickTransaction(context, "transfer", 1_000, bank, wallet, null, null)
        // A transfer to the same account and a zero amount both return -1 and write nothing.
        assertEquals(-1L, BrineroDb.insertQuickTransaction(context, "transfer", 1_000, bank, bank, null, null))
        assertEquals(-1L, BrineroDb.insertQuickTransaction(context, "expense", 0, bank, null, null, null))

        val summary = BrineroDb.readSummary(context)!!
        // CIB 100 000 − 2 500 lunch − 1 000 sent, plus wallet 5 000 + 10 000 income + 1 000
        // received, gives 112 500. The archived 70 000 is left out.
        assertEquals(100_000L - 2_500 - 1_000 + 5_000 + 10_000 + 1_000, summary.totalMinor)
        assertEquals(2_500L, summary.spentMinor)
        assertEquals(10_000L, summary.receivedMinor)
        // Gym, due at 1 000, comes before Rent, due at 5 000. The done item is not listed.
        assertEquals(listOf("Gym", "Rent"), summary.scheduledTransfers.map { it.description })
        assertEquals(2, summary.accountCount)
        // Per account: 100 000 − 2 500 − 1 000 = 96 500, and 5 000 + 10 000 + 1 000 = 16 000.
        assertEquals(listOf(96_500L, 16_000L), summary.accounts.map { it.totalMinor })
        assertEquals("#112233", summary.accounts[0].color)

        // At time 1 000 only Rent, due at 5 000, is returned. Gym, due at exactly 1 000, is not.
        assertEquals(listOf(30_000L), BrineroDb.readPendingReminders(context, 1_000L).map { it.amountMinor })
        assertEquals(16_000L, BrineroDb.readFilteredTotalMinor(context, listOf(wallet)))
        // An empty filter yields null, while a null filter, used below, covers every account.
        assertNull(BrineroDb.readFilteredTotalMinor(context, emptyList()))
        assertEquals(2, BrineroDb.readAccounts(context).size)
        assertEquals(3, BrineroDb.readAccounts(context, includeArchived = true).size)

        assertTrue(BrineroDb.deleteTransaction(context, transfer))
        // Deleting the transfer gives the 1 000 back to CIB and takes it from the wallet: 97 500 +
        // 15 000.
        assertEquals(97_500L + 15_000L, BrineroDb.readFilteredTotalMinor(context, null))
    }

    @Test
    fun settingsCategoriesAndCashAccount() {
        val db = TestDb.create(context)
        TestDb.setting(db, "language", "ar")
        TestDb.setting(db, "pin_hash", "abc")
        db.execSQL("INSERT INTO categories (name_en, name_ar, type) VALUES ('Food', 'أكل', 'expense'), ('Salary', 'مرتب', 'income')")
        val archivedCash = TestDb.account(db, "Cash", "cash", 4_000, archived = true)
        db.close()

        assertEquals("ar", BrineroDb.language(context))
        assertTrue(BrineroDb.isPinSet(context))
        assertEquals(listOf("Food"), BrineroDb.readCategories(context, "expense").map { it.nameEn })

        // An archived cash account is revived rather than duplicated.
        val revived = BrineroDb.ensureCashAccount(context, "Cash")!!
        assertEquals(archivedCash, revived.id)
        assertEquals(4_000L, revived.balanceMinor)
        assertEquals(1, BrineroDb.readAccounts(context).size)

        // Recreating the database drops the settings and accounts. The language falls back to en,
        // and ensureCashAccount has to insert a new cash account.
        TestDb.create(context).close()
        assertEquals("en", BrineroDb.language(context))
        val created = BrineroDb.ensureCashAccount(context, "Cash")!!
        assertEquals("cash", created.type)
        assertEquals(listOf(created.id), BrineroDb.readAccounts(context).map { it.id })
    }

    @Test
    fun missingDatabaseGivesEmptyAnswers() {
        // Removing the file the app reads sends every call down its missing-database path.
        context.getDatabasePath("brineroSQLite.db").delete()
        assertNull(BrineroDb.readSummary(context))
        assertTrue(BrineroDb.readAccounts(context).isEmpty())
        assertEquals(-1L, BrineroDb.insertQuickTransaction(context, "expense", 100, 1, null, null, null))
    }
}
