/*
 * Turns the listener's enabled and bound flags into one of three fixed status strings; disabled
 * wins whatever the bound flag says.
 */
package com.brinero.app

/**
 * Pure mapping from (listener enabled, listener bound) to a stable status string.
 */
object ListenerStatus {
    /** (enabled, bound) -> "disabled" | "bound" | "not_bound". */
    fun status(enabled: Boolean, bound: Boolean): String = when {
        !enabled -> "disabled"
        bound -> "bound"
        else -> "not_bound"
    }
}
