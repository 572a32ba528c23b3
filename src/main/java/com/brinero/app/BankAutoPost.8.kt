/*
 * Declares the shapes that bank-message handling passes around: already stored transactions, the
 * values read from one message, and messages set aside for manual review. Amounts are Long minor
 * units.
 */
package com.brinero.app

object BankAutoPost {

    // ================================================================
    // Data classes
    // ================================================================

    data class ExistingTx(
        val id: Long,
        val type: String,
        val amountMinor: Long,
        val sourceAccountId: Int?,
        val destinationAccountId: Int?,
        val dateMillis: Long,
        val createdMillis: Long,
        val description: String?,
        val partyName: String?,
        val source: String,
        val isScheduledDone: Boolean = false
    )

    /**
     * Result of parsing a bank message.
     */
    data class Parsed(
        val amountMinor: Long?,
        val direction: String,
        val balanceAfterMinor: Long?,
        val feeMinor: Long?,
        val feeIncluded: Boolean = false,
        val reference: String?,
        val maskedSuffix: String?,
        val bankKey: String?,
        val bankDisplay: String?,
        val description: String?,
        val dateMillis: Long?
    )

    /**
     * Amount, type and party are nullable but rawText is not, so a review row can exist even when
     * nothing could be extracted from the message.
     */
    data class PendingReviewRow(
        val id: Long,
        val type: String?,
        val amountMinor: Long?,
        val partyName: String?,
        val detectedDate: String?,
        val createdAt: Long,
        val rawText: String
    )

    /**
     * Pairs an AccountInfo with an integer score and is usable only inside BankAutoPost.
     */
    private data class Scored(val account: AccountInfo, val score: Int)
}
