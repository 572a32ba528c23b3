/*
 * Plain value for one account card of the home widget: its totals and how it is shown.
 */
package com.brinero.app

data class WidgetAccountCard(
    val id: Int,
    val name: String,
    val totalMinor: Long,
    val spentMinor: Long,
    val receivedMinor: Long,
    val color: String? = null,
    val type: String? = null,
)
