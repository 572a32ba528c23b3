/*
 * Keeps captured bank notifications in a SQLite table and decides at insert time whether each one
 * repeats an earlier one. insertIfNew loads recent rows, compares them with the BankAutoPost and
 * BankMessageCapture helpers, writes the row (possibly already consumed with status "duplicate"),
 * then prunes the table. Callers read unconsumed rows through getPending and close them with
 * consume, markAutoPosted or collapsePendingDuplicates. The consumed flag is the shared state that
 * decides which rows are read, which are kept and which are pruned first.
 */
package com.brinero.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Cache local (SQLite) des notifications bancaires captées.
 *
 * Périmètre : nom app · titre · texte · heure (+ clé de notification OS si fournie).
 * Rétention : 100 dernières lignes, 30 jours (7 jours pour les lignes consommées),
 * élagage à l'insertion.
 */
class BankMessageStore(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Fresh installs get every current column at once, so onUpgrade only runs for databases
     * created at an older version.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                package_name TEXT NOT NULL,
                title TEXT NOT NULL DEFAULT '',
                body TEXT NOT NULL,
                posted_at INTEGER NOT NULL,
                consumed INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL,
                status TEXT NOT NULL DEFAULT 'pending',
                tx_id INTEGER,
                notification_key TEXT
            )
            """.trimIndent(),
        )
        // The index matches getPending, which filters on consumed and orders by posted_at.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending ON $TABLE(consumed, posted_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        /* v3 : clé de notification OS. */
        if (oldVersion < 3) {
            val cols = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info($TABLE)", null).use { c ->
                while (c.moveToNext()) cols += c.getString(1) ?: ""
            }
            if ("notification_key" !in cols) {
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN notification_key TEXT")
            }
        }
        /* v2 : colonnes d'audit (statut capture, lien transaction). */
        if (oldVersion < 2) {
            // A version 1 database runs both blocks. Their order does not matter because each adds
            // different columns.
            val cols = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info($TABLE)", null).use { c ->
                while (c.moveToNext()) cols += c.getString(1) ?: ""
            }
            if ("status" !in cols) {
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN status TEXT NOT NULL DEFAULT 'pending'")
            }
            if ("tx_id" !in cols) {
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN tx_id INTEGER")
            }
        }
    }

    /** Insère une notif (ignoré si [body] vide). Retourne l'id inséré ou -1. */
    fun insertIfNew(
        packageName: String,
        title: String,
        body: String,
        postedAt: Long,
        notificationKey: String? = null,
    ): Long {
        data class Recent(
            val pkg: String,
            val title: String,
            val body: String,
            val postedAt: Long,
            val key: String?,
        )

        val b = body.trim()
        if (b.isEmpty()) return -1

        val db = writableDatabase
        val recent = mutableListOf<Recent>()
        // A row counts as recent if it was stored in the last 48 hours or was posted within 24
        // hours either side of the incoming time. For example, postedAt 1_000_000_000 gives the
        // window 913_600_000 to 1_086_400_000. At most the newest MAX_ROWS rows by id are kept.
        val cutoff = System.currentTimeMillis() - 48L * 60 * 60 * 1000
        db.rawQuery(
            "SELECT package_name, title, body, posted_at, notification_key FROM $TABLE " +
                "WHERE created_at >= ? OR posted_at BETWEEN ? AND ? " +
                "ORDER BY id DESC LIMIT $MAX_ROWS",
            arrayOf(
                cutoff.toString(),
                (postedAt - 24L * 60 * 60 * 1000).toString(),
                (postedAt + 24L * 60 * 60 * 1000).toString(),
            ),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                recent += Recent(
                    pkg = cursor.getString(0) ?: "",
                    title = cursor.getString(1) ?: "",
                    body = cursor.getString(2) ?: "",
                    postedAt = cursor.getLong(3),
                    key = if (cursor.isNull(4)) null else cursor.getString(4),
                )
            }
        }
        /* Même notification système (même clé OS, même corps, même heure) déjà vue : ignorée. */
        val recentDup = !notificationKey.isNullOrBlank() && recent.any { (_, _, prevBody, prevAt, prevKey) ->
            prevKey == notificationKey && prevBody == b && prevAt == postedAt
        }
        // This check only applies when a non-blank key was given. A repeat of the same OS
        // notification is dropped without writing anything.
        if (recentDup) return -1

        /* Doublon d'une notif récente : ignoré, sauf dépense répétable venue d'une autre appli.
           Dans ce cas, la ligne est gardée comme doublon si les correspondances viennent
           majoritairement d'autres applis que celle-ci. */
        val repeatable = BankAutoPost.isRepeatableExpenseText(b)
        // When this is true, the row is still written, but it is already consumed and marked
        // "duplicate", and the caller gets -1.
        var consumed = false
        for ((pkg, t, txBody, at) in recent) {
            val sameTx = BankAutoPost.isSameBankTransaction(
                existingPackage = pkg, existingTitle = t, existingBody = txBody, existingPostedAt = at,
                newPackage = packageName, newTitle = title, newBody = b, newPostedAt = postedAt,
            )
            val crossSource = BankMessageCapture.isCrossSourceDuplicate(pkg, txBody, at, packageName, b, postedAt)
            if (!sameTx && !crossSource) continue
            if (!repeatable || pkg == packageName ||
                !BankAutoPost.repeatableEventMatch(pkg, t, txBody, at, packageName, title, b, postedAt)
            ) {
                // The incoming message is dropped without any insert when its text is not a
                // repeatable expense, when the match comes from the same package, or when the pair
                // fails repeatableEventMatch.
                return -1
            }
            // The match count covers all recent rows, not just the current loop row.
            val matches = recent.filter {
                BankAutoPost.repeatableEventMatch(it.pkg, it.title, it.body, it.postedAt, packageName, title, b, postedAt)
            }
            val samePackage = matches.count { it.pkg == packageName }
            // The row is kept as a duplicate only when other packages match more often than this
            // one. For example, 3 matches with 1 from the same package gives 2 > 1, so it is
            // consumed. With 2 matches and 1 from the same package, 1 > 1 is false, so the loop
            // goes on. If the loop ends this way, the row is stored as pending.
            if (matches.size - samePackage > samePackage) {
                consumed = true
                break
            }
        }

        val values = ContentValues().apply {
            put("package_name", packageName)
            put("title", title.trim())
            put("body", b)
            put("posted_at", postedAt)
            put("consumed", if (consumed) 1 else 0)
            if (consumed) put("status", "duplicate")
            // Null or blank keys leave the column null, so such rows never trigger the key check
            // above.
            if (notificationKey != null && notificationKey.isNotBlank()) {
                put("notification_key", notificationKey)
            }
            put("created_at", System.currentTimeMillis())
        }
        // SQLiteDatabase.insert returns -1 on failure. Pruning runs after every insert attempt.
        val id = db.insert(TABLE, null, values)
        prune(db)
        return if (consumed) -1L else id
    }

    /** Notifications non consommées (50 au plus), de la plus ancienne à la plus récente. */
    fun getPending(): List<BankMessage> {
        val out = mutableListOf<BankMessage>()
        // Oldest first by posted_at, limited to 50. Any rows past that wait for later calls. The
        // notification_key is not read, so it stays null.
        readableDatabase.rawQuery(
            "SELECT id, package_name, title, body, posted_at FROM $TABLE " +
                "WHERE consumed = 0 ORDER BY posted_at ASC LIMIT 50",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                out += BankMessage(
                    id = c.getLong(0),
                    packageName = c.getString(1) ?: "",
                    title = c.getString(2) ?: "",
                    text = c.getString(3) ?: "",
                    postedAt = c.getLong(4),
                )
            }
        }
        return out
    }

    /**
     * Returns the number of updated rows, which is 0 for an unknown id. The status column is left
     * as it is.
     */
    fun consume(id: Long): Int {
        val values = ContentValues().apply { put("consumed", 1) }
        return writableDatabase.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    /** Marque consommées (statut doublon) les notifs qui en doublonnent une autre. */
    fun collapsePendingDuplicates(): Int {
        // Only the 50 rows returned by getPending are examined.
        val all = getPending()
        if (all.size < 2) return 0
        val liveRows = mutableListOf<BankMessage>()
        var consumed = 0
        for (cand in all) {
            // Each candidate is compared only with rows kept so far. For example, with A, B and C
            // where B matches A and C matches B but not A, C stays pending because B was never
            // kept.
            val dup = liveRows.any { live ->
                BankAutoPost.isSameBankTransaction(
                    existingPackage = live.packageName,
                    existingTitle = live.title,
                    existingBody = live.text,
                    existingPostedAt = live.postedAt,
                    newPackage = cand.packageName,
                    newTitle = cand.title,
                    newBody = cand.text,
                    newPostedAt = cand.postedAt,
                )
            }
            if (dup) {
                val values = ContentValues().apply {
                    put("consumed", 1)
                    put("status", "duplicate")
                }
                // Adds the actual update count, so a row that vanished in the meantime is not
                // counted.
                consumed += writableDatabase.update(TABLE, values, "id = ?", arrayOf(cand.id.toString()))
            } else {
                liveRows += cand
            }
        }
        if (consumed > 0) Log.i(TAG, "Collapsed $consumed duplicate pending bank messages")
        return consumed
    }

    /** Dépense auto-créée : référence la transaction générée. */
    fun markAutoPosted(id: Long, txId: Long): Int {
        val values = ContentValues().apply {
            put("consumed", 1)
            put("status", "auto")
            put("tx_id", txId)
        }
        return writableDatabase.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    /** Vide le cache. */
    fun clearAll() {
        // Failures are logged and swallowed, so the caller cannot tell whether the table was
        // emptied.
        try {
            writableDatabase.delete(TABLE, null, null)
        } catch (e: Exception) {
            Log.w(TAG, "clearAll failed", e)
        }
    }

    /** Nombre de notifications non consommées. */
    fun pendingCount(): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE WHERE consumed = 0",
            null,
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    private fun prune(db: SQLiteDatabase) {
        try {
            val now = System.currentTimeMillis()
            // First rule: every row stored more than RETENTION_MS ago is removed, whatever its
            // state.
            db.delete(TABLE, "created_at < ?", arrayOf((now - RETENTION_MS).toString()))
            // Second rule: consumed rows expire sooner, after CONSUMED_RETENTION_MS.
            db.delete(
                TABLE,
                "consumed = 1 AND created_at < ?",
                arrayOf((now - CONSUMED_RETENTION_MS).toString()),
            )
            // The cap removes consumed rows first and then the oldest, so pending rows survive
            // where possible. With 105 rows it deletes 5. MAX(0, …) makes the limit 0 when the
            // table is under the cap.
            db.execSQL(
                "DELETE FROM $TABLE WHERE id IN (" +
                    "SELECT id FROM $TABLE ORDER BY consumed DESC, created_at ASC " +
                    "LIMIT MAX(0, (SELECT COUNT(*) FROM $TABLE) - $MAX_ROWS)" +
                    ")",
            )
        } catch (e: Exception) {
            // A failed prune is logged and does not undo the insert that came before it.
            Log.w(TAG, "prune failed", e)
        }
    }

    /**
     * Row shape returned by getPending. notificationKey defaults to null and is never filled
     * there.
     */
    data class BankMessage(
        val id: Long,
        val packageName: String,
        val title: String,
        val text: String,
        val postedAt: Long,
        val notificationKey: String? = null,
    )

    companion object {
        private const val TAG = "BankMessageStore"
        private const val DATABASE_NAME = "brinero_bank_messages.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the old version.
         */
        private const val DATABASE_VERSION = 3
        private const val TABLE = "bank_messages"
        /**
         * This cap is shared by the recent-row query and the prune limit.
         */
        private const val MAX_ROWS = 100
        /**
         * 30 days is 2_592_000_000 ms and 7 days is 604_800_000 ms, both measured against
         * created_at.
         */
        private const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
        private const val CONSUMED_RETENTION_MS = 7L * 24 * 60 * 60 * 1000
    }
}
