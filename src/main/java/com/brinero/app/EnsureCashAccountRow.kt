/*
 * Full account row, archived included, used to choose a cash account.
 */
package com.brinero.app

internal data class EnsureCashAccountRow(
    val id: Int,
    val name: String,
    val archived: Boolean,
    val type: String?,
    val identifier: String?,
    val balanceMinor: Long,
)
