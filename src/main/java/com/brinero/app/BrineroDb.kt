/*
 * Reads and writes a local SQLite finance database that it locates on disk but never creates.
 * findDbFile picks the file, and every public method opens its own connection, runs its queries
 * and closes it in a finally block, so no connection is shared between calls. Readers go through
 * openExisting and turn any failure into null, an empty list or false. Writers open read-write and
 * wrap their changes in one SQLite transaction. Every account balance is opening_balance_minor
 * plus the sum of that account's ledger_entries amounts, and writes keep that rule by adding
 * signed ledger rows next to each transaction row.
 */
package com.brinero.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.util.Locale

/**
 * Access to the brinero SQLite database.
 *
 * Looks for the database under several candidate names, both via
 * Context.getDatabasePath(name) and under the files-directory path databases/<name>. If nothing
 * is found, readers return null or empty results instead of crashing.
 */
object BrineroDb {

    private const val TAG = "BrineroDb"

    // Primary expected name first. Fallbacks are harmless if unused.
    private val CANDIDATE_NAMES = listOf("brineroSQLite.db", "brinero.db", "brinero")

    /**
     * One pending scheduled_transfers row with amounts in minor units; dueMillis and createdMillis
     * are the raw due_date and created_at values read as longs. readSummary fills every field, so
     * the defaults matter only when the row is built elsewhere.
     */
    data class NextTransfer(
        val id: Int,
        val description: String,
        val recipient: String,
        val amountMinor: Long,
        val dueMillis: Long,
        val sourceAccountId: Int = 0,
        val createdMillis: Long = 0L,
    )

    /**
     * Figures for one non-archived account: totalMinor is the opening balance plus the ledger sum,
     * spentMinor sums expense transactions taken from it, and receivedMinor sums income
     * transactions paid into it.
     */
    data class AccountCardRow(
        val id: Int,
        val name: String,
        val totalMinor: Long,
        val spentMinor: Long,
        val receivedMinor: Long,
        val type: String? = null,
        val color: String? = null,
    )

    /**
     * Aggregate built by readSummary; nextTransfer is the first element of scheduledTransfers, or
     * null when nothing is pending.
     */
    data class Summary(
        val totalMinor: Long,
        val spentMinor: Long,
        val receivedMinor: Long,
        val nextTransfer: NextTransfer?,
        val scheduledTransfers: List<NextTransfer> = emptyList(),
        val accountCount: Int = 0,
        val accounts: List<AccountCardRow> = emptyList(),
    )

    /**
     * Returns the first candidate that exists and has non-zero length, so a zero-byte file is
     * skipped rather than opened as an empty database.
     */
    fun findDbFile(context: Context): File? {
        // The order is name-first: for each name the getDatabasePath location is checked before
        // files/databases. Example: if brineroSQLite.db is absent from both places but brinero.db
        // exists in either one, brinero.db is returned, even when a file named brinero also exists.
        val candidates = CANDIDATE_NAMES.flatMap { name ->
            listOf(
                context.getDatabasePath(name),
                File(File(context.filesDir, "databases"), name),
            )
        }
        for (f in candidates) {
            if (f.exists() && f.length() > 0) return f
        }
        // Listing every probed path in the log shows where the file was expected; callers treat
        // the null as having no data.
        Log.w(TAG, "No brinero database file found among: $candidates")
        return null
    }

    /**
     * Opens the file that findDbFile finds: read-write whenever it can, and OPEN_READONLY only
     * after three read-write attempts fail. Returns null when no file is found
     * or both modes fail. The caller owns the returned connection and must close it.
     */
    fun openExisting(context: Context): SQLiteDatabase? {
        val file = findDbFile(context) ?: return null
        // Try an OPEN_READWRITE open first (deliberately NOT OPEN_CREATE — never create a missing
        // DB), retrying briefly in case the file is still being initialized, then fall back to
        // OPEN_READONLY if needed.
        repeat(3) { attempt ->
            try {
                // A successful open returns directly from the function, out of the repeat block.
                return SQLiteDatabase.openDatabase(
                    file.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READWRITE,
                )
            } catch (e: Exception) {
                // Sleeps only between attempts, after attempts 0 and 1, so at most two 150 ms
                // pauses pass before the read-only try.
                if (attempt < 2) {
                    try {
                        Thread.sleep(150)
                    } catch (_: InterruptedException) {
                        // Restores the interrupt flag so callers further up can still see it; the
                        // retry loop carries on anyway.
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
        return try {
            SQLiteDatabase.openDatabase(
                file.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY,
            )
        } catch (e: Exception) {
            Log.w(TAG, "Could not open ${file.absolutePath}", e)
            null
        }
    }

    /**
     * Returns column 0 of the first row, or 0 when the query yields no rows; use closes the cursor
     * even on the early return.
     */
    private fun SQLiteDatabase.longOrZero(sql: String, args: Array<String>? = null): Long {
        rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) return c.getLong(0)
        }
        return 0L
    }

    /**
     * Builds the Summary from one connection: two sums give the non-archived total, two more give
     * spent and received, then come the pending scheduled transfers and the account cards. Any
     * exception yields null, and the connection is closed in every case. Example: openings of
     * 10000 and a ledger sum of -2500 give a totalMinor of 7500.
     */
    fun readSummary(context: Context): Summary? {
        val db = openExisting(context) ?: return null
        return try {
            // Total across non-archived accounts: each account's balance is
            // opening_balance_minor + SUM(ledger_entries.amount_minor) for that account,
            // summed over the non-archived account set.
            val openings = db.longOrZero(
                "SELECT COALESCE(SUM(opening_balance_minor), 0) FROM accounts WHERE archived = 0",
            )
            // The JOIN keeps only ledger rows of non-archived accounts, so this sum covers the
            // same account set as the openings sum above.
            val ledger = db.longOrZero(
                """
                SELECT COALESCE(SUM(le.amount_minor), 0)
                FROM ledger_entries le
                JOIN accounts a ON a.id = le.account_id
                WHERE a.archived = 0
                """.trimIndent(),
            )
            // Spent and received sum every expense and income transaction, whatever its account or
            // archive status, unlike the total above.
            val spent = db.longOrZero(
                "SELECT COALESCE(SUM(amount_minor), 0) FROM transactions WHERE type = 'expense'",
            )
            val received = db.longOrZero(
                "SELECT COALESCE(SUM(amount_minor), 0) FROM transactions WHERE type = 'income'",
            )

            val scheduled = mutableListOf<NextTransfer>()
            // Ties on due_date are broken by created_at and then by id, so the order is fixed and
            // the first row is the soonest-due item.
            db.rawQuery(
                "SELECT id, description, recipient, amount_minor, due_date, source_account_id, created_at " +
                    "FROM scheduled_transfers WHERE status = 'pending' ORDER BY due_date ASC, created_at ASC, id ASC",
                null,
            ).use { c ->
                while (c.moveToNext()) {
                    // A NULL description or recipient becomes an empty string, so the row never
                    // holds null text.
                    scheduled += NextTransfer(
                        id = c.getInt(0),
                        description = c.getString(1) ?: "",
                        recipient = c.getString(2) ?: "",
                        amountMinor = c.getLong(3),
                        dueMillis = c.getLong(4),
                        sourceAccountId = c.getInt(5),
                        createdMillis = c.getLong(6),
                    )
                }
            }
            // Because of the ORDER BY, this is the earliest-due pending transfer, or null when the
            // list is empty.
            val next = scheduled.firstOrNull()

            // COUNT(*) always returns exactly one row; it counts the same non-archived set that
            // readAccountCards returns.
            val allAccountsCount = db.longOrZero("SELECT COUNT(*) FROM accounts WHERE archived = 0").toInt()

            // readAccountCards uses the still-open db, so it has to run here, before the finally
            // block closes the connection.
            Summary(
                totalMinor = openings + ledger,
                spentMinor = spent,
                receivedMinor = received,
                nextTransfer = next,
                scheduledTransfers = scheduled,
                accountCount = allAccountsCount,
                accounts = readAccountCards(db),
            )
        } catch (e: Exception) {
            Log.w(TAG, "readSummary failed", e)
            null
        } finally {
            try {
                // Close errors are swallowed so they never replace the computed Summary or the
                // null from the catch block.
                db.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns one row per non-archived account in id order, with every figure computed by a
     * correlated subquery. It uses the caller's open db and does not close it. Transfers are
     * neither expense nor income, so they count toward neither spent nor received.
     */
    private fun readAccountCards(db: SQLiteDatabase): List<AccountCardRow> {
        val out = mutableListOf<AccountCardRow>()
        db.rawQuery(
            "SELECT a.id, a.name, a.type, " +
                "a.opening_balance_minor + COALESCE((SELECT SUM(le.amount_minor) FROM ledger_entries le WHERE le.account_id = a.id), 0), " +
                "COALESCE((SELECT SUM(t.amount_minor) FROM transactions t WHERE t.type = 'expense' AND t.source_account_id = a.id), 0), " +
                "COALESCE((SELECT SUM(t.amount_minor) FROM transactions t WHERE t.type = 'income' AND t.destination_account_id = a.id), 0), " +
                "a.color " +
                "FROM accounts a WHERE a.archived = 0 ORDER BY a.id ASC",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                // type and color may stay null; only name is defaulted to an empty string.
                out += AccountCardRow(
                    id = c.getInt(0),
                    name = c.getString(1) ?: "",
                    type = c.getString(2),
                    totalMinor = c.getLong(3),
                    spentMinor = c.getLong(4),
                    receivedMinor = c.getLong(5),
                    color = c.getString(6),
                )
            }
        }
        return out
    }

    /**
     * A reduced view of a scheduled transfer. label joins the non-blank description and recipient
     * with an em dash, and it is empty when both are blank.
     */
    data class PendingReminder(
        val id: Int,
        val dueMillis: Long,
        val label: String,
        val amountMinor: Long,
        val sourceAccountId: Int = -1,
    )

    /**
     * Returns pending scheduled_transfers reminders still in the future.
     */
    fun readPendingReminders(context: Context, nowMillis: Long): List<PendingReminder> {
        /**
         * Only items due strictly after nowMillis are returned; an item due exactly at nowMillis
         * belongs to readOverdueReminders.
         */
        val db = openExisting(context) ?: return emptyList()
        return try {
            val out = mutableListOf<PendingReminder>()
            db.rawQuery(
                "SELECT id, description, recipient, amount_minor, due_date, source_account_id FROM scheduled_transfers " +
                    "WHERE status = 'pending' AND due_date > ? ORDER BY due_date ASC",
                arrayOf(nowMillis.toString()),
            ).use { c ->
                while (c.moveToNext()) {
                    // Example: description "Rent" with a blank recipient gives the label "Rent";
                    // with recipient "Office" it gives "Rent — Office".
                    out += PendingReminder(
                        id = c.getInt(0),
                        dueMillis = c.getLong(4),
                        label = listOfNotNull(
                            c.getString(1)?.takeUnless { it.isBlank() },
                            c.getString(2)?.takeUnless { it.isBlank() },
                        ).joinToString(" — "),
                        amountMinor = c.getLong(3),
                        sourceAccountId = c.getInt(5),
                    )
                }
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "readPendingReminders failed", e)
            emptyList()
        } finally {
            try {
                db.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns ALL pending reminders due at or before [nowMillis] (overdue items).
     */
    fun readOverdueReminders(context: Context, nowMillis: Long): List<PendingReminder> {
        // Uses <=, so for the same nowMillis this set and readPendingReminders' set together hold
        // every pending row exactly once.
        val db = openExisting(context) ?: return emptyList()
        return try {
            val out = mutableListOf<PendingReminder>()
            db.rawQuery(
                "SELECT id, description, recipient, amount_minor, due_date, source_account_id FROM scheduled_transfers " +
                    "WHERE status = 'pending' AND due_date <= ? ORDER BY due_date ASC",
                arrayOf(nowMillis.toString()),
            ).use { c ->
                while (c.moveToNext()) {
                    out += PendingReminder(
                        id = c.getInt(0),
                        dueMillis = c.getLong(4),
                        label = listOfNotNull(
                            c.getString(1)?.takeUnless { it.isBlank() },
                            c.getString(2)?.takeUnless { it.isBlank() },
                        ).joinToString(" — "),
                        amountMinor = c.getLong(3),
                        sourceAccountId = c.getInt(5),
                    )
                }
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "readOverdueReminders failed", e)
            emptyList()
        } finally {
            try {
                db.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Reads ALL pending scheduled_transfers (past + future).
     */
    fun readAllPending(context: Context): List<PendingReminder> {
        // The same row mapping as the two reminder readers, with no date filter.
        val db = openExisting(context) ?: return emptyList()
        return try {
            val out = mutableListOf<PendingReminder>()
            db.rawQuery(
                "SELECT id, description, recipient, amount_minor, due_date, source_account_id FROM scheduled_transfers " +
                    "WHERE status = 'pending' ORDER BY due_date ASC",
                null,
            ).use { c ->
                while (c.moveToNext()) {
                    out += PendingReminder(
                        id = c.getInt(0),
                        dueMillis = c.getLong(4),
                        label = listOfNotNull(
                            c.getString(1)?.takeUnless { it.isBlank() },
                            c.getString(2)?.takeUnless { it.isBlank() },
                        ).joinToString(" — "),
                        amountMinor = c.getLong(3),
                        sourceAccountId = c.getInt(5),
                    )
                }
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "readAllPending failed", e)
            emptyList()
        } finally {
            try {
                db.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns a single pending reminder by id, or null.
     */
    fun readPendingById(context: Context, id: Int): PendingReminder? {
        // Loads every pending row and filters in memory. The result is null when the id is absent,
        // when that row is not pending, or when the read failed.
        val all = readAllPending(context)
        return all.firstOrNull { it.id == id }
    }

    /**
     * balanceMinor follows the opening balance plus ledger sum formula; type and identifier may be
     * null.
     */
    data class AccountRow(
        val id: Int,
        val name: String,
        val archived: Boolean,
        val balanceMinor: Long,
        val type: String? = null,
        val identifier: String? = null,
    )

    data class CategoryRow(
        val id: Int,
        val nameEn: String,
        val nameAr: String,
        val type: String,
    )

    /**
     * Total for a set of account ids, using the same account/ledger balance formula as
     * readSummary() above. A null list means every non-archived account; an empty list
     * returns null rather than 0.
     */
    fun readFilteredTotalMinor(context: Context, accountIds: List<Int>?): Long? {
        /**
         * Checked before the database is opened, so an empty selection does no I/O and can be told
         * apart from a real zero total.
         */
        if (accountIds != null && accountIds.isEmpty()) return null
        val db = openExisting(context) ?: return null
        return try {
            var total: Long
            if (accountIds == null) {
                val openings = db.longOrZero(
                    "SELECT COALESCE(SUM(opening_balance_minor), 0) FROM accounts WHERE archived = 0",
                )
                val ledger = db.longOrZero(
                    """
                    SELECT COALESCE(SUM(le.amount_minor), 0)
                    FROM ledger_entries le
                    JOIN accounts a ON a.id = le.account_id
                    WHERE a.archived = 0
                    """.trimIndent(),
                )
                total = openings + ledger
            } else {
                // One ? per id, and the ids are bound as strings. Example: [3, 7] gives "IN (?,?)"
                // with args ["3", "7"].
                val placeholders = accountIds.joinToString(",") { "?" }
                val args = accountIds.map { it.toString() }.toTypedArray()
                // Archived or unknown ids add nothing, so a list that holds only archived ids
                // totals 0, not null.
                val openings = db.longOrZero(
                    "SELECT COALESCE(SUM(opening_balance_minor), 0) FROM accounts WHERE archived = 0 AND id IN ($placeholders)",
                    args,
                )
                // The same args array binds this IN list, and the archived filter is repeated so
                // the ledger side matches the openings side.
                val ledger = db.longOrZero(
                    """
                    SELECT COALESCE(SUM(le.amount_minor), 0)
                    FROM ledger_entries le
                    JOIN accounts a ON a.id = le.account_id
                    WHERE a.archived = 0 AND le.account_id IN ($placeholders)
                    """.trimIndent(),
                    args,
                )
                total = openings + ledger
            }
            total
        } catch (e: Exception) {
            Log.w(TAG, "readFilteredTotalMinor failed", e)
            null
        } finally {
            try {
                db.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Read accounts with their balances; archived ones only when [includeArchived] is true. */
    fun readAccounts(context: Context, includeArchived: Boolean = false): List<AccountRow> {
        val db = openExisting(context) ?: return emptyList()
        return try {
            val out = mutableListOf<AccountRow>()
            // The WHERE clause is inserted only when includeArchived is false, and its trailing
            // space keeps it apart from ORDER BY.
            db.rawQuery(
                "SELECT a.id, a.name, a.archived, a.type, a.identifier, " +
                    "a.opening_balance_minor + COALESCE((SELECT SUM(le.amount_minor) FROM ledger_entries le WHERE le.account_id = a.id), 0) " +
                    "FROM accounts a ${if (includeArchived) "" else "WHERE a.archived = 0 "}ORDER BY a.id ASC",
                null,
            ).use { c ->
                while (c.moveToNext()) {
                    // Column 5 is the computed balance. archived is stored as an integer, and any
                    // non-zero value reads as true.
                    out += AccountRow(
                        id = c.getInt(0),
                        name = c.getString(1) ?: "",
                        archived = c.getInt(2) != 0,
                        balanceMinor = c.getLong(5),
                        type = c.getString(3),
                        identifier = c.getString(4),
                    )
                }
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "readAccounts failed", e)
            emptyList()
        } finally {
            try {
                db.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Read categories filtered by type. */
    fun readCategories(context: Context, type: String): List<CategoryRow> {
        val db = openExisting(context) ?: return emptyList()
        return try {
            val out = mutableListOf<CategoryRow>()
            db.rawQuery(
                "SELECT id, name_en, name_ar, type FROM categories WHERE type = ? ORDER BY id ASC",
                arrayOf(type),
            ).use { c ->
                while (c.moveToNext()) {
                    // NULL names become empty strings so both language fields are always non-null.
                    out += CategoryRow(
                        id = c.getInt(0),
                        nameEn = c.getString(1) ?: "",
                        nameAr = c.getString(2) ?: "",
                        type = c.getString(3) ?: type,
                    )
                }
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "readCategories failed", e)
            emptyList()
        } finally {
            try {
                db.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Read a setting value by key, or null if not set. */
    fun readSetting(context: Context, key: String): String? {
        val db = openExisting(context) ?: return null
        return try {
            // The return null inside use leaves readSetting directly, and the finally block still
            // closes the connection.
            db.rawQuery("SELECT value FROM settings WHERE key = ?", arrayOf(key)).use { c ->
                if (!c.moveToFirst()) return null
                c.getString(0)
            }
        } catch (e: Exception) {
            Log.w(TAG, "readSetting failed", e)
            null
        } finally {
            try {
                db.close()
            } catch (_: Exception) {
            }
        }
    }

    /** True if pin_hash is set (non-blank) in settings. */
    fun isPinSet(context: Context): Boolean {
        val h = readSetting(context, "pin_hash")
        // Only presence is checked: null and blank both count as no PIN.
        return !(h == null || h.isBlank())
    }

    /** The user's app language ('en' or 'ar'). Defaults to 'en'. */
    fun language(context: Context): String {
        val lang = readSetting(context, "language")
        // Any value other than "ar", including null from a missing key or a failed read, gives
        // "en".
        return if (lang == "ar") "ar" else "en"
    }

    /** The user's app language, or null when the setting is neither 'ar' nor 'en'. */
    fun languageOrNull(context: Context): String? {
        val lang = readSetting(context, "language")
        // Unlike language(), this lets callers tell a missing or unexpected value apart from an
        // explicit "en".
        return when (lang) {
            "ar", "en" -> lang
            else -> null
        }
    }

    /**
     * A row is cash when its trimmed, lowercased type is "cash", or when its name after
     * VoiceSupport.normalizeForAccountMatch equals "cash" or one of the two Arabic-script names
     * listed.
     */
    private fun isExactCash(row: EnsureCashAccountRow): Boolean {
        val normalized = VoiceSupport.normalizeForAccountMatch(row.name)
        val type = row.type?.trim()?.lowercase(Locale.ROOT)
        return type == "cash" ||
            normalized == "cash" ||
            normalized == "كاش" ||
            normalized == "الكاش"
    }

    /**
     * Returns the visible cash account, un-archiving an archived one or creating a new one if
     * needed. Opens the database read-write using the same candidate DB discovery order.
     */
    fun ensureCashAccount(context: Context, displayName: String): AccountRow? {
        // Reads and any update or insert happen in one SQLite transaction, so a failure leaves
        // nothing half-written; returns null if the file is missing or anything throws. It prefers
        // a visible cash account, then revives the first archived one. Failing both, it inserts a
        // new cash account named displayName with a zero opening balance.
        val file = findDbFile(context) ?: return null
        var db: SQLiteDatabase? = null
        return try {
            // Opened read-write directly, without openExisting's retries or its read-only
            // fallback, because this path may write.
            db = SQLiteDatabase.openDatabase(
                file.absolutePath,
                null,
                SQLiteDatabase.OPEN_READWRITE,
            )
            db.beginTransaction()
            try {
                val accounts = mutableListOf<EnsureCashAccountRow>()
                // Archived accounts are read too, so an archived cash account can be revived
                // instead of creating a second one.
                db.rawQuery(
                    "SELECT a.id, a.name, a.archived, a.type, a.identifier, " +
                        "a.opening_balance_minor + COALESCE((SELECT SUM(le.amount_minor) FROM ledger_entries le WHERE le.account_id = a.id), 0) " +
                        "FROM accounts a ORDER BY a.id ASC",
                    null,
                ).use { c ->
                    while (c.moveToNext()) {
                        accounts += EnsureCashAccountRow(
                            id = c.getInt(0),
                            name = c.getString(1) ?: "",
                            archived = c.getInt(2) != 0,
                            type = c.getString(3),
                            identifier = c.getString(4),
                            balanceMinor = c.getLong(5),
                        )
                    }
                }

                val exactCash = accounts.filter { isExactCash(it) }
                // The lowest id wins in each group, because the query orders by id ascending.
                val visible = exactCash.firstOrNull { !it.archived }
                val archivedFallback = exactCash.firstOrNull { it.archived }
                val row = when {
                    visible != null -> AccountRow(
                        visible.id,
                        visible.name,
                        false,
                        visible.balanceMinor,
                        visible.type,
                        visible.identifier,
                    )
                    // The returned row reports archived as false to match the update just made;
                    // its balance is the existing ledger-derived value.
                    archivedFallback != null -> {
                        val values = ContentValues().apply { put("archived", 0) }
                        db.update("accounts", values, "id = ?", arrayOf(archivedFallback.id.toString()))
                        AccountRow(
                            archivedFallback.id,
                            archivedFallback.name,
                            false,
                            archivedFallback.balanceMinor,
                            archivedFallback.type,
                            archivedFallback.identifier,
                        )
                    }
                    else -> {
                        val values = ContentValues().apply {
                            put("name", displayName)
                            put("type", "cash")
                            put("currency", "EGP")
                            put("opening_balance_minor", 0L)
                            putNull("identifier")
                            put("color", "#00A8B5")
                            put("archived", 0)
                            put("created_at", System.currentTimeMillis())
                        }
                        // insertOrThrow throws on failure, so the outer catch returns null after
                        // endTransaction rolls back; the new row id is narrowed to Int for
                        // AccountRow.
                        val id = db.insertOrThrow("accounts", null, values)
                        AccountRow(id.toInt(), displayName, false, 0L, "cash", null)
                    }
                }
                // Marking success before endTransaction is what commits; any throw before this
                // line makes endTransaction roll back.
                db.setTransactionSuccessful()
                row
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            Log.w(TAG, "ensureCashAccount failed", e)
            null
        } finally {
            try {
                db?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Insert one quick transaction and its ledger entries atomically. A transfer is represented
     * as -amount from source plus +amount into destination, the same sum convention used by
     * readSummary/readFilteredTotalMinor.
     */
    fun insertQuickTransaction(
        context: Context,
        type: String,
        amountMinor: Long,
        sourceAccountId: Int?,
        destinationAccountId: Int?,
        categoryId: Int?,
        description: String?,
        nowMillis: Long = System.currentTimeMillis(),
    ): Long {
        // Returns -1 for rejected input before touching the database: a non-positive amount, an
        // unknown type, a missing account for the chosen type, or a transfer whose source equals
        // its destination. Example: a transfer of 500 from account 2 to account 2 returns -1. On
        // success it returns the new transactions row id.
        if (amountMinor <= 0L) return -1L
        when (type) {
            "expense" -> if (sourceAccountId == null) return -1L
            "income" -> if (destinationAccountId == null) return -1L
            "transfer" -> if (sourceAccountId == null || destinationAccountId == null || sourceAccountId == destinationAccountId) return -1L
            else -> return -1L
        }
        val file = findDbFile(context) ?: return -1L
        var db: SQLiteDatabase? = null
        return try {
            db = SQLiteDatabase.openDatabase(
                file.absolutePath,
                null,
                SQLiteDatabase.OPEN_READWRITE,
            )
            db.beginTransaction()
            try {
                // Columns that do not apply are written as explicit NULLs, and a non-blank
                // description is stored trimmed.
                val values = ContentValues().apply {
                    put("type", type)
                    put("amount_minor", amountMinor)
                    put("currency", "EGP")
                    if (sourceAccountId != null) put("source_account_id", sourceAccountId) else putNull("source_account_id")
                    if (destinationAccountId != null) put("destination_account_id", destinationAccountId) else putNull("destination_account_id")
                    if (categoryId != null) put("category_id", categoryId) else putNull("category_id")
                    putNull("contact_id")
                    putNull("party_name")
                    if (!description.isNullOrBlank()) put("description", description.trim()) else putNull("description")
                    put("transaction_date", nowMillis)
                    put("source", "manual")
                    put("created_at", nowMillis)
                    put("updated_at", nowMillis)
                }
                // This row id links the ledger entries below and is the method's return value.
                val id = db.insertOrThrow("transactions", null, values)
                // Ledger rows carry the sign: expense debits the source, income credits the
                // destination, and a transfer does both, so its net effect across accounts is
                // zero. Example: a transfer of 500 from account 1 to 2 writes -500 on 1 and +500
                // on 2. The !! assertions hold because of the early returns above.
                when (type) {
                    "expense" -> insertLedgerEntry(db, id, nowMillis, sourceAccountId!!, -amountMinor)
                    "income" -> insertLedgerEntry(db, id, nowMillis, destinationAccountId!!, amountMinor)
                    "transfer" -> {
                        insertLedgerEntry(db, id, nowMillis, sourceAccountId!!, -amountMinor)
                        insertLedgerEntry(db, id, nowMillis, destinationAccountId!!, amountMinor)
                    }
                }
                db.setTransactionSuccessful()
                id
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            Log.w(TAG, "insertQuickTransaction failed", e)
            -1L
        } finally {
            try {
                db?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Adds one signed ledger row on the caller's open db inside the caller's transaction; a failed
     * insert throws, and the caller's catch lets the whole transaction roll back.
     */
    private fun insertLedgerEntry(
        db: SQLiteDatabase,
        transactionId: Long,
        createdMillis: Long,
        accountId: Int,
        amountMinor: Long,
    ) {
        val values = ContentValues().apply {
            put("transaction_id", transactionId)
            put("account_id", accountId)
            put("amount_minor", amountMinor)
            put("created_at", createdMillis)
        }
        db.insertOrThrow("ledger_entries", null, values)
    }

    /**
     * Deletes a transaction atomically; its ledger_entries are removed before the transaction
     * row.
     */
    fun deleteTransaction(context: Context, transactionId: Long): Boolean {
        // Ids of zero or below are rejected without opening the database.
        if (transactionId <= 0L) return false
        val file = findDbFile(context) ?: return false
        var db: SQLiteDatabase? = null
        return try {
            db = SQLiteDatabase.openDatabase(
                file.absolutePath,
                null,
                SQLiteDatabase.OPEN_READWRITE,
            )
            db.beginTransaction()
            try {
                // Ledger rows are removed first, so no entry is left pointing at a deleted
                // transaction. Their count is not checked, so a transaction without entries still
                // deletes.
                db.delete(
                    "ledger_entries",
                    "transaction_id = ?",
                    arrayOf(transactionId.toString()),
                )
                val deleted = db.delete(
                    "transactions",
                    "id = ?",
                    arrayOf(transactionId.toString()),
                )
                db.setTransactionSuccessful()
                // If no transaction row matched, the commit still happens and false is returned;
                // any ledger rows with that transaction_id have been removed anyway.
                deleted > 0
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            Log.w(TAG, "deleteTransaction failed", e)
            false
        } finally {
            try {
                db?.close()
            } catch (_: Exception) {
            }
        }
    }
}
