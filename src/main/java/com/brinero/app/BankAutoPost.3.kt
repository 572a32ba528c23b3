package com.brinero.app

import java.util.Calendar

object BankAutoPost {

    fun stripBoilerplate(text: String): String {
        val lower = text.lowercase()
        var cut = text.length
        // Cut the text at the earliest boilerplate marker.
        for (marker in BOILERPLATE_MARKERS) {
            val idx = lower.indexOf(marker.lowercase())
            if (idx in 0 until cut) cut = idx
        }
        val cleaned = text.substring(0, cut)
            .replace(Regex("", RegexOption.IGNORE_CASE), " ")
        // Drop "call <number>" / hotline contact leftovers.
        return cleaned
            .replace(Regex("(للمزيد\\s*)?(اتصل\\s*ب|call|hotline|الخط الساخن)\\s*[:#]?\\s*\\d{3,6}\\b", RegexOption.IGNORE_CASE), " ")
            .trim()
    }

    /**
     * Best-effort merchant / party name for a message, falling back to the
     * bank alias.
     */
    private fun description(
        rawText: String,
        direction: String?,
        transferParty: String?,
        bankAlias: BankAlias?,
        reference: String?,
    ): String? {
        val text = stripBoilerplate(rawText)
        var best: String? = when {
            transferParty != null && direction == "expense" -> "Transfer to $transferParty"
            transferParty != null && direction == "income" -> transferParty
            else -> null
        }
        if (best == null) {
            val en = Regex(
                "(?:used at|purchase at|paid at|payment at|charged at)\\s+([A-Za-z][A-Za-z0-9&.'-]*(?:\\s+[A-Za-z][A-Za-z0-9&.'-]*){0,3})",
                RegexOption.IGNORE_CASE,
            ).find(text)?.groupValues?.get(1)
                ?.trim()
                ?.replace(Regex("", RegexOption.IGNORE_CASE), "")
                ?.trim()
            if (en != null && en.isNotBlank() &&
                en.lowercase() !in setOf("", "", "", "")
            ) {
                best = en
            }
        }
        if (best == null) {
            val m = Regex("").find(text)
            val name = m?.groupValues?.get(1)?.trim()
            val skip = setOf(
                "your", "account", "wallet", "the", "bank", "card", "", "orange",
                "vodafone", "etisalat", "instapay", "mashreq",
            )
            // Skip names that contain any generic or provider word.
            if (name != null && name.lowercase().split(" ").none { it in skip }) {
                best = name
            }
        }
        if (best == null) {
            // Words captured after a lead pattern, up to the first stop word.
            fun partyAfter(part: String, body: String, stop: Set<String>, lead: String): String? {
                for (mm in Regex(lead + "" + part + "" + part + "))").findAll(body)) {
                    val words = Regex("").split(mm.groupValues[1].trim())
                        .map { it.trim(*charArrayOf()) }
                        .takeWhile { !stop.contains(it.trim(*charArrayOf())) }
                    if (words.isNotEmpty() && !stop.contains(words[0].trim(*charArrayOf()))) {
                        return words.joinToString(" ")
                    }
                }
                return null
            }

            val stop = setOf(
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
            )
            best = when (direction) {
                "expense" -> partyAfter("", text, stop, "")
                    ?: partyAfter("", text, stop, "")
                    ?: partyAfter("", text, stop, "")
                "income" -> partyAfter("", text, stop, "")
                else -> partyAfter("", text, stop, "")
                    ?: partyAfter("", text, stop, "")
                    ?: partyAfter("", text, stop, "")
            }
        }
        if (best == null) {
            best = bankAlias?.display
        }
        // When every token is a listed word, prefer the bank alias.
        if (best != null) {
            val stopWords = setOf(
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "",
            )
            val tokens = Regex("").split(best.lowercase())
                .map { it.trim(*charArrayOf()) }
                .filter { it.isNotEmpty() }
            if (tokens.isNotEmpty() && tokens.all { it in stopWords }) {
                best = bankAlias?.display
            }
        }
        // Tidy trailing "رقم مرجعي" / contact leftovers.
        best = best?.replace(Regex("\\s*(رقم مرجعي|الرقم المرجعي|للمزيد|اتصل ب).*$"), "")?.trim()
        if (best.isNullOrBlank()) best = null
        // Don't echo the reference number as a "description".
        if (best != null && reference != null && best.lowercase().replace("-", "").contains(reference)) {
            best = bankAlias?.display
        }
        return best?.takeIf { it.isNotBlank() }
    }

    /**
     * A date (and optional time) written in the message, in epoch millis.
     * Returns [postedAt] when the date is the posting day and no time is
     * written, and null when no valid date is found.
     */
    fun parseDateMillis(textIn: String, postedAt: Long): Long? {
        val normed = BankMessageCapture.normalizeDigits(textIn)
        val dmy = Regex("").find(normed)
        val ymd = Regex("").find(normed)
        val txt = Regex("").find(normed)
        val day: Int
        val month: Int
        val year: Int
        val monthNames = mapOf(
            "" to 1, "" to 2, "" to 3, "" to 4, "may" to 5, "" to 6,
            "" to 7, "" to 8, "" to 9, "" to 10, "" to 11, "dec" to 12,
            "" to 1, "" to 2, "" to 3, "" to 4, "" to 4, "" to 5,
            "" to 6, "" to 7, "" to 8, "" to 8, "" to 9, "" to 10,
            "" to 10, "" to 11, "" to 12,
        )
        when {
            ymd != null -> {
                year = ymd.groupValues[1].toInt(); month = ymd.groupValues[2].toInt(); day = ymd.groupValues[3].toInt()
            }
            dmy != null -> {
                day = dmy.groupValues[1].toInt(); month = dmy.groupValues[2].toInt(); year = dmy.groupValues[3].toInt()
            }
            txt != null -> {
                val name = txt.groupValues[2].lowercase()
                month = monthNames[name.take(3)] ?: monthNames[txt.groupValues[2]] ?: return null
                day = txt.groupValues[1].toInt(); year = txt.groupValues[3].toInt()
            }
            else -> return null
        }
        if (month !in 1..12 || day !in 1..31 || year !in 2000..2100) return null
        val time = Regex("", RegexOption.IGNORE_CASE).find(normed)
            ?.groupValues
        val cal = Calendar.getInstance()
        cal.timeInMillis = postedAt
        val postedDay = cal.get(Calendar.DAY_OF_MONTH)
        val postedMonth = cal.get(Calendar.MONTH) + 1
        val postedYear = cal.get(Calendar.YEAR)
        // The posting day with no written time keeps the posting time;
        // any other date without a time is set to noon.
        val sameDayNoTime = time == null &&
            day == postedDay && month == postedMonth && year == postedYear
        if (!sameDayNoTime) {
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month - 1)
            cal.set(Calendar.DAY_OF_MONTH, day)
            if (time != null) {
                var hour = time[1].toInt().coerceIn(0, 23)
                val meridiem = time.getOrNull(4)?.lowercase() ?: ""
                if ((meridiem == "" || meridiem == "") && hour in 1..11) hour += 12
                if ((meridiem == "" || meridiem == "") && hour == 12) hour = 0
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, time[2].toInt().coerceIn(0, 59))
                cal.set(Calendar.SECOND, 0)
            } else {
                cal.set(Calendar.HOUR_OF_DAY, 12)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
            }
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }
        return postedAt
    }
}
