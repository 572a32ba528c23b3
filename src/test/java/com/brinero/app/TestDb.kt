/*
 * Builds and fills the app's SQLite file for tests. create replaces any existing file with one
 * built from the shipped schema script, and open reopens that same file. The insert helpers add
 * accounts, scheduled transfers and settings rows with a fixed currency and creation time. Callers
 * close the handles they receive, usually with use.
 */
package com.brinero.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/** Creates brineroSQLite.db from the shipped schema, as the web side would, and fills it. */
object TestDb {
    fun create(context: Context): SQLiteDatabase {
        val file = context.getDatabasePath("brineroSQLite.db")
        file.parentFile?.mkdirs()
        // Deleting first means every create starts from an empty schema, whatever an earlier test
        // left behind.
        file.delete()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        // The path is resolved against the working directory. Line comments are stripped before
        // splitting on semicolons so that text inside a comment cannot cut a statement.
        File("src/main/sql/brineroSQLite.sql").readText()
            .replace(Regex("--[^\n]*"), "")
            .split(";").map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { db.execSQL(it) }
        return db
    }

    /**
     * Opens read-write without the create flag, so create must have run first.
     */
    fun open(context: Context): SQLiteDatabase =
        SQLiteDatabase.openDatabase(context.getDatabasePath("brineroSQLite.db").path, null, SQLiteDatabase.OPEN_READWRITE)

    /**
     * Returns the new row id as an Int; the currency is always EGP and created_at is always 1.
     */
    fun account(db: SQLiteDatabase, name: String, type: String?, openingMinor: Long = 0, archived: Boolean = false, identifier: String? = null, color: String? = null): Int =
        db.insertOrThrow("accounts", null, ContentValues().apply {
            put("name", name); put("type", type); put("currency", "EGP")
            put("opening_balance_minor", openingMinor); put("archived", if (archived) 1 else 0)
            put("identifier", identifier); put("color", color); put("created_at", 1L)
        }).toInt()

    /**
     * Every transfer's recipient is Landlord, the status defaults to pending and the source
     * defaults to account id 1.
     */
    fun scheduled(db: SQLiteDatabase, description: String, amountMinor: Long, dueMillis: Long, status: String = "pending", sourceAccountId: Int = 1): Int =
        db.insertOrThrow("scheduled_transfers", null, ContentValues().apply {
            put("description", description); put("recipient", "Landlord"); put("amount_minor", amountMinor)
            put("due_date", dueMillis); put("source_account_id", sourceAccountId); put("created_at", 1L); put("status", status)
        }).toInt()

    fun setting(db: SQLiteDatabase, key: String, value: String) {
        // CONFLICT_REPLACE makes a second write of the same key overwrite the first.
        db.insertWithOnConflict("settings", null, ContentValues().apply { put("key", key); put("value", value) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns the first column of the first row, so the query must return at least one row.
     */
    fun long(db: SQLiteDatabase, sql: String): Long = db.rawQuery(sql, null).use { it.moveToFirst(); it.getLong(0) }
}
