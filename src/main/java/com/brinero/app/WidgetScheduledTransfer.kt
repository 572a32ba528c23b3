/*
 * Plain value for one scheduled transfer; every field defaults to zero or null.
 */
package com.brinero.app

data class WidgetScheduledTransfer(
    val id: Int = 0,
    val sourceAccountId: Int = 0,
    val amountMinor: Long = 0,
    val dueMillis: Long = 0,
    val description: String? = null,
    val recipient: String? = null,
    val createdMillis: Long = 0,
)
