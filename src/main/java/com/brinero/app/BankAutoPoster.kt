/*
 * Turns one captured bank message, or the whole pending backlog, into ledger rows in the app's
 * SQLite file. `process` asks `BankAutoPost` for a decision and then calls
 * `insertAutoTransaction`. That method runs three duplicate gates, then writes the transaction,
 * its signed ledger entries, an optional fee, a balance reconciliation and the dedupe keys, all in
 * one database transaction. Every public entry point is `@Synchronized` on this object, so backlog
 * replay and single-message posting never interleave. Each database helper opens its own
 * read-write connection and closes it in a `finally`.
 */
package com.brinero.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * Native SMS auto-post. Turns a captured bank message into a transaction
 * natively: inserts the transaction with `source='detected'`, its signed
 * ledger entries, an optional fee row and a balance adjustment, records the
 * dedupe keys and refreshes the widget. If the decision is pending or anything
 * fails, the message stays in the local pending store for the interactive
 * review flow.
 *
 * Rules live in [BankAutoPost].
 */
object BankAutoPoster {
    private const val TAG = "BankAutoPoster"

    /**
     * Outcome of `process`: only `AutoPosted` means new rows were written. `Duplicate` still marks
     * the message as posted, against the existing id. `Pending` and `Failed` leave the store
     * untouched.
     */
    sealed class Result {
        /** Transaction inserted; [txId] is the new record id. */
        data class AutoPosted(val txId: Long, val adjustmentMinor: Long) : Result()

        /** Decision layer kept it pending for review. */
        data class Pending(val reason: String) : Result()

        /** Already posted before; [txId] is the existing record id. */
        data class Duplicate(val txId: Long) : Result()

        /** Processing error — stays pending. */
        object Failed : Result()
    }

    /**
     * Replay the pending backlog: collapses duplicates, then processes every
     * pending message through the same decision/insert path. Silent per item.
     * Returns the number of auto-posted messages.
     */
    @Synchronized
    fun processPending(context: Context, store: BankMessageStore): Int {
        // A failed collapse is only logged, so the replay still runs on the uncollapsed list.
        try {
            store.collapsePendingDuplicates()
        } catch (e: Exception) {
            Log.w(TAG, "captured-duplicate collapse failed", e)
        }
        // Also dismisses duplicate review rows in the database before any message is replayed, so
        // stale duplicates are not counted against the backlog.
        collapsePendingReviewDuplicates(context)
        var posted = 0
        // Passing `notify = false` suppresses only the per-transaction notification; widget
        // refresh, resync and the data-changed event still run for each posted item.
        for (row in store.getPending()) {
            if (process(context, store, row, notify = false) is Result.AutoPosted) posted += 1
        }
        // One extra summary event goes out for the batch, even though each posted item already
        // emitted its own.
        if (posted > 0) BrineroNativePlugin.emitDataChanged("bank-auto-post")
        return posted
    }

    /**
     * Dismisses pending review rows that `BankAutoPost.pendingDuplicateIds` flags as duplicates of
     * other pending rows, and returns how many rows changed. Any failure, including a missing
     * database file, yields 0 instead of an exception.
     */
    @Synchronized
    fun collapsePendingReviewDuplicates(context: Context): Int {
        // Without a database file there is nothing to collapse, so it returns 0 before opening a
        // connection.
        val file = BrineroDb.findDbFile(context) ?: return 0
        val db = try {
            SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            Log.w(TAG, "pending review collapse failed", e); return 0
        }
        return try {
            try { db.execSQL("PRAGMA busy_timeout = 3000") } catch (_: Exception) {}
            // Rows are read in ascending id order, so the duplicate finder sees them oldest first.
            val rows = mutableListOf<BankAutoPost.PendingReviewRow>()
            db.rawQuery(
                "SELECT id, detected_type, amount_minor, party_name, detected_date, created_at, raw_text " +
                    "FROM pending_transactions WHERE review_status = 'pending' ORDER BY id ASC",
                null,
            ).use { cur ->
                while (cur.moveToNext()) {
                    // Nullable columns are mapped to Kotlin nulls explicitly, while a null
                    // `raw_text` becomes an empty string so the finder always gets text.
                    rows += BankAutoPost.PendingReviewRow(
                        id = cur.getLong(0),
                        type = if (cur.isNull(1)) null else cur.getString(1),
                        amountMinor = if (cur.isNull(2)) null else cur.getLong(2),
                        partyName = if (cur.isNull(3)) null else cur.getString(3),
                        detectedDate = if (cur.isNull(4)) null else cur.getString(4),
                        createdAt = cur.getLong(5),
                        rawText = cur.getString(6) ?: "",
                    )
                }
            }
            val duplicateIds = BankAutoPost.pendingDuplicateIds(rows)
            // This early return still passes through the outer `finally`, so the connection is
            // closed.
            if (duplicateIds.isEmpty()) return 0
            var changed = 0
            // All dismissals commit together or not at all.
            db.beginTransaction()
            try {
                for (id in duplicateIds) {
                    val values = ContentValues().apply { put("review_status", "dismissed") }
                    // The `review_status = 'pending'` guard means a row already resolved elsewhere
                    // is neither overwritten nor counted, so `changed` can be smaller than
                    // `duplicateIds.size`.
                    changed += db.update(
                        "pending_transactions",
                        values,
                        "id = ? AND review_status = 'pending'",
                        arrayOf(id.toString()),
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The event is emitted only when something actually changed, which avoids needless UI
            // refreshes.
            if (changed > 0) {
                Log.i(TAG, "Dismissed $changed duplicate pending review rows")
                BrineroNativePlugin.emitDataChanged("bank-pending")
            }
            changed
        } catch (e: Exception) {
            Log.w(TAG, "pending review collapse failed", e); 0
        } finally {
            try { db.close() } catch (_: Exception) {}
        }
    }

    /**
     * Runs one message through decision and insert. Any exception, including a `!!` on a missing
     * account inside the insert, is turned into `Failed` so the caller's loop keeps going.
     */
    @Synchronized
    fun process(
        context: Context,
        store: BankMessageStore,
        row: BankMessageStore.BankMessage,
        notify: Boolean = true,
    ): Result {
        return try {
            // Account rows are copied into `BankAutoPost`'s own type so the decision layer does
            // not depend on the database reader's type.
            val accountsList = BrineroDb.readAccounts(context).map {
                BankAutoPost.AccountInfo(
                    id = it.id,
                    name = it.name,
                    type = it.type,
                    identifier = it.identifier,
                    balanceMinor = it.balanceMinor,
                    archived = it.archived,
                )
            }
            val decision = BankAutoPost.decide(
                row.packageName, row.title, row.text, row.postedAt, accountsList,
                WorkAccountStore.get(context),
            )
            // A `Pending` decision writes nothing and does not touch the store, so the message is
            // offered again on the next replay.
            when (decision) {
                is BankAutoPost.Decision.Pending -> Result.Pending(decision.reason)
                is BankAutoPost.Decision.Auto -> {
                    // The message is parsed again here because the duplicate gates compare against
                    // the parsed reference, balance and amount, not only the decision.
                    val parsed = BankAutoPost.parse(row.packageName, row.title, row.text, row.postedAt)
                    // A null means the whole database transaction was rolled back, so no partial
                    // rows remain.
                    val inserted = insertAutoTransaction(context, decision, parsed, row)
                        ?: return Result.Failed
                    // The message is marked with the transaction id both for a fresh insert and
                    // for a duplicate hit, which removes it from the backlog either way.
                    store.markAutoPosted(row.id, inserted.first)
                    if (inserted.second) {
                        refreshWidgetSnapshot(context)
                        if (notify) {
                            // The account passed is the source or, when there is none, the
                            // destination, matching the ledger side that moved.
                            NotificationScheduler.afterTransaction(
                                context,
                                null,
                                decision.sourceAccountId ?: decision.destinationAccountId,
                            )
                        }
                        NotificationScheduler.resyncAll(context)
                        BrineroNativePlugin.emitDataChanged("bank-auto-post")
                        // Carries the decision's adjustment amount, which can differ from what
                        // reconciliation actually posted, because that is computed later against
                        // the live balance.
                        Result.AutoPosted(inserted.first, decision.adjustmentMinor)
                    } else {
                        // Re-processing the backlog is idempotent; no new row.
                        Result.Duplicate(inserted.first)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "auto-post failed; message stays pending", e)
            Result.Failed
        }
    }

    /**
     * Insert the transaction + ledger entries + fee + reconcile adjustment.
     * Returns (txId, wasInserted) or null on failure. The fee and adjustment are
     * inserted together with the transaction; any duplicate-gate returns (txId,
     * false) so a re-process never creates doubles.
     */
    @Suppress("LongMethod")
    private fun insertAutoTransaction(
        context: Context,
        decision: BankAutoPost.Decision.Auto,
        parsed: BankAutoPost.Parsed,
        row: BankMessageStore.BankMessage,
    ): Pair<Long, Boolean>? {
        // A null result here surfaces as `Result.Failed` in `process`.
        val file = BrineroDb.findDbFile(context) ?: return null
        // Read before the write transaction begins, which would lock this second connection out.
        val arabic = BrineroDb.language(context) == "ar"
        val db = try {
            SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            Log.w(TAG, "insertAutoTransaction failed", e); return null
        }
        return try {
            // The same 3000 ms lock wait as in the collapse path applies here.
            try { db.execSQL("PRAGMA busy_timeout = 3000") } catch (_: Exception) {}
            // Everything from table creation to key pruning shares one transaction. Each gate
            // marks it successful before returning, so `endTransaction` in the `finally` commits
            // whatever that gate wrote.
            db.beginTransaction()
            try {
                // The dedupe table is created lazily, so it exists on first use and again after
                // `clearDedupe` drops it.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS auto_post_dedupe (dedupe_key TEXT PRIMARY KEY, transaction_id INTEGER NOT NULL, created_at INTEGER NOT NULL)"
                )

                // ── Gate 1: dedupe keys already recorded for this message.
                val lookupKeys = BankAutoPost.dedupeLookupKeys(
                    row.packageName, row.title, row.text, row.postedAt, decision
                )
                // Gate 1 is a hit on a recorded key. Nothing is written, but the transaction is
                // still marked successful so the table creation commits.
                findDuplicate(db, lookupKeys, parsed)?.let {
                    db.setTransactionSuccessful()
                    // This `return` leaves the lambda and the method; the inner `finally` ends the
                    // transaction and the outer one closes the connection.
                    return Pair(it, false)
                }
                // ── Gate 2: a matching existing transaction; link this message's keys to it.
                BankAutoPost.findExistingDuplicate(
                    decision, parsed, recentTransactions(db, decision), row.postedAt, row.text,
                )?.let { existingId ->
                    for (key in BankAutoPost.dedupeKeys(
                        row.packageName, row.title, row.text, row.postedAt, decision
                    )) {
                        // Gate 2 links this message's keys to the matching transaction, so a later
                        // replay of the same message stops at gate 1.
                        val values = ContentValues().apply {
                            put("dedupe_key", key)
                            put("transaction_id", existingId)
                            put("created_at", System.currentTimeMillis())
                        }
                        // `CONFLICT_IGNORE` keeps an existing key pointed at its original
                        // transaction instead of moving it.
                        db.insertWithOnConflict(
                            "auto_post_dedupe", null, values, SQLiteDatabase.CONFLICT_IGNORE
                        )
                    }
                    db.setTransactionSuccessful()
                    return Pair(existingId, false)
                }
                // ── Gate 3: the same posting with another amount; correct it to the message's amount.
                BankAutoPost.findAmountConflict(
                    decision, parsed, recentTransactions(db, decision), row.postedAt, row.text,
                )?.let { conflict ->
                    val updatedAt = System.currentTimeMillis()
                    // Gate 3 trusts the message amount. Example: an existing 50000 transaction
                    // with a message saying 50500 becomes 50500.
                    db.execSQL(
                        "UPDATE transactions SET amount_minor = ?, updated_at = ? WHERE id = ?",
                        arrayOf(
                            conflict.smsAmountMinor.toString(),
                            updatedAt.toString(),
                            conflict.existingId.toString(),
                        ),
                    )
                    // Each ledger entry keeps its sign but takes the new magnitude. In the
                    // example, -50000 becomes -50500 and +50000 becomes +50500. Only rows for that
                    // transaction id are changed.
                    db.execSQL(
                        "UPDATE ledger_entries SET amount_minor = CASE " +
                            "WHEN amount_minor > 0 THEN ? WHEN amount_minor < 0 THEN -? ELSE 0 END " +
                            "WHERE transaction_id = ?",
                        arrayOf(
                            conflict.smsAmountMinor.toString(),
                            conflict.smsAmountMinor.toString(),
                            conflict.existingId.toString(),
                        ),
                    )
                    // The keys are recorded against the corrected transaction so gate 1 catches
                    // this message next time.
                    for (key in BankAutoPost.dedupeKeys(
                        row.packageName, row.title, row.text, row.postedAt, decision
                    )) {
                        val values = ContentValues().apply {
                            put("dedupe_key", key)
                            put("transaction_id", conflict.existingId)
                            put("created_at", System.currentTimeMillis())
                        }
                        db.insertWithOnConflict(
                            "auto_post_dedupe", null, values, SQLiteDatabase.CONFLICT_IGNORE
                        )
                    }
                    db.setTransactionSuccessful()
                    // It reports `false` because no new transaction was created, only an existing
                    // one updated.
                    return Pair(conflict.existingId, false)
                }

                // A single timestamp is shared by every row written in this pass, and it is also
                // the base for key pruning.
                val now = System.currentTimeMillis()

                // Resolve category id (matched by name + type) — best effort.
                val categoryId = decision.categoryName?.let { resolveCategoryId(db, decision.type, it) }

                // ── The real transaction.
                val txId = insertTx(
                    db,
                    type = decision.type,
                    amountMinor = decision.amountMinor,
                    srcAccountId = decision.sourceAccountId,
                    dstAccountId = decision.destinationAccountId,
                    desc = decision.description,
                    dateMillis = decision.dateMillis,
                    now = now,
                    categoryId = categoryId,
                )
                // Signed ledger entries per transaction type.
                when (decision.type) {
                    "expense" -> {
                        // `!!` throws if the decision lacks the required account. The catch below
                        // then rolls everything back and returns null.
                        val acc = decision.sourceAccountId!!
                        insertLedger(db, txId, acc, -decision.amountMinor, now)
                    }
                    "workTransfer" -> {
                        // Outward: debits the source account.
                        insertLedger(db, txId, decision.sourceAccountId!!, -decision.amountMinor, now)
                    }
                    "workTransferIn" -> {
                        // Inward: credits the destination account.
                        insertLedger(db, txId, decision.destinationAccountId!!, decision.amountMinor, now)
                    }
                    "income" -> {
                        // Income credits the destination account, so the entry is positive.
                        val acc = decision.destinationAccountId!!
                        insertLedger(db, txId, acc, decision.amountMinor, now)
                    }
                    "transfer" -> {
                        // A transfer writes two entries that sum to zero across both accounts.
                        insertLedger(db, txId, decision.sourceAccountId!!, -decision.amountMinor, now)
                        insertLedger(db, txId, decision.destinationAccountId!!, decision.amountMinor, now)
                    }
                }

                // ── Fee row: an expense on the source (or destination) account,
                // except for transfers.
                val feeAccountId = decision.sourceAccountId ?: decision.destinationAccountId
                // Fees are written before reconciliation, so the computed balance below already
                // includes them.
                val feeMinor = decision.feeMinor
                // The fee is skipped for zero or negative fees, for transfers, and when neither
                // account is known.
                if (feeMinor > 0L && feeAccountId != null && decision.type != "transfer") {
                    val feeDesc = if (arabic) "رسوم (رسالة بنك)" else "Fee (bank message)"
                    val feeTx = insertTx(
                        db, "expense", feeMinor, feeAccountId, null,
                        feeDesc, decision.dateMillis, now, categoryId = null,
                    )
                    // The fee ledger entry is negative because the fee is booked as an expense on
                    // that account.
                    insertLedger(db, feeTx, feeAccountId, -feeMinor, now)
                }

                // ── Reconcile post-row: when the message's "new balance" disagrees
                // with our computed balance (includes any fee above), a tiny gap is
                // rolled into the opening balance silently (no transaction, no
                // ledger entry); any other non-zero gap is posted as a balance
                // adjustment transfer.
                val adjAccountId = decision.sourceAccountId ?: decision.destinationAccountId
                // Reconciliation runs only when the message carried a post-transaction balance.
                val balanceAfterMinor = decision.balanceAfterMinor
                if (decision.type != "transfer" && adjAccountId != null && balanceAfterMinor != null) {
                    // The balance is read inside the open transaction, so it includes the rows
                    // just inserted.
                    val computedBalance = accountBalance(db, adjAccountId)
                    // Example: the message says 1000000 and the computed balance is 995000, so
                    // diff is +5000. Whether a value is tiny is decided by
                    // `BankAutoPost.isTinyAdjustment`.
                    val diff = balanceAfterMinor - computedBalance
                    if (BankAutoPost.isTinyAdjustment(diff)) {
                        // A tiny gap changes only the opening balance, so the account matches the
                        // message without any visible row.
                        db.execSQL(
                            "UPDATE accounts SET opening_balance_minor = opening_balance_minor + ? WHERE id = ?",
                            arrayOf(diff.toString(), adjAccountId.toString()),
                        )
                    } else if (diff != 0L) {
                        val adjDesc = if (arabic)
                            "تسوية رصيد (رسالة بنك)" else "Balance adjustment (bank message)"
                        // The transaction stores a positive magnitude; direction comes from which
                        // account column is filled.
                        val magnitude = kotlin.math.abs(diff)
                        // A negative diff makes the account the source and a positive one makes it
                        // the destination. With diff +5000, the destination is set and the ledger
                        // entry is +5000.
                        val adjSrc = if (diff < 0) adjAccountId else null
                        val adjDst = if (diff > 0) adjAccountId else null
                        val adjTx = insertTx(
                            db, "transfer", magnitude, adjSrc, adjDst,
                            adjDesc, decision.dateMillis, now, categoryId = null,
                        )
                        // The ledger entry carries the signed diff itself, so the account's
                        // balance becomes exactly `balanceAfterMinor`.
                        insertLedger(db, adjTx, adjAccountId, diff, now)
                    }
                }

                // ── Record the dedupe keys for the new transaction; keys that
                // already exist are left as they are.
                for (key in BankAutoPost.dedupeKeys(row.packageName, row.title, row.text, row.postedAt, decision)) {
                    // The keys are written only after a successful insert, so gate 1 on a later
                    // replay finds this transaction.
                    val values = ContentValues().apply {
                        put("dedupe_key", key)
                        put("transaction_id", txId)
                        put("created_at", now)
                    }
                    // With `CONFLICT_IGNORE`, a key already owned by another transaction keeps
                    // that owner.
                    db.insertWithOnConflict(
                        "auto_post_dedupe", null, values, SQLiteDatabase.CONFLICT_IGNORE,
                    )
                }
                // Prune stale dedupe rows (keeps the table bounded).
                db.delete("auto_post_dedupe", "created_at < ?", arrayOf((now - 1000L * 60 * 60 * 24 * 90).toString()))

                db.setTransactionSuccessful()
                // `true` tells `process` to refresh the widget, notifications and listeners.
                Pair(txId, true)
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            // Any exception lands here after `endTransaction` has rolled back, because
            // `setTransactionSuccessful` was never reached.
            Log.w(TAG, "insertAutoTransaction failed", e); null
        } finally {
            try { db.close() } catch (_: Exception) {}
        }
    }

    /**
     * Resolves gate 1: returns the id of a transaction that already owns any lookup key, unless
     * that transaction's own reference or balance key contradicts the parsed message.
     */
    private fun findDuplicate(
        db: SQLiteDatabase,
        lookupKeys: List<String>,
        parsed: BankAutoPost.Parsed,
    ): Long? {
        // With no keys there is nothing to match, and the `IN` query is never built.
        if (lookupKeys.isEmpty()) return null
        // Candidate transactions by full signature, then reference guard.
        val placeholders = lookupKeys.joinToString(",") { "?" }
        // One placeholder is bound per key. Example: three keys produce `IN (?,?,?)`.
        val candidate = db.rawQuery(
            "SELECT dedupe_key, transaction_id FROM auto_post_dedupe WHERE dedupe_key IN ($placeholders)",
            lookupKeys.toTypedArray(),
        ).use { cur ->
            val map = mutableMapOf<Long, MutableList<String>>()
            while (cur.moveToNext()) {
                // Column 1 is the transaction id, and matched keys are grouped under it.
                val transactionId = cur.getLong(1)
                map.getOrPut(transactionId) { mutableListOf() }.add(cur.getString(0) ?: "")
            }
            map
        }
        // Candidates are tried in the order the query first returned them, because `mutableMapOf`
        // keeps insertion order.
        for (txId in candidate.keys) {
            // Reference in one of this tx's keys → must equal parsed reference.
            val keysForTx = mutableListOf<String>()
            db.rawQuery("SELECT dedupe_key FROM auto_post_dedupe WHERE transaction_id = ?", arrayOf(txId.toString())).use { cur ->
                while (cur.moveToNext()) keysForTx.add(cur.getString(0) ?: "")
            }
            // All keys of the candidate are loaded, not only the matched ones, so its reference
            // and balance keys can be checked.
            val refKey = keysForTx.firstOrNull { it.startsWith("ref:") }
            // The value is the second colon-separated field of the `ref:` key.
            val refKeyedValue = refKey?.split(":")?.getOrNull(1)
            // A candidate is skipped only when both sides have a reference and they differ. A
            // missing reference on either side does not block the match.
            if (parsed.reference != null && refKeyedValue != null && parsed.reference != refKeyedValue) continue
            // Balance cross-check: parsed balanceAfterMinor vs tx's sig key.
            val balKey = keysForTx.firstOrNull { it.startsWith("bal:") }
            // The balance is taken from the fifth colon-separated field of the `bal:` key. It is
            // null if that field is absent or not a number.
            val balVal = balKey?.split(":")?.getOrNull(4)?.toLongOrNull()
            // The same rule applies to balance: only a known mismatch rejects the candidate.
            if (parsed.balanceAfterMinor != null && balVal != null && parsed.balanceAfterMinor != balVal) continue
            return txId
        }
        return null
    }

    /**
     * Loads gate 2 and gate 3 candidates: transactions within ±8 days and ±99 minor units of the
     * decision, newest first, at most 50.
     */
    private fun recentTransactions(
        db: SQLiteDatabase,
        decision: BankAutoPost.Decision.Auto,
    ): List<BankAutoPost.ExistingTx> {
        // Eight days is 691200000 ms, on each side of the decision date.
        val left = decision.dateMillis - 8L * 24 * 60 * 60 * 1000
        val right = decision.dateMillis + 8L * 24 * 60 * 60 * 1000
        // The `EXISTS` column flags transactions tied to a scheduled transfer with status `done`,
        // and is read back as a boolean.
        return db.rawQuery(
            """
                SELECT t.id, t.type, t.amount_minor, t.source_account_id,
                       t.destination_account_id, t.transaction_date, t.created_at,
                       t.description, t.party_name, t.source,
                       EXISTS(
                            SELECT 1 FROM scheduled_transfers st
                            WHERE st.transaction_id = t.id AND st.status = 'done'
                       )
                FROM transactions t
                WHERE t.amount_minor BETWEEN ? AND ?
                  AND t.transaction_date BETWEEN ? AND ?
                ORDER BY t.transaction_date DESC LIMIT 50
            """.trimIndent(),
            arrayOf(
                (decision.amountMinor - 99).toString(),
                (decision.amountMinor + 99).toString(),
                left.toString(),
                right.toString(),
            ),
        ).use { cur ->
            val out = mutableListOf<BankAutoPost.ExistingTx>()
            // Null type and source fall back to "" and "manual", while account ids stay nullable.
            while (cur.moveToNext()) {
                out += BankAutoPost.ExistingTx(
                    id = cur.getLong(0),
                    type = cur.getString(1) ?: "",
                    amountMinor = cur.getLong(2),
                    sourceAccountId = if (cur.isNull(3)) null else cur.getInt(3),
                    destinationAccountId = if (cur.isNull(4)) null else cur.getInt(4),
                    dateMillis = cur.getLong(5),
                    createdMillis = cur.getLong(6),
                    description = cur.getString(7),
                    partyName = cur.getString(8),
                    source = cur.getString(9) ?: "manual",
                    isScheduledDone = cur.getInt(10) == 1,
                )
            }
            out
        }
    }

    /** Drops the dedupe table. */
    fun clearDedupe(context: Context) {
        // Dropping the table clears every recorded key. The next insert recreates it empty, so
        // only gates 2 and 3 can catch repeats until keys build up again.
        val file = BrineroDb.findDbFile(context) ?: return
        var db: SQLiteDatabase? = null
        try {
            db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
            db.execSQL("DROP TABLE IF EXISTS auto_post_dedupe")
        } catch (e: Exception) {
            Log.w(TAG, "clearDedupe failed", e)
        } finally {
            try { db?.close() } catch (_: Exception) {}
        }
    }

    /**
     * The balance is the opening balance plus the sum of all ledger entries; `COALESCE` gives 0
     * when there are none. Example: 100000 opening with entries -5000 and +2000 gives 97000. An
     * unknown account yields 0.
     */
    private fun accountBalance(db: SQLiteDatabase, accountId: Int): Long {
        return db.rawQuery(
            "SELECT a.opening_balance_minor + COALESCE((SELECT SUM(le.amount_minor) FROM ledger_entries le WHERE le.account_id = a.id), 0) FROM accounts a WHERE a.id = ?",
            arrayOf(accountId.toString()),
        ).use { cur ->
            if (cur.moveToFirst()) cur.getLong(0) else 0L
        }
    }

    /**
     * Returns the first category of the matching type, or null. That lets the transaction be
     * inserted uncategorised.
     */
    private fun resolveCategoryId(db: SQLiteDatabase, type: String, nameEn: String): Long? {
        // Matches the English name case-insensitively, or, for Transportation, the fixed Arabic name.
        return db.rawQuery(
            "SELECT id FROM categories WHERE type = ? AND (lower(name_en) = lower(?) OR name_ar = ?) LIMIT 1",
            arrayOf(type, nameEn, if (nameEn.equals("Transportation", ignoreCase = true)) "مواصلات" else nameEn),
        ).use { cur ->
            if (cur.moveToFirst()) cur.getLong(0) else null
        }
    }

    /**
     * Writes one `transactions` row with `source` set to `detected` and returns its id.
     * `insertOrThrow` turns a failed insert into an exception, which rolls back the caller's
     * transaction.
     */
    @Suppress("LongParameterList")
    private fun insertTx(
        db: SQLiteDatabase,
        type: String,
        amountMinor: Long,
        srcAccountId: Int?,
        dstAccountId: Int?,
        desc: String?,
        dateMillis: Long,
        now: Long,
        categoryId: Long? = null,
    ): Long {
        val values = ContentValues().apply {
            put("type", type)
            put("amount_minor", amountMinor)
            put("currency", "EGP")
            // Unused columns are written as explicit nulls rather than left out.
            if (srcAccountId != null) put("source_account_id", srcAccountId) else putNull("source_account_id")
            if (dstAccountId != null) put("destination_account_id", dstAccountId) else putNull("destination_account_id")
            if (categoryId != null) put("category_id", categoryId) else putNull("category_id")
            putNull("contact_id")
            putNull("party_name")
            // Descriptions are trimmed, and blank ones are stored as null.
            if (!desc.isNullOrBlank()) put("description", desc.trim()) else putNull("description")
            put("transaction_date", dateMillis)
            put("source", "detected")
            put("created_at", now)
            put("updated_at", now)
        }
        return db.insertOrThrow("transactions", null, values)
    }

    /**
     * Writes one signed ledger entry. By the callers' convention, negative values debit the
     * account and positive values credit it.
     */
    private fun insertLedger(
        db: SQLiteDatabase,
        txId: Long,
        accountId: Int,
        signedMinor: Long,
        now: Long,
    ) {
        val values = ContentValues().apply {
            put("transaction_id", txId)
            put("account_id", accountId)
            put("amount_minor", signedMinor)
            put("created_at", now)
        }
        db.insertOrThrow("ledger_entries", null, values)
    }

    /** Writes the current summary snapshot to the widget and refreshes it. */
    fun refreshWidgetSnapshot(context: Context) {
        // When no summary can be read, the snapshot write is skipped but the widget is still
        // refreshed.
        BrineroDb.readSummary(context)?.let { summary ->
            val snapshot = BrineroWidgetProvider.snapshotFromSummary(
                summary,
                BrineroDb.languageOrNull(context),
            )
            BrineroWidgetProvider.writeSnapshot(context, snapshot, null)
        }
        BrineroWidgetProvider.refresh(context)
    }
}
