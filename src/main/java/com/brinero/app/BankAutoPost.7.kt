/*
 * Holds only immutable value types with no logic: account records, bank name aliases, amount
 * conflicts, and a sealed Decision that is either Pending or Auto.
 */
package com.brinero.app

// Nested value types used for account details, amount conflicts, bank aliases and the
// automatic or pending posting decisions.
object BankAutoPost {
    data class AccountInfo(
        val id: Int,
        val name: String,
        val type: String?,
        val identifier: String?,
        val balanceMinor: Long,
        val archived: Boolean = false,
    )

    data class BankAlias(
        val key: String,
        val display: String,
        val aliases: List<String>,
        val type: String?,
    )

    /**
     * Sealed, so a when over Decision can cover Pending and Auto exhaustively without an else
     * branch.
     */
    sealed class Decision {
        data class Pending(val reason: String) : Decision()
        /**
         * feeMinor defaults to 0L and categoryName to null, so callers may omit them; both account
         * ids and balanceAfterMinor may be null.
         */
        data class Auto(
            val type: String,
            val amountMinor: Long,
            val sourceAccountId: Int?,
            val destinationAccountId: Int?,
            val description: String?,
            val dateMillis: Long,
            val balanceAfterMinor: Long?,
            val adjustmentMinor: Long,
            val accountScore: Int,
            val feeMinor: Long = 0L,
            val categoryName: String? = null,
        ) : Decision()
    }

    /**
     * existingId is a Long, unlike the Int id in AccountInfo.
     */
    data class AmountConflict(val existingId: Long, val smsAmountMinor: Long)

}
