/*
 * Turns the text of a bank or wallet notification into posting hints: which providers it names,
 * which of the user's accounts it most likely belongs to, a category from a hashtag or a
 * ride-hailing merchant, and whether it refers to a given account number. Text is first reduced by
 * normalizeName so that containsPhrase can match whole tokens. mentionedBanks uses that to list
 * the named providers, and scoreAccounts combines those providers with a Parsed result and the
 * account list to rank accounts. The object keeps no state, so its functions can be called in any
 * order.
 */
package com.brinero.app

object BankAutoPost {

    data class Command(val name: String, val arg: String)
    /**
     * Several entries may share a key. In scoreAccounts, a type other than "bank", "other" or null
     * is compared directly with account types.
     */
    data class BankAlias(val key: String, val enName: String, val arName: String, val aliases: List<String>, val type: String?)

    /**
     * Amounts and balances are in minor units, so scoreAccounts reads an amountMinor of 150000 as
     * 1500 whole units. The direction is only acted on when it is "income" or "expense".
     */
    data class Parsed(
        val amountMinor: Long?,
        val direction: String?,
        val senderHint: String?,
        val maskedSuffix: String?,
        val bankKey: String?,
        val balanceAfterMinor: Long?,
        val occurredAt: Long,
        val parseStatus: String
    )

    data class AccountInfo(
        val id: Long,
        val name: String,
        val type: String,
        val identifier: String?,
        val archived: Boolean,
        val currency: String,
        val balanceMinor: Long
    )

    /**
     * The score is the strongest single piece of evidence found, not a sum. A score of 0 means the
     * account was ruled out or nothing matched.
     */
    private data class Scored(val account: AccountInfo, val score: Int)

    /**
     * Returns only the first hashtag's text, up to the next whitespace, so "#food lunch #work"
     * gives "food". A text with no "#" followed by a non-space character gives null.
     */
    fun categoryNameFromHashtags(text: String): String? {
        return Regex("#(\\S+)").find(text)?.groupValues?.get(1)
    }

    /**
     * Folds Arabic letter variants to one form, drops tatweel, and turns brackets and every other
     * character outside a-z, 0-9 and the Arabic block into spaces, then collapses them. For
     * example, "alex-bank (main)" becomes "alex bank main".
     */
    fun normalizeName(text: String) = text
        .replace("إ", "ا").replace("أ", "ا").replace("آ", "ا")
        .replace("ى", "ي").replace("ة", "ه")
        .replace("ـ", "")
        .replace(Regex("[()\\[\\]{}]"), " ")
        .replace(Regex("""[^a-z0-9\u0600-\u06FF]+"""), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * Padding both sides with spaces means only whole tokens match. "nbe" is found in "nbe misr"
     * but not in "nbex".
     */
    fun containsPhrase(normalizedHaystack: String, normalizedNeedle: String) =
        (" $normalizedHaystack ").contains(" $normalizedNeedle ")

    fun mentionedBanks(normalizedText: String, packageName: String): List<BankAlias> {
        val pkg = packageName.lowercase()
        val b = parserBanks()
        val hits = mutableListOf<BankAlias>()
        // Each check fires when a phrase from the matching parserBanks() list appears as a whole
        // phrase in the text, or, for some providers, when the lowercased package name contains a
        // fragment. The order of these checks is the order of the result, which scoreAccounts
        // relies on when it falls back to the first entry.
        if (b.nbe.any { containsPhrase(normalizedText, it) } || pkg.contains("nbe")) hits += BankAlias("nbe", "NBE", "بنك مصر", listOf("nbe", "misr", "بنك مصر", "nbe misr", "بنك مصر الأهلي", "البنك الأهلي", "البنك الاهلي"), "bank")
        if (b.sabb.any { containsPhrase(normalizedText, it) } || pkg.contains("sabb")) hits += BankAlias("sabb", "SABB", "بنك saib الجزائري", listOf("sabb", "saib", "بنك saib الجزائري", "saib bank"), "bank")
        if (b.nca.any { containsPhrase(normalizedText, it) } || pkg.contains("nca")) hits += BankAlias("nca", "NCA", "البنك الأهلي", listOf("nca", "البنك الأهلي", "البنك الاهلي", "alkreen", "البنك الأهلي الجديد"), "bank")
        if (b.cib.any { containsPhrase(normalizedText, it) } || pkg.contains("cib")) hits += BankAlias("cib", "CIB", "البنك التجاري الدولي", listOf("cib", "البنك التجاري الدولي", "بنك cib", "cib bank"), "bank")
        if (b.qnb.any { containsPhrase(normalizedText, it) } || pkg.contains("qnb")) hits += BankAlias("qnb", "QNB", "بنك قطر الوطني", listOf("qnb", "بنك qnb", "qnb alahli", "qnb egypt"), "bank")
        if (b.aaib.any { containsPhrase(normalizedText, it) } || pkg.contains("aaib")) hits += BankAlias("aaib", "AAIB", "البنك العربي الأفريقي", listOf("aaib", "arab african", "arab african international bank", "البنك العربي الأفريقي"), "bank")
        if (b.bisb.any { containsPhrase(normalizedText, it) } || pkg.contains("bisb")) hits += BankAlias("bisb", "BISB", "بنك مصر إيران", listOf("bisb", "مصر إيران", "faisal bank", "بنك فيصل"), "bank")
        if (b.hsbc.any { containsPhrase(normalizedText, it) } || pkg.contains("hsbc")) hits += BankAlias("hsbc", "HSBC", "إتش إس بي سي", listOf("hsbc", "إتش إس بي سي", "بنك hsbc"), "bank")
        if (b.adib.any { containsPhrase(normalizedText, it) } || pkg.contains("adib")) hits += BankAlias("adib", "ADIB", "مصرف أبوظبي الإسلامي", listOf("adib", "abu dhabi islamic", "مصرف أبوظبي الإسلامي"), "bank")
        if (b.sib.any { containsPhrase(normalizedText, it) } || pkg.contains("sib")) hits += BankAlias("sib", "SIB", "البنك الصناعي", listOf("sib", "saudi investment bank", "البنك الصناعي"), "bank")
        if (b.fab.any { containsPhrase(normalizedText, it) } || pkg.contains("fab") || pkg.contains("emiratesnbd")) hits += BankAlias("fab", "FAB", "بنك أبوظبي الأول", listOf("fab", "first abu dhabi", "بنك فاب", "بنك أبوظبي الأول"), "bank")
        if (b.tnc.any { containsPhrase(normalizedText, it) } || pkg.contains("tnc")) hits += BankAlias("tnc", "TNC", "البنك المصري لتنمية الصادرات", listOf("tnc", "تنمية الصادرات", "البنك المصري لتنمية الصادرات", "tanmia"), "bank")
        if (b.alex.any { containsPhrase(normalizedText, it) } || pkg.contains("alex")) hits += BankAlias("alex", "Alex Bank", "البنك الإسكندري", listOf("alex bank", "البنك الإسكندري", "الإسكندري", "الاسكندري", "إسكندري"), "bank")
        if (b.qnb.any { containsPhrase(normalizedText, it) } || b.aaib.any { containsPhrase(normalizedText, it) } || b.bisb.any { containsPhrase(normalizedText, it) }) {
            hits += BankAlias("qnb", "Arab Bank", "البنك العربي", listOf("arab", "arab bank", "البنك العربي", "banque arabe", "banque arabe d'égypte", "arab banking corporation"), "bank")
        }
        if (b.bankMisr.any { containsPhrase(normalizedText, it) } || pkg.contains("bankmisr")) hits += BankAlias("nbe", "Bank of Alexandria", "بنك الإسكندرية", listOf("banka", "bank of alexandria", "بنك الإسكندرية", "بنك الاسكندريه"), "bank")
        if (b.visa.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Visa", "فيزا", listOf("visa", "فيزا"), "bank")
        if (b.mastercard.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Mastercard", "ماستركارد", listOf("mastercard", "ماستركارد"), "bank")
        if (b.nawy.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Nawy", "ناوي", listOf("nawy", "ناوي"), "bank")
        if (b.vodafone.any { containsPhrase(normalizedText, it) } || pkg.contains("vodafone")) hits += BankAlias("other", "Vodafone Wallet", "فودافون كاش", listOf("vodafone wallet", "vodafone cash", "فودافون كاش"), "other")
        if (b.orange.any { containsPhrase(normalizedText, it) } || pkg.contains("orange")) hits += BankAlias("other", "Orange Wallet", "أورانج كاش", listOf("orange wallet", "orange cash", "أورانج كاش", "محفظة أورانج"), "orange_cash")
        if (b.aman.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Aman", "أمان", listOf("aman", "أمان"), "other")
        if (b.escore.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "E-Score", "استكور", listOf("escore", "e score", "استكور", "e-score"), "other")
        if (b.isda.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Isda", "إسدا", listOf("isda", "إسدا"), "other")
        if (b.rasala.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Rasala", "راسلة", listOf("راسلة", "rasala"), "other")
        if (b.halanet.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Halanet", "حالنا", listOf("حالنا", "halanet"), "other")
        if (b.bedaya.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Bedaya", "بداية", listOf("bedaya", "بداية"), "other")
        if (b.fawry.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Fawry", "فوري", listOf("fawry", "فوري", "فاوري"), "other")
        if (b.coolpay.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "CoolPay", "كول باي", listOf("coolpay", "cool pay", "كول باي"), "other")
        if (b.meeza.any { containsPhrase(normalizedText, it) }) hits += BankAlias("other", "Meeza", "ميزة", listOf("meeza", "ميزة"), "other")
        // Deduplication uses the key plus the lowercased names, so two entries that share a key
        // but carry different names are both kept.
        return hits.distinctBy { it.key + ":" + (it.enName + it.arName).lowercase() }
    }

    /**
     * Archived accounts never receive a score. Each visible account takes the maximum of several
     * independent signals, so one strong clue decides its rank, and the list is returned highest
     * score first.
     */
    private fun scoreAccounts(parsed: Parsed, rawText: String, accounts: List<AccountInfo>, packageName: String): List<Scored> {
        val visible = accounts.filter { !it.archived }
        val normalizedText = normalizeName(rawText)
        val banks = mentionedBanks(normalizedText, packageName)
        val bankKey = parsed.bankKey
        // Prefers the provider whose key equals the parsed bankKey and otherwise takes the first
        // one mentioned. It is null only when no provider was named.
        val derivedBank = banks.firstOrNull { it.key == bankKey } ?: banks.firstOrNull()
        // These keyword checks run on the raw text without case sensitivity, not on the normalized
        // text.
        val mentionsWallet = Regex("(wallet|محفظة|محفظتك)", RegexOption.IGNORE_CASE).containsMatchIn(rawText)
        val mentionsAccount = Regex("(account|card|حساب|بطاقة|بنك|bank)", RegexOption.IGNORE_CASE).containsMatchIn(rawText)
        val bankTypes = setOf("bank", "instapay")
        val bankAccounts = visible.filter { it.type in bankTypes }
        val isCardAlert = Regex("(\\bcard\\b|بطاقة|البطاقة)", RegexOption.IGNORE_CASE).containsMatchIn(rawText)
        // When every named provider has the key "instapay", the provider filter below is skipped
        // for bank-type accounts, and the fallback block still runs.
        val onlyInstaPayBanks = banks.isNotEmpty() && banks.all { it.key == "instapay" }
        val walletTypes = setOf("orange_cash", "vodafone_cash", "etisalat_cash", "we_pay")
        val walletAccounts = visible.filter { it.type in walletTypes }
        return visible.map { account ->
            val nameNormalized = normalizeName(account.name)

            // A card alert never belongs to a wallet unless a mentioned provider has the wallet's type.
            if (isCardAlert && account.type in walletTypes && banks.none { it.type == account.type }) {
                return@map Scored(account, 0)
            }

            // When banks are named, accounts that match none of them are ruled out.
            if (banks.isNotEmpty() && !(onlyInstaPayBanks && account.type in bankTypes)) {
                // An account survives if an alias of three or more normalized characters appears
                // as a phrase in its name, or if its type equals a provider's specific type.
                val matchesBank = banks.any { bank ->
                    bank.aliases.any { alias -> val a = normalizeName(alias); a.length >= 3 && containsPhrase(nameNormalized, a) } ||
                        (bank.type != null && bank.type != "bank" && bank.type != "other" && account.type == bank.type)
                }
                if (!matchesBank) {
                    return@map Scored(account, 0)
                }
            }

            val accountId = account.identifier.orEmpty()
            val digitsOnlyValue = accountId.replace(Regex("\\D"), "")
            // For example, a maskedSuffix of "1234" and an identifier "EG-00981234" give the
            // digits "00981234", which end in "1234", so the score is 100. Fewer than four digits
            // never matches.
            var score = if (parsed.maskedSuffix != null && digitsOnlyValue.length >= 4 && digitsOnlyValue.endsWith(parsed.maskedSuffix)) 100 else 0

            if (digitsOnlyValue.length >= 4) {
                // Strip links, dates, times, hotlines and reference numbers so their digits are not taken for account digits.
                val searchableText = rawText
                    .replace(Regex("https?://\\S+|www\\.\\S+", RegexOption.IGNORE_CASE), " ")
                    .replace(Regex("\\b\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}\\b"), " ")
                    .replace(Regex("\\b\\d{1,2}[-/]\\d{1,2}[-/]\\d{2,4}\\b"), " ")
                    .replace(Regex("\\b\\d{1,2}:\\d{2}(?::\\d{2})?\\b"), " ")
                    .replace(Regex("(للمزيد\\s*)?(اتصل\\s*ب|call|hotline|الخط الساخن)\\s*[:#]?\\s*\\d{3,6}\\b", RegexOption.IGNORE_CASE), " ")
                    .replace(Regex("(reference|ref\\.?|txn|transaction\\s+(id|no\\.?|number)|رقم\\s*(المعاملة|العملية)|الرقم المرجعي|مرجعي)\\s*[:#]?\\s*[A-Za-z0-9][A-Za-z0-9-]{3,}", RegexOption.IGNORE_CASE), " ")
                // This is the amount in whole units, truncated. With an amountMinor of 150000, a
                // "1500" in the text is not taken for account digits.
                val validAmount = parsed.amountMinor?.div(100)?.toString()
                val numberMatches = Regex("\\d{4,}").findAll(searchableText).map { it.value }
                // Any run of four or more digits that ends the account's digits counts. With
                // account digits "00981234", either "1234" or "981234" in the text matches.
                val foundMatch = numberMatches.firstOrNull { number -> validAmount != number && digitsOnlyValue.endsWith(number) }
                if (foundMatch != null) score = maxOf(score, 100)
            }
            if (!account.identifier.isNullOrBlank() && account.identifier.length >= 4) {
                // An all-digit identifier must not be touching other digits, so "1234" is not
                // found inside "112345". An identifier containing other characters is matched as a
                // plain substring.
                val exactMatch = if (account.identifier.all { it.isDigit() }) Regex("(?<!\\d)" + Regex.escape(account.identifier) + "(?!\\d)").containsMatchIn(rawText) else rawText.contains(account.identifier)
                if (exactMatch) score = maxOf(score, 90)
            }
            // Requires the normalized account name to have at least three characters and to appear
            // as a whole phrase in the normalized message.
            if (nameNormalized.length >= 3 && containsPhrase(normalizedText, nameNormalized)) score = maxOf(score, 80)
            for (bank in banks) {
                // An alias found in the account's name gives 70. An account whose type equals a
                // provider's specific type gives 60.
                if (bank.aliases.any { alias -> val a = normalizeName(alias); a.length >= 3 && containsPhrase(nameNormalized, a) }) score = maxOf(score, 70)
                if (bank.type != null && bank.type != "bank" && bank.type != "other" && account.type == bank.type) score = maxOf(score, 60)
            }
            if (parsed.balanceAfterMinor != null && parsed.amountMinor != null) {
                // For example, a balance of 500000 with an expense of 20000 and a balanceAfter of
                // 480000 satisfies 500000 − 20000 = 480000 and gives 65. Any other direction
                // yields a delta of 0, so this signal is skipped.
                val balanceDelta = when (parsed.direction) { "income" -> parsed.amountMinor; "expense" -> -parsed.amountMinor; else -> 0L }
                if (balanceDelta != 0L && account.balanceMinor + balanceDelta == parsed.balanceAfterMinor) score = maxOf(score, 65)
            }
            // Fallbacks used only when no specific bank was identified.
            if (derivedBank == null || onlyInstaPayBanks) {
                // Applies only when exactly one visible bank-type account exists, so a generic
                // mention of an account or card cannot be split between two banks.
                if (mentionsAccount && bankAccounts.size == 1 && account.type in bankTypes) score = maxOf(score, 50)
                val isInstantTransfer = Regex("(تحويل لحظي|instant transfer|\\bipn\\b|instapay|إنستا ?باي|انستا ?باي)", RegexOption.IGNORE_CASE).containsMatchIn(rawText)
                if ((onlyInstaPayBanks || isInstantTransfer) && !mentionsWallet && bankAccounts.size == 1 && account.type in bankTypes && parsed.direction in setOf("income", "expense")) score = maxOf(score, 50)
                // A wallet mention points to the only wallet-type account, if there is exactly
                // one.
                if (mentionsWallet && walletAccounts.size == 1 && account.id == walletAccounts[0].id) score = maxOf(score, 50)
                val isSoleCandidate = if (mentionsAccount) account.type in bankTypes else if (mentionsWallet) account.type in setOf("orange_cash", "vodafone_cash", "etisalat_cash", "we_pay", "instapay") else false
                // Applies only when the user has a single visible account that no other signal
                // matched and whose kind fits what the text mentions.
                if (visible.size == 1 && score == 0 && isSoleCandidate) score = maxOf(score, 45)
            }
            Scored(account, score)
        }.sortedByDescending { it.score }
    }

    /**
     * Returns "Transportation" only for expenses that mention one of the listed ride-hailing
     * names, and null otherwise.
     */
    fun merchantCategoryName(type: String, description: String?, rawText: String): String? {
        if (type != "expense") return null
        val rideAppRegex = Regex("\\b(didi|uber)\\b", RegexOption.IGNORE_CASE)
        val rideAppArabicRegex = Regex("(ديدي|أوبر|اوبر)")
        // In the description, any whole-word Latin spelling or any Arabic spelling is enough.
        if (description?.let { rideAppRegex.containsMatchIn(it) || rideAppArabicRegex.containsMatchIn(it) } == true) return "Transportation"
        val contextRegex = Regex("(used at|purchase at|paid at|payment at|charged at|لدى|لدي)\\s+(didi|uber|ديدي|أوبر|اوبر)", RegexOption.IGNORE_CASE)
        // In the raw text, a Latin name needs a preceding "used at" or "paid at" style phrase,
        // while an Arabic spelling matches anywhere.
        return if (contextRegex.containsMatchIn(rawText) || rideAppArabicRegex.containsMatchIn(rawText)) "Transportation" else null
    }

    /**
     * Account numbers with fewer than four digits never match.
     */
    fun messageNamesWorkAccount(text: String, workAccountNumber: String): Boolean {
        val digits = workAccountNumber.replace(Regex("\\D"), "")
        if (digits.length < 4) return false
        // Arabic-Indic digits are mapped to ASCII digits.
        val normalized = text.map { c -> if (c.code in 0x0660..0x0669) (c.code - 0x0660 + '0'.code).toChar() else c }.joinToString("")
        // Six or more digits are checked against all digits of the message joined together, so "12
        // 34 56" contains "123456".
        if (digits.length >= 6 && normalized.replace(Regex("\\D"), "").contains(digits)) return true
        val suffix = digits.takeLast(4)
        // Otherwise the last four digits must follow two or more mask characters, as in "**1234",
        // or follow an account keyword within 24 non-digit characters, as in "account no. 1234".
        // In both cases the four digits must not be followed by another digit.
        return Regex("(?:[*xX•·]{2,})\\s*$suffix(?!\\d)").containsMatchIn(normalized) ||
            Regex("(?:حساب|account|a/c|محفظة|wallet|رقم)[^\\d]{0,24}$suffix(?!\\d)", RegexOption.IGNORE_CASE).containsMatchIn(normalized)
    }
}
