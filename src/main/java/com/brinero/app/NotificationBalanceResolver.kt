/*
 * Converts loosely typed JSON numbers into whole minor-unit longs and picks the balance total that
 * notifications show, where a non-null database total always wins over the JS snapshot.
 */
package com.brinero.app

/**
 * Resolves the balance total used by notifications from the database total and the JS snapshot.
 */
internal object NotificationBalanceResolver {
    /**
     * Returns null for null, non-finite or unparseable input; fractional values round half up, so
     * 12.5 becomes 13 and -12.5 becomes -12.
     */
    fun jsonNumberToLong(value: Any?): Long? =
        when (value) {
            null -> null
            is Long -> value
            is Int -> value.toLong()
            is Double ->
                if (value.isFinite()) {
                    Math.round(value)
                } else {
                    null
                }
            is Float ->
                if (value.isFinite()) {
                    Math.round(value.toDouble())
                } else {
                    null
                }
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.let { Math.round(it) }
            else -> null
        }

    /** Prefer the DB total; fall back to the JS snapshot only when the DB total is null. */
    fun resolveTotal(
        dbTotalMinor: Long?,
        jsTotalMinor: Long?,
    ): Long? =
        when {
            dbTotalMinor != null -> dbTotalMinor
            else -> jsTotalMinor
        }
}
