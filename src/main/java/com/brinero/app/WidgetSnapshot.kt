/*
 * Holds an immutable snapshot of totals, optional next-transfer details and lists.
 */
package com.brinero.app

/**
 * Fields after the three totals default to null or empty, so callers may omit them.
 */
data class WidgetSnapshot(
    val totalMinor: Long,
    val spentMinor: Long,
    val receivedMinor: Long,
    val nextTransferLabel: String? = null,
    val nextTransferAmountMinor: Long? = null,
    val nextTransferDueMillis: Long? = null,
    val accounts: List<WidgetAccountCard> = emptyList(),
    val language: String? = null,
    val nextTransferDescription: String? = null,
    val nextTransferRecipient: String? = null,
    val scheduledTransfers: List<WidgetScheduledTransfer> = emptyList(),
)
