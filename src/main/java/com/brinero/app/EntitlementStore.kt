/*
 * Keeps entitlement state in a private SharedPreferences file: a one-time grandfathering result,
 * worked out on the first ensureMigration call from existing app data and package install info and
 * then read back on every later call, and a cache of the last Play purchase result written by
 * cachePlayPurchase. state() runs the migration first, then builds a snapshot from both sets of
 * keys, with optional cached values that were never written coming back as null. isPremium and
 * isWork return true whatever is stored. Both writers use commit, so the values are on disk when
 * they return.
 */
package com.brinero.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Entitlement state: the one-time grandfathering migration and the locally
 * cached Play purchase result.
 *
 * Pure decisions delegate to GrandfatherDecision.
 */
object EntitlementStore {

    const val PRODUCT_ID = "brinero_premium"
    const val BASE_PLAN_MONTHLY = "monthly"
    const val BASE_PLAN_YEARLY = "yearly"

    const val FREE_ACCOUNT_LIMIT = 2

    /**
     * When true, state reports source "open" ahead of grandfathering or Play.
     */
    const val OPEN_ACCESS = true

    private const val PREFS = "brinero_entitlement"
    /**
     * Once this flag is set, ensureMigration returns the stored result without probing again.
     */
    private const val KEY_CHECKED = "migration_checked_v16"
    private const val KEY_GRANDFATHERED = "grandfathered_premium"
    private const val KEY_REASON = "migration_reason"
    // Cached Play purchase result.
    private const val KEY_PLAY_PREMIUM = "play_premium_cached"
    private const val KEY_PLAY_STATE = "play_purchase_state_cached"
    private const val KEY_PLAY_BASE_PLAN = "play_base_plan_cached"
    private const val KEY_PLAY_AUTO_RENEW = "play_auto_renewing_cached"
    private const val KEY_PLAY_ACKED = "play_acknowledged_cached"
    /**
     * Wall-clock milliseconds from System.currentTimeMillis at the last cachePlayPurchase call.
     */
    private const val KEY_PLAY_QUERY_MS = "play_last_query_ms"
    private const val TAG = "BrineroEntitlement"

    // --- observability -------------------------------------------------

    data class State(
        val premium: Boolean,
        val grandfathered: Boolean,
        val playPremium: Boolean,
        val source: String,
        val activeBasePlanId: String?,
        val purchaseState: String,
        val autoRenewing: Boolean?,
        val acknowledged: Boolean?,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- grandfathering ------------------------------------------------

    /** One-time migration check, idempotent. */
    @Synchronized
    fun ensureMigration(context: Context): Boolean {
        val p = prefs(context)
        if (p.getBoolean(KEY_CHECKED, false)) {
            return p.getBoolean(KEY_GRANDFATHERED, false)
        }
        val hasExistingData = hasExistingBrineroData(context)
        /**
         * These defaults reach decide unchanged if package info can't be read: zero times and a
         * null installer.
         */
        var firstInstall = 0L
        var lastUpdate = 0L
        var installer: String? = null
        try {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            firstInstall = info.firstInstallTime
            lastUpdate = info.lastUpdateTime
            // getInstallSourceInfo exists from API 30 (R); older releases fall back to the
            // deprecated getInstallerPackageName.
            installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(context.packageName)
            }
        } catch (e: Exception) {
            // Values already read before the exception are kept, so if only the installer lookup
            // throws, both install times still reach decide.
            Log.w(TAG, "package info unavailable", e)
        }
        /**
         * The migration runs once, so nothing is checked or stored yet, and the decision rests only
         * on existing data and install metadata.
         */
        val grandfathered = GrandfatherDecision.decide(
            alreadyChecked = false,
            storedGrandfathered = false,
            hasExistingData = hasExistingData,
            firstInstallTime = firstInstall,
            lastUpdateTime = lastUpdate,
            installerPackage = installer,
        )
        /**
         * Existing data wins as the reason even when grandfathered is also true; grandfathered
         * without data gets the sideload label, and anything else is fresh_install.
         */
        val reason = when {
            hasExistingData -> "existing_data"
            grandfathered -> "sideload_update_over_older_build"
            else -> "fresh_install"
        }
        // commit, not apply: the result is written to disk synchronously
        p.edit()
            .putBoolean(KEY_CHECKED, true)
            .putBoolean(KEY_GRANDFATHERED, grandfathered)
            .putString(KEY_REASON, reason)
            .commit()
        Log.i(TAG, "grandfather migration: $grandfathered ($reason)")
        return grandfathered
    }

    /** User data from an older build: the app DB, the messages DB, prefs, or the legacy SQLite file. */
    private fun hasExistingBrineroData(context: Context): Boolean {
        // The first probe that finds data returns true at once; an exception in any probe yields
        // false, and ensureMigration then stores that false for good.
        return try {
            if (BrineroDb.findDbFile(context) != null) return true
            val room = context.getDatabasePath("brinero_bank_messages.db")
            // A zero-length file counts as no data.
            if (room != null && room.exists() && room.length() > 0) return true
            val prefs = context.getSharedPreferences("brinero_prefs", Context.MODE_PRIVATE)
            // A single key of any kind in that prefs file counts as existing data.
            if (prefs.all.isNotEmpty()) return true
            // This path sits under filesDir, not the directory getDatabasePath uses.
            val sqliteDir = File(File(context.filesDir, "databases"), "brineroSQLite.db")
            sqliteDir.exists() && sqliteDir.length() > 0
        } catch (e: Exception) {
            Log.w(TAG, "existing-data probe failed", e)
            false
        }
    }

    /**
     * Runs the migration if it hasn't run yet, so the first call may do package and file I/O.
     */
    fun isGrandfathered(context: Context): Boolean = ensureMigration(context)

    // --- entitlement -----------------------------------------------------

    /** All current features are included. */
    fun isPremium(context: Context): Boolean = OPEN_ACCESS || true

    fun isWork(context: Context): Boolean = OPEN_ACCESS || true

    /**
     * premium is always true; source takes the first match in the order open, grandfather, play,
     * none, so while OPEN_ACCESS is true it is always "open".
     */
    fun state(context: Context): State {
        val grandfathered = ensureMigration(context)
        val p = prefs(context)
        // A missing key reads as false.
        val playPremium = p.getBoolean(KEY_PLAY_PREMIUM, false)
        return State(
            premium = true,
            grandfathered = grandfathered,
            playPremium = playPremium,
            source = when {
                OPEN_ACCESS -> "open"
                grandfathered -> "grandfather"
                playPremium -> "play"
                else -> "none"
            },
            activeBasePlanId = p.getString(KEY_PLAY_BASE_PLAN, null),
            purchaseState = p.getString(KEY_PLAY_STATE, null) ?: "unknown",
            autoRenewing = if (p.contains(KEY_PLAY_AUTO_RENEW))
                p.getBoolean(KEY_PLAY_AUTO_RENEW, false) else null,
            acknowledged = if (p.contains(KEY_PLAY_ACKED))
                p.getBoolean(KEY_PLAY_ACKED, false) else null,
        )
    }

    // --- Play purchase cache ---------------------------------------------

    /** Stores the latest Play purchase result; written synchronously with commit(). */
    fun cachePlayPurchase(
        context: Context,
        playPremium: Boolean,
        basePlanId: String?,
        purchaseState: String,
        autoRenewing: Boolean?,
        acknowledged: Boolean?,
    ) {
        // The premium flag, state and query time are always overwritten; the three optional fields
        // are removed when null, so state reads them back as null instead of a stale value.
        val e = prefs(context).edit()
            .putBoolean(KEY_PLAY_PREMIUM, playPremium)
            .putString(KEY_PLAY_STATE, purchaseState)
            .putLong(KEY_PLAY_QUERY_MS, System.currentTimeMillis())
        if (basePlanId != null) e.putString(KEY_PLAY_BASE_PLAN, basePlanId) else e.remove(KEY_PLAY_BASE_PLAN)
        if (autoRenewing != null) e.putBoolean(KEY_PLAY_AUTO_RENEW, autoRenewing) else e.remove(KEY_PLAY_AUTO_RENEW)
        if (acknowledged != null) e.putBoolean(KEY_PLAY_ACKED, acknowledged) else e.remove(KEY_PLAY_ACKED)
        // commit blocks until written, unlike apply.
        e.commit()
    }
}
