/*
 * Carries every preformatted string, count and flag needed to fill one display state, with
 * defaults so a caller must supply only the totals, the spent and received texts, the
 * next-transfer texts, hasNextTransfer and the two button labels.
 */
package com.brinero.app

/**
 * hasNextTransfer, eyeButton and voiceButton come after defaulted parameters, so a call that
 * leaves those defaults out must use named arguments. cardTitle defaults to whatever totalLabel
 * holds, since a Kotlin default may read earlier parameters. scheduledIndex starts at -1, while
 * cardIndex starts at 0 of cardCount 1.
 */
data class WidgetTexts(
    val total: String,
    val totalLabel: String,
    val spent: String,
    val received: String,
    val nextTransferTitle: String,
    val nextTransfer: String,
    val nextTransferDetail: String = "",
    val scheduledRows: List<WidgetScheduledRow> = emptyList(),
    val scheduledMore: String = "",
    val scheduledCount: Int = 0,
    val scheduledAmount: String = "",
    val scheduledDate: String = "",
    val scheduledDetailLine: String = "",
    val scheduledSource: String = "",
    val scheduledIndexText: String = "",
    val scheduledIndex: Int = -1,
    val scheduledId: Int = 0,
    val scheduledOverdue: Boolean = false,
    val scheduledOverdueText: String = "",
    val scheduledNavVisible: Boolean = false,
    val previousScheduledDescription: String = "Previous scheduled transfer",
    val nextScheduledDescription: String = "Next scheduled transfer",
    val hasNextTransfer: Boolean,
    val eyeButton: String,
    val voiceButton: String,
    val cardTitle: String = totalLabel,
    val cardDots: String = "●",
    val cardIndex: Int = 0,
    val cardCount: Int = 1,
    val selectedAccountId: Int = 0,
    val selectedColor: String? = null,
    val brand: String = "Brinero",
    val previousAccountDescription: String = "Previous account",
    val nextAccountDescription: String = "Next account"
)
