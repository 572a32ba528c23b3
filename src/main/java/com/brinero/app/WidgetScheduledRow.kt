/*
 * Holds the display text for one scheduled-transfer row; text defaults to amountDate.
 */
package com.brinero.app

data class WidgetScheduledRow(
    val amountDate: String,
    val detail: String = "",
    val text: String = amountDate,
)
