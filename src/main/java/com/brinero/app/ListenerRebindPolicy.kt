/*
 * Limits notification-listener rebind requests to one per interval while the listener stays
 * enabled but unbound.
 */
package com.brinero.app

/**
 * Pure decision logic for rebinding the notification listener: rebind only when
 * the listener is enabled, not connected, and no attempt was made within the
 * minimum interval.
 */
object ListenerRebindPolicy {

    /** Minimum interval between rebind attempts while still unbound. */
    const val DEFAULT_MIN_INTERVAL_MS = 10_000L

    /**
     * @param enabled Whether the listener is enabled -- never rebind otherwise.
     * @param connected Whether the listener is currently bound -- no rebind needed then.
     * @param lastAttemptAtMs When the last rebind was requested. 0 / any
     *   non-positive value means no rebind has been attempted yet.
     * @param nowMs Current time.
     * @param minIntervalMs Minimum spacing between rebind attempts (defaults to
     *   [DEFAULT_MIN_INTERVAL_MS]).
     */
    fun shouldRebind(
        enabled: Boolean,
        connected: Boolean,
        lastAttemptAtMs: Long,
        nowMs: Long,
        minIntervalMs: Long = DEFAULT_MIN_INTERVAL_MS
    ): Boolean {
        if (!enabled) return false
        if (connected) return false
        // Example with the default interval: a last attempt at 5_000 and now at 14_999 is a 9_999
        // ms gap, so false; at now 15_000 the gap reaches 10_000 and the result is true.
        return lastAttemptAtMs <= 0L || nowMs - lastAttemptAtMs >= minIntervalMs
    }
}
