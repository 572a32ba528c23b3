/*
 * Chooses which notification text field becomes the message body by comparing trimmed lengths.
 */
package com.brinero.app

/**
 * Pure text-selection logic for notification intake: picks the longest trimmed
 * field so the full message body is not truncated. On equal length the earlier
 * argument wins; all-null or blank input yields "".
 */
object ListenerTextPicker {
    fun chooseBody(
        bigText: String?,
        text: String?,
        subText: String?,
        styleText: String?,
        textLines: String?,
        tickerText: String?
    ): String {
        val candidates = listOf(
            bigText?.trim().orEmpty(),
            text?.trim().orEmpty(),
            subText?.trim().orEmpty(),
            styleText?.trim().orEmpty(),
            textLines?.trim().orEmpty(),
            tickerText?.trim().orEmpty()
        )
        var best = ""
        for (candidate in candidates) {
            // Strict greater-than keeps the first of equally long fields; trimming first means
            // padding never helps, e.g. "  hi  " counts as length 2.
            if (candidate.length > best.length) best = candidate
        }
        return best
    }
}
