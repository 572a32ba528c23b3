/*
 * Decides which widget snapshot to render and whether an incoming snapshot may overwrite a stored
 * one. normalize turns any raw snapshot into a canonical form, and both shouldAcceptSnapshot and
 * resolve pass snapshots through it before judging or returning them. isAllZero is applied to
 * normalized snapshots, so entries that normalize would drop cannot make a snapshot look
 * non-empty. Every function is stateless and works only on its arguments.
 */
package com.brinero.app

import java.util.LinkedHashSet
import java.util.Locale

/**
 * Pure decision logic for which widget snapshot to trust and how to normalize it.
 * No Android / Context dependencies.
 *
 * The widget has two sources: a SharedPreferences snapshot and the DB.
 * These rules guarantee that a broken (0/0/0) write never wipes known-good data.
 */
object WidgetDataLogic {

    /** True when there is nothing meaningful to show — the "0 saldo" / broken state. */
    fun isAllZero(snapshot: WidgetSnapshot): Boolean {
        // Any non-zero total, any next-transfer field or any scheduled transfer makes the snapshot
        // meaningful, and an empty account list counts as all-zero. These checks read raw fields,
        // so callers normalize first.
        if (snapshot.totalMinor != 0L) return false
        if (snapshot.spentMinor != 0L) return false
        if (snapshot.receivedMinor != 0L) return false
        if (snapshot.nextTransferAmountMinor != null) return false
        if (snapshot.nextTransferDueMillis != null) return false
        if (snapshot.scheduledTransfers.isNotEmpty()) return false
        return snapshot.accounts.all {
            it.totalMinor == 0L && it.spentMinor == 0L && it.receivedMinor == 0L
        }
    }

    /**
     * Normalize a raw snapshot from any source: drop accounts with invalid ids, dedupe,
     * trim labels, sort + cap scheduled transfers, and derive the top-level "next transfer"
     * fields from them (or from the provided top-level fallback).
     */
    fun normalize(snapshot: WidgetSnapshot): WidgetSnapshot {
        // Zero amounts, non-positive due times and labels that are blank after trimming are all
        // treated as absent.
        val topLevelAmount = snapshot.nextTransferAmountMinor?.takeIf { it != 0L }
        val topLevelDueMillis = snapshot.nextTransferDueMillis?.takeIf { it > 0L }
        val topLevelLabel = snapshot.nextTransferLabel?.trim()?.takeIf { it.isNotEmpty() }
        val topLevelDescription = snapshot.nextTransferDescription?.trim()?.takeIf { it.isNotEmpty() }
        val topLevelRecipient = snapshot.nextTransferRecipient?.trim()?.takeIf { it.isNotEmpty() }
        // Any language other than en or ar, after trimming and lowercasing, becomes null; for
        // example " EN " becomes en.
        val language = snapshot.language?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { it == "en" || it == "ar" }

        // Accounts with an id of 0 or below are dropped, the first account for each id is kept,
        // and a blank name becomes Account.
        val accounts = snapshot.accounts
            .filter { it.id > 0 }
            .distinctBy { it.id }
            .map { account ->
                account.copy(
                    name = account.name.trim().ifBlank { "Account" },
                    type = account.type?.trim()?.takeIf { it.isNotEmpty() },
                )
            }

        // Transfers with no amount, no positive due time and no text are dropped. Sorting puts the
        // earliest positive due time first and non-positive due times last, breaking ties by
        // createdMillis and then id, and the cap of 50 applies after that.
        val scheduled = snapshot.scheduledTransfers
            .map { transfer ->
                transfer.copy(
                    description = transfer.description?.trim()?.takeIf { it.isNotEmpty() },
                    recipient = transfer.recipient?.trim()?.takeIf { it.isNotEmpty() },
                )
            }
            .filterNot { transfer ->
                transfer.amountMinor == 0L &&
                    transfer.dueMillis <= 0L &&
                    transfer.description == null &&
                    transfer.recipient == null
            }
            .let { list ->
                // Transfers without a positive id are always kept; positive ids are deduped.
                val seenIds = LinkedHashSet<Int>()
                // Deduplication runs before sorting, so the copy kept for a repeated id is the one
                // earliest in the input, not the one due soonest.
                list.filter { it.id <= 0 || seenIds.add(it.id) }
            }
            .sortedWith(
                compareBy<WidgetScheduledTransfer>(
                    { transfer -> transfer.dueMillis.takeIf { it > 0 } ?: Long.MAX_VALUE },
                    { transfer -> transfer.createdMillis },
                    { transfer -> transfer.id },
                ),
            )
            .take(50)

        // When no transfer survives, one transfer with id 0 is built from the top-level amount or
        // due time, using the label when there is no description; for example, amount 500 with no
        // due time gives one transfer of 500 due at 0.
        val normalizedScheduled = scheduled.ifEmpty {
            if (topLevelAmount != null || topLevelDueMillis != null) {
                listOf(
                    WidgetScheduledTransfer(
                        amountMinor = topLevelAmount ?: 0L,
                        dueMillis = topLevelDueMillis ?: 0L,
                        description = topLevelDescription ?: topLevelLabel,
                        recipient = topLevelRecipient,
                    ),
                )
            } else {
                emptyList()
            }
        }
        val first = normalizedScheduled.firstOrNull()
        // The top-level next-transfer fields are always rederived from the first transfer:
        // description Rent with recipient Landlord gives the label Rent — Landlord, and an empty
        // list clears them all.
        val nextLabel = first?.let {
            listOfNotNull(it.description, it.recipient).joinToString(" — ").takeIf { s -> s.isNotBlank() }
        }

        return snapshot.copy(
            accounts = accounts,
            scheduledTransfers = normalizedScheduled,
            nextTransferLabel = nextLabel,
            nextTransferDescription = first?.description,
            nextTransferRecipient = first?.recipient,
            nextTransferAmountMinor = first?.amountMinor?.takeIf { it != 0L },
            nextTransferDueMillis = first?.dueMillis?.takeIf { it > 0L },
            language = language,
        )
    }

    /**
     * Should an incoming snapshot be written over the stored one?
     * It's rejected only when it would *destroy* known-good data: the incoming one is
     * all-zero while the stored one is not. Writes where both stored and incoming are
     * all-zero are allowed.
     */
    fun shouldAcceptSnapshot(incoming: WidgetSnapshot, existing: WidgetSnapshot?): Boolean {
        val normalizedIncoming = normalize(incoming)
        if (existing == null) return true
        val incomingZero = isAllZero(normalizedIncoming)
        // The stored snapshot is normalized too, so balances held only by accounts with invalid
        // ids do not stop it from being overwritten.
        val existingZero = isAllZero(normalize(existing))
        return !incomingZero || existingZero
    }

    /**
     * Resolve the snapshot the widget should render.
     *  - Use the DB when `dbHasAccounts`.
     *  - Otherwise prefer SharedPreferences when present, falling back to the DB.
     */
    fun resolve(
        prefsSnapshot: WidgetSnapshot?,
        dbSnapshot: WidgetSnapshot?,
        dbHasAccounts: Boolean,
    ): WidgetSnapshot? {
        if (dbSnapshot != null && dbHasAccounts) return normalize(dbSnapshot)
        if (prefsSnapshot != null) return normalize(prefsSnapshot)
        if (dbSnapshot != null) return normalize(dbSnapshot)
        return null
    }
}
