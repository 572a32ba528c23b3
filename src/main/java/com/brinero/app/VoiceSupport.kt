/*
 * Turns recognizer output into app decisions without touching Android APIs. It covers recognizer
 * error codes, the fallback order of recognition languages, the overlay route, and free-form
 * Arabic or English speech, which it parses into balance queries or transactions. Every text path
 * starts with canonicalVoiceText, which builds on normalizeForAccountMatch and normalizeDigits, so
 * phrases and spoken text are compared in one form. resolveVoiceTransaction is the main entry
 * point. It chains extractAmountMinor, resolveBalanceAccount and parseVoiceCommand, and it returns
 * a decision whose action is "auto", "error", "balance" or "unknown". The lookup tables are
 * read-only, so the object holds no mutable state and calls need no particular order.
 */
package com.brinero.app

import java.util.Locale

/**
 * Pure, Android-free voice-assistant logic.
 */
object VoiceSupport {

    /**
     * Carries both the English and the Arabic message, so the caller can pick one by UI language.
     * fallbackEligible marks the codes that nextLanguageIndex can recover from by switching
     * language.
     */
    data class VoiceError(
        val errorCode: Int,
        val name: String,
        val code: String,
        val messageEn: String,
        val messageAr: String,
        val fallbackEligible: Boolean,
    )

    /**
     * Maps a `SpeechRecognizer.ERROR_*` code to a stable, user-facing error.
     *
     * @param error a RecognitionListener error code.
     */
    fun mapError(error: Int): VoiceError = when (error) {
        1 -> VoiceError(error, "NETWORK_TIMEOUT", "SPEECH_NETWORK_TIMEOUT", "Speech service timed out — check your connection and try again", "خدمة التعرف على الصوت تأخرت — تحقق من الاتصال وحاول مرة أخرى", false)
        2 -> VoiceError(error, "NETWORK", "SPEECH_NETWORK", "No connection for speech recognition", "لا يوجد اتصال لخدمة التعرف على الصوت", false)
        3 -> VoiceError(error, "AUDIO", "SPEECH_AUDIO", "Microphone audio error — try again", "حدث خطأ في صوت الميكروفون — حاول مرة أخرى", false)
        4 -> VoiceError(error, "SERVER", "SPEECH_SERVER", "Speech service error — try again", "حدث خطأ في خدمة التعرف على الصوت — حاول مرة أخرى", false)
        5 -> VoiceError(error, "CLIENT", "SPEECH_CLIENT", "Speech recognizer failed to start", "تعذر بدء التعرف على الصوت", false)
        6 -> VoiceError(error, "SPEECH_TIMEOUT", "SPEECH_TIMEOUT", "I didn't hear anything — tap the mic and speak", "لم أسمع شيئاً — اضغط الميكروفون وتحدث", false)
        /**
         * One of only three entries with fallbackEligible true (7, 12, 13). Keep these flags in
         * step with the cases nextLanguageIndex handles, or the UI will offer or hide a retry
         * wrongly.
         */
        7 -> VoiceError(error, "NO_MATCH", "SPEECH_NO_MATCH", "I couldn't understand that — try again", "لم أفهم ذلك — حاول مرة أخرى", true)
        8 -> VoiceError(error, "RECOGNIZER_BUSY", "SPEECH_RECOGNIZER_BUSY", "Speech recognizer is busy — wait a moment and try again", "خدمة التعرف على الصوت مشغولة — انتظر لحظة وحاول مرة أخرى", false)
        9 -> VoiceError(error, "INSUFFICIENT_PERMISSIONS", "PERMISSION_DENIED", "Microphone permission denied — voice commands need it", "تم رفض إذن الميكروفون — الأوامر الصوتية تحتاجه", false)
        10 -> VoiceError(error, "TOO_MANY_REQUESTS", "SPEECH_TOO_MANY_REQUESTS", "Too many voice requests — wait a moment and try again", "طلبات صوتية كثيرة — انتظر لحظة وحاول مرة أخرى", false)
        11 -> VoiceError(error, "SERVER_DISCONNECTED", "SPEECH_SERVER_DISCONNECTED", "Speech service disconnected — try again", "انقطع الاتصال بخدمة التعرف على الصوت — حاول مرة أخرى", false)
        /**
         * Codes 12 and 13 both advance one step in nextLanguageIndex. Code 7 instead jumps to a
         * different base language.
         */
        12 -> VoiceError(error, "LANGUAGE_NOT_SUPPORTED", "SPEECH_LANGUAGE_NOT_SUPPORTED", "This language is not supported for voice input on this device", "هذه اللغة غير مدعومة للإدخال الصوتي على هذا الجهاز", true)
        13 -> VoiceError(error, "LANGUAGE_UNAVAILABLE", "SPEECH_LANGUAGE_UNAVAILABLE", "Voice language pack is not downloaded on this device", "حزمة لغة الصوت غير محملة على هذا الجهاز", true)
        14 -> VoiceError(error, "CANNOT_CHECK_SUPPORT", "SPEECH_UNAVAILABLE", "Speech recognition support could not be checked on this device", "تعذر التحقق من دعم التعرف على الصوت على هذا الجهاز", false)
        15 -> VoiceError(error, "CANNOT_LISTEN_TO_DOWNLOAD_EVENTS", "SPEECH_UNAVAILABLE", "Speech language download is unavailable on this device", "تحميل لغة الصوت غير متاح على هذا الجهاز", false)
        else -> VoiceError(error, "UNKNOWN", "SPEECH_UNKNOWN", "Speech recognition failed (error $error)", "فشل التعرف على الصوت (خطأ $error)", false)
    }

    /**
     * Ordered BCP-47 language tags to attempt: `ar-EG`, then `ar`, then
     * `en-US`, then `en`. The parameters do not change the result.
     *
     * @param requested the user's preferred tag.
     * @param deviceDefaultTag the device default tag.
     * @return an ordered, de-duplicated list ending at `en-US` then `en`.
     */
    fun languageChain(requested: String, deviceDefaultTag: String): List<String> {
        // LinkedHashSet keeps insertion order and drops repeats. Whatever is added, the chain ends
        // with the English tags after the Arabic ones.
        val listed = LinkedHashSet<String>()
        listed.add("ar-EG")
        listed.add("ar")
        listed.add("en-US")
        listed.add("en")
        return listed.toList()
    }

    /**
     * The index of the next language to try after [index] fails with [error], or
     * null when no further fallback applies or the chain is exhausted.
     *
     * - ERROR_NO_MATCH (7) skips to the first later tag whose base language
     *   differs from the current one.
     * - ERROR_LANGUAGE_NOT_SUPPORTED (12) / ERROR_LANGUAGE_UNAVAILABLE (13)
     *   advance to the next tag.
     * - Any other error stops the ladder.
     */
    fun nextLanguageIndex(error: Int, chain: List<String>, index: Int): Int? {
        // An index outside the chain, including -1 or an empty chain, gives null rather than
        // throwing.
        if (index < 0 || index >= chain.size) return null
        return when (error) {
            // Example with chain [ar-EG, ar, en-US, en], index 0 and error 7: the base is "ar".
            // Index 1 has the same base and is skipped, so the result is 2 (en-US). At index 2 or
            // 3 no later tag has a different base, so the result is null.
            7 -> {
                val base = chain[index].substringBefore('-')
                // Tags without a '-' count as their own base, because substringBefore returns the
                // whole string when the separator is absent.
                for (i in chain.indices) {
                    if (i > index && chain[i].substringBefore('-') != base) return i
                }
                null
            }
            // Example: error 12 at index 3 of a four-tag chain gives next = 4, which is not below
            // the size, so the result is null and the ladder ends.
            12,
            13,
            -> {
                val next = index + 1
                if (next < chain.size) next else null
            }
            else -> null
        }
    }

    /**
     * Chooses the overlay launch route. The overlay is only used when
     * [canDrawOverlays] is true; a missing overlay permission is explained first,
     * and a missing microphone permission is requested before the overlay.
     *
     * @param canDrawOverlays whether overlay permission is currently granted.
     * @param micGranted whether microphone permission is currently granted.
     * @param forceLegacy true for the explicit legacy fallback.
     * @return the route token.
     */
    fun overlayRoute(canDrawOverlays: Boolean, micGranted: Boolean, forceLegacy: Boolean): String = when {
        // The order of the branches sets the precedence. With forceLegacy false, no overlay
        // permission and no mic, the route is "explain_overlay_permission", because the overlay
        // check runs before the mic check.
        forceLegacy -> "legacy"
        !canDrawOverlays -> "explain_overlay_permission"
        !micGranted -> "request_mic_then_overlay"
        else -> "overlay"
    }

    // ---------- Parsing & matching ----------

    private val AR_NUMBER_WORDS = mapOf(
        "واحد" to 1L, "واحده" to 1L, "اتنين" to 2L, "اثنين" to 2L, "تنين" to 2L,
        "تلاته" to 3L, "ثلاثه" to 3L, "اربعه" to 4L, "خمسه" to 5L, "سته" to 6L,
        "سبعه" to 7L, "تمانيه" to 8L, "ثمانيه" to 8L, "تسعه" to 9L, "عشره" to 10L,
        "حداشر" to 11L, "اتناشر" to 12L, "تلاتاشر" to 13L, "اربعتاشر" to 14L,
        "خمستاشر" to 15L, "ستاشر" to 16L, "سبعتاشر" to 17L, "تمنتاشر" to 18L,
        "تسعتاشر" to 19L, "عشرين" to 20L, "تلاتين" to 30L, "اربعين" to 40L,
        "خمسين" to 50L, "ستين" to 60L, "سبعين" to 70L, "تمانين" to 80L,
        "تسعين" to 90L, "ميه" to 100L, "مائه" to 100L, "مايه" to 100L,
        "ميتين" to 200L, "مائتين" to 200L, "تلتميه" to 300L, "ربعميه" to 400L,
        "اربعميه" to 400L, "خمسميه" to 500L, "ستميه" to 600L, "سبعميه" to 700L,
        "تمنميه" to 800L, "تسعميه" to 900L, "الفين" to 2000L,
    )
    /**
     * Multipliers close the running group in extractAmountMinor. Words in AR_NUMBER_WORDS only add
     * to the current group.
     */
    private val AR_MULTIPLIERS = mapOf("الف" to 1000L, "الاف" to 1000L, "مليون" to 1_000_000L, "ملايين" to 1_000_000L)
    private val EN_NUMBER_WORDS = mapOf(
        "one" to 1L, "two" to 2L, "three" to 3L, "four" to 4L, "five" to 5L,
        "six" to 6L, "seven" to 7L, "eight" to 8L, "nine" to 9L, "ten" to 10L,
        "eleven" to 11L, "twelve" to 12L, "thirteen" to 13L, "fourteen" to 14L,
        "fifteen" to 15L, "sixteen" to 16L, "seventeen" to 17L, "eighteen" to 18L,
        "nineteen" to 19L, "twenty" to 20L, "thirty" to 30L, "forty" to 40L,
        "fifty" to 50L, "sixty" to 60L, "seventy" to 70L, "eighty" to 80L, "ninety" to 90L,
    )
    private val EN_MULTIPLIERS = mapOf("thousand" to 1000L, "million" to 1_000_000L)

    /**
     * Matched through commandWordIndex. Latin entries must match as whole words, while Arabic
     * entries match as substrings.
     */
    private val BALANCE_WORDS = listOf(
        "رصيد", "رصيدي", "حسابي", "معايا كام", "معي كم", "فلوسي كام", "اجمالي فلوسي",
        "balance", "how much do i have", "how much money", "how much is in", "how much is on",
    )
    private val EXPENSE_WORDS = listOf(
        "صرفت", "دفعت", "اشتريت", "مصروف", "خسرت", "سجل مصروف",
        "spent", "spend", "paid", "pay", "bought", "expense", "record expense",
    )
    private val INCOME_WORDS = listOf(
        "قبضت", "استلمت", "وصلني", "جالي", "جاني", "دخل", "مرتب", "راتب", "كسبت",
        "سجل دخل", "received", "receive", "earned", "salary", "income", "got paid", "got",
    )

    /**
     * Checked in list order, with each key's terms ranging from longer to shorter spellings.
     * "cash" comes last and is handled specially in accountCanonicalKeys, because its term also
     * appears inside several longer aliases.
     */
    private val ACCOUNT_ALIASES = listOf(
        "instapay" to listOf("الانستا باي", "انستا باي", "انستاباي", "insta pay", "instapay"),
        "orange_cash" to listOf("الاورنج كاش", "اورنج كاش", "اورانج كاش", "orange cash", "اورنج", "اورانج", "orange"),
        "vodafone_cash" to listOf("الفودافون كاش", "فودافون كاش", "vodafone cash", "فودافون", "vodafone"),
        "etisalat_cash" to listOf("الاتصالات كاش", "اتصالات كاش", "etisalat cash", "اتصالات", "etisalat"),
        "we_pay" to listOf("وي باي", "دبليو اي باي", "we pay", "wepay"),
        "mashreq" to listOf("بنك المشرق", "المشرق", "مشرق", "ماشريك", "al mashreq bank", "mashreq bank", "al mashreq", "mashreq"),
        "bank" to listOf("حساب بنكي", "البنك", "bank account", "bank", "بانك"),
        "cash" to listOf("الكاش", "كاش", "cash"),
    )

    /**
     * Applied token by token after normalization. Only whole tokens are replaced, so a word that
     * merely contains one of these spellings is left unchanged.
     */
    private val TRANSLITERATED_TOKENS = mapOf(
        "توتال" to "total", "توتل" to "total", "بلانس" to "balance", "بالانس" to "balance",
        "بيلانس" to "balance", "بلنص" to "balance", "بالانص" to "balance", "بانك" to "bank",
        "ماشريك" to "mashreq", "سبيند" to "spend", "سبند" to "spend", "اسبيند" to "spend",
        "سبينت" to "spent", "سبنت" to "spent", "اسبينت" to "spent", "باي" to "pay",
        "بيد" to "paid", "رسييف" to "receive", "ريسيف" to "receive", "رسيف" to "receive",
        "رسيفت" to "received", "ريسيفت" to "received", "رسيفد" to "received", "جوت" to "got",
        "فروم" to "from", "باوند" to "pound", "بوند" to "pound", "باوندز" to "pounds",
        "بوندز" to "pounds", "ايجيبي" to "egp", "وان" to "one", "تو" to "two",
        "ثري" to "three", "فور" to "four", "فايف" to "five", "سيكس" to "six",
        "سيفن" to "seven", "سفن" to "seven", "ايت" to "eight", "ناين" to "nine",
        "تن" to "ten", "اليفن" to "eleven", "تويلف" to "twelve", "ثيرتين" to "thirteen",
        "فورتين" to "fourteen", "فيفتين" to "fifteen", "سيكستين" to "sixteen",
        "سفنتين" to "seventeen", "ايتين" to "eighteen", "ناينتين" to "nineteen",
        "توينتي" to "twenty", "تونتي" to "twenty", "ثيرتي" to "thirty", "فورتي" to "forty",
        "فيفتي" to "fifty", "ففتي" to "fifty", "سيكستي" to "sixty", "سفنتي" to "seventy",
        "ايتي" to "eighty", "ناينتي" to "ninety", "هندرد" to "hundred", "ثاوزند" to "thousand",
        "ميليون" to "million",
    )

    /** Canonicalizes transliterated/English/Arabic speech into one recognition form. */
    fun canonicalVoiceText(text: String): String {
        // Padding with spaces lets the multi-word replacements below match at the very start or
        // end of the text. The padding is trimmed off again at the end.
        val normalized = " " + normalizeForAccountMatch(text) + " "
        val phrase = normalized
            .replace(" انستا باي ", " instapay ")
            .replace(" انستاباي ", " instapay ")
            .replace(" وي باي ", " wepay ")
            .replace(" دبليو اي باي ", " wepay ")
            .replace(" insta pay ", " instapay ")
            .replace(" we pay ", " wepay ")
            .replace(" اي جي بي ", " egp ")
        // The text is split on single spaces, so the empty tokens left by the padding stay empty.
        // The final trim and whitespace collapse remove them.
        val transliterated = phrase.split(" ").joinToString(" ") { TRANSLITERATED_TOKENS[it] ?: it }
        return transliterated.trim().replace(Regex("\\s+"), " ")
    }

    /** Normalizes text for account matching while keeping ordinary amount digits intact. */
    fun normalizeForAccountMatch(text: String): String = normalizeDigits(text)
        .lowercase(Locale.ROOT)
        .replace(Regex("[\\u064B-\\u065F\\u0670\\u0640]"), "")
        .replace('إ', 'ا')
        .replace('أ', 'ا')
        .replace('آ', 'ا')
        .replace('ٱ', 'ا')
        .replace('ى', 'ي')
        .replace('ة', 'ه')
        // An apostrophe inside a word is dropped ("what's" reads "whats"), and a "." or "," between
        // two digits stays part of the number ("75.50", "1,250").
        .replace(Regex("(?<=\\p{L})['’](?=\\p{L})"), "")
        .replace(Regex("(?:[^a-z0-9.,\\u0600-\\u06FF]|(?<!\\d)[.,]|[.,](?!\\d))+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * Both sides are canonicalized and space-padded, so the match respects token boundaries. For
     * example, "cash" matches "my cash now" but not "cashback". An empty phrase never matches.
     */
    private fun containsPhrase(normalizedText: String, phrase: String): Boolean {
        val p = canonicalVoiceText(phrase)
        return p.isNotEmpty() && (" " + normalizedText + " ").contains(" $p ")
    }

    /**
     * Collects the alias keys an account answers to: its trimmed, lowercased type plus every alias
     * key whose term appears in its canonical name.
     */
    private fun accountCanonicalKeys(account: VoiceAccountRef): Set<String> {
        val keys = mutableSetOf<String>()
        val type = account.type?.trim()?.lowercase(Locale.ROOT)
        if (!type.isNullOrEmpty()) keys.add(type)
        val name = canonicalVoiceText(account.name)
        for ((key, aliases) in ACCOUNT_ALIASES) {
            // "cash" is granted only on an exact type or name. Otherwise a name that ends in the
            // word cash next to another alias would also count as a plain cash account and make
            // cash queries ambiguous.
            if (key == "cash") {
                if (type == "cash" || name == "cash" || name == "كاش") keys.add(key)
            } else if (aliases.any { containsPhrase(name, it) }) {
                keys.add(key)
            }
        }
        return keys
    }

    /** Removes balance command wording, leaving only the account query. */
    fun balanceAccountQuery(transcript: String): String {
        // Patterns are tried in order on the canonical text. The first one whose capture group is
        // non-empty wins, and a match with an empty capture falls through to the next pattern.
        val canonical = canonicalVoiceText(transcript)
        val patterns = listOf(
            Regex("^(?:كم|كام|قد ايه)?\\s*(?:رصيدي|رصيد|الرصيد)(?:\\s+(?:في|علي|بتاع|ل))?\\s*(.*)$"),
            Regex("^(?:وريني|اعرض|شوف)?\\s*(?:رصيدي|رصيد|الرصيد)\\s*(.*)$"),
            Regex("(?:balance|how much(?: money)?(?: do i have)?)\\s+(?:in|on|of|for)\\s+(.+)$"),
            Regex("^balance\\s+(.+)$"),
            Regex("^(.+?)\\s+balance$"),
        )
        // Stays empty when no pattern matches. The generic check below then also maps that case to
        // an empty query.
        var q = ""
        for (p in patterns) {
            val match = p.find(canonical)
            if (match != null) {
                q = match.groupValues.getOrNull(1)?.trim().orEmpty()
                if (q.isNotEmpty()) break
            }
        }
        // Removes trailing and leading question words, such as "how much" and "please", that are
        // left around the account name.
        q = q.replace(Regex("\\s+(كام|كم|please)$"), "")
        q = q.replace(Regex("^(كام|كم)\\s+"), "").trim()
        // Repeated three times so stacked fillers such as "show me my the" are stripped one layer
        // per pass.
        repeat(3) { q = q.replace(Regex("^(?:what is|whats|show me|tell me|please|my|the)\\s+"), "").trim() }
        val generic = setOf(
            "", "كام", "كم", "الاجمالي", "اجمالي", "الاجماليه", "الكلي", "كله",
            "total", "all", "overall", "my total", "what is my", "what is", "my",
            "الرصيد الاجمالي", "اجمالي فلوسي", "total balance", "balance total", "توتال",
        )
        // An empty result means "no specific account": the caller treats it as a request for the
        // total balance.
        return if (q in generic) "" else q
    }

    /** Resolves a balance speech account without silently accepting weak alias-only matches. */
    fun resolveBalanceAccount(transcript: String, allAccounts: List<VoiceAccountRef>): BalanceAccountResolution {
        // Archived accounts are never candidates here. resolveVoiceTransaction looks at archived
        // cash accounts separately.
        val accounts = allAccounts.filter { !it.archived }
        val n = canonicalVoiceText(transcript)
        val query = balanceAccountQuery(transcript)
        val scores = mutableMapOf<Int, Int>()
        fun bump(account: VoiceAccountRef, score: Int) {
            scores[account.id] = maxOf(scores[account.id] ?: 0, score)
        }
        // Canonical forms of every alias term. An account whose whole name is an alias is matched
        // only through the alias scoring below, never as an exact name.
        val aliasTerms = ACCOUNT_ALIASES.flatMap { it.second }.map(::canonicalVoiceText).toSet()
        for (acc in accounts) {
            val exactName = canonicalVoiceText(acc.name)
            // Exact-name hits score 1000 plus the name length, so any exact-name match outranks
            // any alias hit (500 plus the term length). Among exact names, the longer one wins.
            // For example, "savings plus" at 1012 beats "savings" at 1007.
            if (exactName.length >= 2 && exactName !in aliasTerms && containsPhrase(n, exactName)) {
                bump(acc, exactName.length + 1000)
            }
        }
        var matchedAlias = ""
        var longestAlias = ""
        var unsupportedAlias = ""
        // Tracks three things: the longest alias heard at all, the longest alias that maps to an
        // existing account, and the longest alias with no matching account.
        for ((key, terms) in ACCOUNT_ALIASES) {
            for (term in terms) {
                if (containsPhrase(n, term)) {
                    if (term.length > longestAlias.length) {
                        longestAlias = term
                    }
                    // Recomputes the canonical keys for every account on each matched term. The
                    // cost grows with accounts times matched terms, which is small for spoken
                    // input.
                    val matches = accounts.filter { key in accountCanonicalKeys(it) }
                    if (matches.isEmpty()) {
                        // An alias that was heard but matches no account is remembered instead of
                        // ignored. This keeps a more specific unmatched wallet from being silently
                        // resolved to a shorter matching alias.
                        if (term.length > unsupportedAlias.length) unsupportedAlias = term
                        continue
                    }
                    if (term.length > matchedAlias.length) matchedAlias = term
                    matches.forEach { bump(it, term.length + 500) }
                }
            }
        }
        // Example: "balance" plus a two-word wallet alias that has no account, where only the
        // shorter plain "cash" matches an account. The unsupported alias is longer, so the result
        // is not_found with that alias rather than a weak cash match. Any exact-name score of 1000
        // or more skips this rule.
        if (scores.values.none { it >= 1000 } && unsupportedAlias.length > matchedAlias.length) {
            return BalanceAccountResolution(status = "not_found", query = unsupportedAlias)
        }
        // A bare "bank" query adds score 400 to bank-typed accounts. This is below alias scores,
        // so it only decides when no alias or name matched.
        if (query in listOf("البنك", "بنك", "bank", "the bank")) {
            accounts.forEach { acc -> if (acc.type?.lowercase(Locale.ROOT) == "bank") bump(acc, 400) }
        }
        // Ties at the top score give "ambiguous" with all tied accounts as candidates. distinctBy
        // guards against repeated ids in the input list.
        if (scores.isNotEmpty()) {
            val best = scores.values.max()
            val candidates = accounts.filter { scores[it.id] == best }.distinctBy { it.id }
            return if (candidates.size == 1) {
                BalanceAccountResolution("found", candidates[0], query, candidates)
            } else {
                BalanceAccountResolution("ambiguous", query = query, candidates = candidates)
            }
        }
        // With no score, the query text or else the longest alias heard becomes the not_found
        // label. When both are blank the request is for the total.
        val resolvedQuery = query.ifBlank { longestAlias }
        if (resolvedQuery.isBlank()) return BalanceAccountResolution("total")
        return BalanceAccountResolution(status = "not_found", query = resolvedQuery)
    }

    /**
     * The normalized transcript makes repeats that differ only in case, diacritics, punctuation or
     * digit script produce the same key, so the caller can drop duplicate recordings.
     */
    fun voiceDedupeKey(transcript: String, kind: String, amountMinor: Long, accountId: Int): String =
        "$kind|$amountMinor|$accountId|${normalizeForAccountMatch(transcript)}"

    /**
     * Resolves a recognized utterance into a useful balance query or a
     * complete transaction. A concrete account, exact amount, and clear
     * direction are required before recording. A cash-only utterance reuses an
     * archived cash account or asks for a new cash account.
     */
    fun resolveVoiceTransaction(transcript: String, accounts: List<VoiceAccountRef>): VoiceTransactionDecision {
        // Converts "got paid" to "received" before the word search, so the income word wins over
        // "paid", which is an expense word.
        val trimmed = transcript.trim()
        val n = canonicalVoiceText(trimmed).replace("got paid", "received")

        // Earliest position of any listed word, or -1. Comparing these positions decides which
        // direction was spoken first.
        fun firstIndex(words: List<String>): Int = words
            .map { commandWordIndex(n, it) }
            .filter { it >= 0 }
            .minOrNull() ?: -1

        val expenseAt = firstIndex(EXPENSE_WORDS)
        val incomeAt = firstIndex(INCOME_WORDS)
        val hasExpense = expenseAt >= 0
        val hasIncome = incomeAt >= 0
        if (!hasExpense && !hasIncome) {
            return VoiceTransactionDecision(
                action = if (parseVoiceCommand(trimmed).kind == "balance") "balance" else "unknown",
                description = trimmed,
            )
        }
        // The earlier word sets the kind, and a tie goes to expense. For example, in "spent ...
        // received", kind is "expense". Even so, the unclear_direction error below still fires.
        val kind = if (hasExpense && (!hasIncome || expenseAt <= incomeAt)) "expense" else "income"
        val amount = extractAmountMinor(trimmed)
        val balance = resolveBalanceAccount(trimmed, accounts)
        val account = balance.account
        fun error(kind: String, amount: Long?, account: VoiceAccountRef?, description: String, reason: String) =
            VoiceTransactionDecision("error", kind, amount, account, reason, description)
        // Even when both directions are heard, the error still reports the kind, amount and
        // account found, so the UI can show what was understood.
        if (hasExpense && hasIncome) return error(kind, amount, account, trimmed, "unclear_direction")
        // Collects distinct digit amounts from the raw text after digit normalization. Saying the
        // same number twice counts once, but "50" and "60" give two values and the amount is
        // rejected as ambiguous. A thousands comma keeps "1,250" one value.
        val arabicOrLatinNumbers = Regex("""\d+(?:,\d+)*(?:\.\d{1,2})?""").findAll(normalizeDigits(trimmed))
            .map { Math.round(it.value.replace(",", "").toDouble() * 100) }.toSet()
        // Number words are not counted here, so a digit amount together with a spoken number word
        // passes this check.
        if (arabicOrLatinNumbers.size > 1) return error(kind, amount, account, trimmed, "ambiguous_amount")
        if (amount == null || amount <= 0) return error(kind, amount, account, trimmed, "missing_amount")
        if (balance.status == "ambiguous") return error(kind, amount, account, trimmed, "ambiguous_account")

        // Recomputes the exact-name matches independently of resolveBalanceAccount, so two
        // accounts named in one utterance are caught even when one of them scores higher.
        val aliasTokens = ACCOUNT_ALIASES.flatMap { it.second }.map { canonicalVoiceText(it) }.toSet()
        val matchedDistinctAccounts = accounts.filter { account ->
            val name = canonicalVoiceText(account.name)
            !account.archived && name.length >= 2 && name !in aliasTokens && containsPhrase(n, name)
        }
        // Pairs each alias key with the canonical term that matched, so overlapping terms can be
        // filtered by text containment.
        val aliasMatches = ACCOUNT_ALIASES.flatMap { (key, terms) ->
            terms.filter { containsPhrase(n, it) }.map { key to canonicalVoiceText(it) }
        }
        // Drop alias matches that are contained in a longer matched alias.
        val concreteAliases = aliasMatches.filter { candidate ->
            aliasMatches.none { other -> other.second != candidate.second && other.second.contains(candidate.second) }
        }.map { it.first }.toSet()
        // True only when the only concrete alias heard is plain cash and no account was named.
        // This is the case that may reuse or create a cash account.
        val isCashUtterance = concreteAliases == setOf("cash") && matchedDistinctAccounts.isEmpty()
        // not_found here means no active account matched. A cash-only utterance is still recorded;
        // anything else becomes account_not_found.
        if (balance.status == "not_found") {
            if (!isCashUtterance) return error(kind, amount, account, trimmed, "account_not_found")
            // The archived cash account with the lowest id is picked, so repeated calls always
            // choose the same account to unarchive.
            val archivedCash = accounts.filter { it.archived && isExactCashAccount(it) }.minByOrNull { it.id }
            if (archivedCash != null) {
                return VoiceTransactionDecision(
                    action = "auto",
                    kind = kind,
                    amountMinor = amount,
                    account = archivedCash,
                    description = trimmed,
                    dedupeKey = voiceDedupeKey(trimmed, kind, amount, archivedCash.id),
                    unarchiveAccount = true,
                )
            }
            // No account id exists yet, so the dedupe key uses the literal "cash-new" in place of
            // the id.
            return VoiceTransactionDecision(
                action = "auto",
                kind = kind,
                amountMinor = amount,
                description = trimmed,
                dedupeKey = "$kind|$amount|cash-new|${normalizeForAccountMatch(trimmed)}",
                createCashAccount = true,
            )
        }
        // Reached when status is "total": the speech named no account at all.
        if (account == null) return error(kind, amount, account, trimmed, "missing_account")
        // Two distinct named accounts in one utterance block recording, even though the balance
        // resolution picked one of them.
        if (matchedDistinctAccounts.map { it.id }.distinct().size > 1) {
            return error(kind, amount, account, trimmed, "ambiguous_account")
        }
        // Several alias keys are accepted only if one active account carries all of them.
        // Otherwise the utterance points at different wallets.
        if (concreteAliases.size > 1 && accounts.none { account ->
                !account.archived && concreteAliases.all { it in accountCanonicalKeys(account) }
            }) {
            return error(kind, amount, account, trimmed, "ambiguous_account")
        }
        return VoiceTransactionDecision(
            action = "auto",
            kind = kind,
            amountMinor = amount,
            account = account,
            description = trimmed,
            dedupeKey = voiceDedupeKey(trimmed, kind, amount, account.id),
        )
    }

    /**
     * kind is one of "balance", "expense", "income" or "unknown". amountMinor is null when no
     * amount was heard.
     */
    data class VoiceCommand(val kind: String, val amountMinor: Long?, val description: String)

    /**
     * balanceMinor is in minor units. archived accounts are skipped by matching and may be revived
     * by a cash-only transaction.
     */
    data class VoiceAccountRef(
        val id: Int,
        val name: String,
        val type: String?,
        val balanceMinor: Long,
        val archived: Boolean = false,
    )

    /**
     * action is "auto", "error", "balance" or "unknown". reason is set only on errors.
     * createCashAccount and unarchiveAccount tell the caller what to do before recording.
     */
    data class VoiceTransactionDecision(
        val action: String,
        val kind: String? = null,
        val amountMinor: Long? = null,
        val account: VoiceAccountRef? = null,
        val reason: String? = null,
        val description: String = "",
        val dedupeKey: String = "",
        val createCashAccount: Boolean = false,
        val unarchiveAccount: Boolean = false,
    )

    /**
     * status is "found", "ambiguous", "not_found" or "total". account is set only for "found", and
     * candidates lists the tied accounts when the result is ambiguous.
     */
    data class BalanceAccountResolution(
        val status: String,
        val account: VoiceAccountRef? = null,
        val query: String = "",
        val candidates: List<VoiceAccountRef> = emptyList(),
    )

    /** Converts Arabic-Indic and Extended Arabic-Indic digits and Arabic separators to ASCII. */
    fun normalizeDigits(text: String): String {
        val builder = StringBuilder(text.length)
        for (c in text) {
            val mapped = when (c) {
                in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
                in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
                '\u066B' -> '.'
                '\u066C' -> ','
                else -> c
            }
            builder.append(mapped)
        }
        return builder.toString()
    }

    /** Parses a non-negative decimal string into minor units (cents). Returns null when invalid. */
    fun parseAmountMinor(raw: String?): Long? {
        // Null, empty and whitespace-only input all give null.
        if (raw.isNullOrBlank()) return null
        // Commas and spaces are removed, so "1,250.5" becomes "1250.5". Only one trailing currency
        // word is stripped.
        val s = normalizeDigits(raw).trim()
            .replace(",", "").replace(" ", "").removeSuffix("EGP").removeSuffix("جنيه").trim()
        // Rejects signs, letters and a bare or trailing dot. "12." and ".5" both give null.
        if (!Regex("\\d+(\\.\\d+)?").matches(s)) return null
        val parts = s.split(".")
        val whole = parts[0].toLongOrNull() ?: return null
        // Amounts above 100 billion in major units give null. This keeps the later multiplication
        // by 100 far below the Long limit.
        if (whole > 100_000_000_000L) return null
        // Example: "12.3" gives 30, "12.34" gives 34, and "12.345" gives 34, then 35 because the
        // third digit is at least 5, for a total of 1235 minor units.
        val fracMinor = if (parts.size == 2) {
            val f = parts[1]
            when {
                f.length == 1 -> f.toLong() * 10
                f.length == 2 -> f.toLong()
                else -> {
                    val two = f.substring(0, 2).toLong()
                    val third = f[2]
                    if (third >= '5') two + 1 else two // round half up, do not truncate
                }
            }
        } else {
            0L
        }
        val minor = whole * 100 + fracMinor
        // Zero amounts, such as "0" or "0.00", give null. The result is never zero or negative.
        return if (minor > 0) minor else null
    }

    /**
     * A single prefixed letter attached to a number word is removed only when the rest is a known
     * number or multiplier word. Other words keep their first letter.
     */
    private fun numberToken(token: String): String {
        if (token.length > 1 && token[0] in "وبل") {
            val stripped = token.substring(1)
            if (AR_NUMBER_WORDS.containsKey(stripped) || AR_MULTIPLIERS.containsKey(stripped)) return stripped
        }
        return token
    }

    /** Extracts a positive EGP amount in minor units (cents), or null when absent/garbage. */
    fun extractAmountMinor(transcript: String): Long? {
        // Parses canonical text, so spoken English or transliterated number words and Arabic-Indic
        // digits are already in their table form.
        val n = canonicalVoiceText(transcript)
        // Only the first digit run is used, with an optional Arabic or English hundred, thousand or
        // million word after it. For example, "5 الف" gives 500 minor units times 1000, which is 500000.
        val directRegex = Regex("(\\d[\\d,]*(?:\\.\\d+)?)\\s*(الاف|الف|مليون|ملايين|hundred\\b|thousand\\b|million\\b)?")
        directRegex.find(n)?.let { m ->
            val base = parseAmountMinor(m.groupValues[1])
            if (base != null) {
                val mul = when (m.groupValues[2]) {
                    "hundred" -> 100L
                    "الف", "الاف", "thousand" -> 1000L
                    "مليون", "ملايين", "million" -> 1_000_000L
                    else -> 1L
                }
                return base * mul
            }
        }
        // Word parsing keeps two values: total holds finished groups closed by a multiplier, and
        // current holds the group still being built.
        var total = 0L
        var current = 0L
        var sawNumber = false
        for (raw in n.split(" ").filter { it.isNotEmpty() }) {
            val t = numberToken(raw)
            val simple = AR_NUMBER_WORDS[t] ?: EN_NUMBER_WORDS[t]
            val mul = AR_MULTIPLIERS[t] ?: EN_MULTIPLIERS[t]
            when {
                simple != null -> { current += simple; sawNumber = true }
                // "hundred" multiplies the current group, and a bare "hundred" counts as one
                // hundred. For example, "three hundred" gives current 300.
                t == "hundred" -> { if (current == 0L) current = 1L; current *= 100; sawNumber = true }
                // Example: "twenty five thousand three hundred" gives current 25, then total
                // 25000, then current 300. After the loop that makes 25300, which is 2530000 minor
                // units.
                mul != null -> { if (current == 0L) current = 1L; total += current * mul; current = 0L; sawNumber = true }
                // Connectors and currency words are skipped only after a number has started. This
                // lets "five pounds and ten" continue parsing.
                sawNumber && t in setOf("و", "and", "جنيه", "جنيها", "pound", "pounds", "egp") -> Unit
                // Words before the first number are ignored. The first unrelated word after a
                // number ends parsing, so later numbers are not added in.
                !sawNumber -> Unit
                else -> break
            }
        }
        // The open group is added here, because the loop only moves current into total when a
        // multiplier appears.
        total += current
        // Word amounts are whole units, so the result is multiplied by 100 to get minor units.
        // Zero results give null.
        return if (sawNumber && total > 0) total * 100 else null
    }

    // Latin-only words match on whole-word boundaries; anything else matches as a substring.
    private fun commandWordIndex(text: String, word: String): Int {
        // The word is canonicalized like the text, so transliterated and English forms meet the
        // same normalized spelling.
        val needle = canonicalVoiceText(word)
        if (needle.isEmpty()) return -1
        // For Latin words, the index is measured in the space-padded text. It is used only to
        // compare positions and to test for presence.
        return if (needle.all { it in 'a'..'z' || it == ' ' }) {
            val i = (" $text ").indexOf(" $needle ")
            if (i >= 0) i else -1
        } else {
            // The substring match lets Arabic words match with attached prefixes or suffixes.
            text.indexOf(needle)
        }
    }

    /**
     * Parses a transcript into a structured command. Balance wins when no amount
     * is spoken; otherwise expense, then income, then balance.
     */
    fun parseVoiceCommand(transcript: String): VoiceCommand {
        // Uses the same normalization and the same "got paid" rewrite as resolveVoiceTransaction,
        // so both functions read a transcript the same way.
        val trimmed = transcript.trim()
        val n = canonicalVoiceText(trimmed).replace("got paid", "received")
        val amount = extractAmountMinor(trimmed)
        val hasBalance = BALANCE_WORDS.any { commandWordIndex(n, it) >= 0 }
        // Example: "balance" with no amount gives "balance". "pay 50 from balance" has an amount,
        // so expense is checked first and wins.
        val kind = when {
            hasBalance && amount == null -> "balance"
            EXPENSE_WORDS.any { commandWordIndex(n, it) >= 0 } -> "expense"
            INCOME_WORDS.any { commandWordIndex(n, it) >= 0 } -> "income"
            hasBalance -> "balance"
            else -> "unknown"
        }
        return VoiceCommand(kind, amount, trimmed)
    }

    /**
     * Unlike the cash check in accountCanonicalKeys, this applies only digit and Arabic-letter
     * normalization, not the transliteration step.
     */
    fun isExactCashAccount(account: VoiceAccountRef): Boolean {
        val normalizedName = normalizeForAccountMatch(account.name)
        val type = account.type?.trim()?.lowercase(Locale.ROOT)
        return type == "cash" || normalizedName == "cash" || normalizedName == "كاش"
    }
}
