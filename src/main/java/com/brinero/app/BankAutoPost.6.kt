/*
 * Detects when two bank or wallet notifications describe the same money movement and decides which
 * pending review rows repeat an earlier one. parse turns a notification title and body into a
 * Parsed record. The dedupe functions compare such records, or build string keys from them, using
 * references, balances, masked account suffixes, counterparties, text and posting time. dedupeKeys
 * produces the keys to store and dedupeLookupKeys the wider set to search with. All functions are
 * stateless apart from the fixed BANKS table and can be called in any order.
 */
package com.brinero.app

import java.util.Calendar
import kotlin.math.abs

object BankAutoPost {

    /**
     * Every field is filled by parse from one notification. The comparison code treats a null
     * field as unknown and skips any check that needs it, so a missing field never counts as a
     * conflict.
     */
    data class Parsed(
        val amountMinor: Long?,
        val direction: String, // expense | income | transfer | unknown
        val maskedSuffix: String?,
        val balanceAfterMinor: Long?,
        val reference: String?,
        val description: String?,
        val bankDisplay: String?,
        val dateMillis: Long?,
        val channelHint: BankEventKind,
    )

    /**
     * isGenericParty also reads display, so a counterparty that normalizes to any bank's display
     * name counts as generic.
     */
    data class BankAlias(val token: String, val display: String, val cls: BankClass)

    /**
     * Several tokens can share one display name, which lets short forms and full names resolve to
     * the same bank or wallet. Both banks and wallets live in this one list and are told apart
     * only by cls.
     */
    private val BANKS = listOf(
        // Major state & private banks
        BankAlias("nbe", "National Bank of Egypt", BankClass.EGYPT_BANK),
        BankAlias("national bank of egypt", "National Bank of Egypt", BankClass.EGYPT_BANK),
        BankAlias("bank misr", "Banque Misr", BankClass.EGYPT_BANK),
        BankAlias("banque misr", "Banque Misr", BankClass.EGYPT_BANK),
        BankAlias("cbe", "Commercial International Bank (CIB)", BankClass.EGYPT_BANK),
        BankAlias("commercial international bank", "CIB", BankClass.EGYPT_BANK),
        BankAlias("cib", "CIB", BankClass.EGYPT_BANK),
        BankAlias("misr", "Banque Misr", BankClass.EGYPT_BANK),
        BankAlias("ahly", "NBE", BankClass.EGYPT_BANK),
        BankAlias("aahly", "NBE", BankClass.EGYPT_BANK),
        BankAlias("national bank", "NBE", BankClass.EGYPT_BANK),
        BankAlias("egyptian arab land bank", "EALB", BankClass.EGYPT_BANK),
        BankAlias("arab land bank", "EALB", BankClass.EGYPT_BANK),
        BankAlias("qnb", "QNB Alahli", BankClass.EGYPT_BANK),
        BankAlias("qnb al ahli", "QNB Alahli", BankClass.EGYPT_BANK),
        BankAlias("qnb alahli", "QNB Alahli", BankClass.EGYPT_BANK),
        BankAlias("qatar national bank", "QNB Alahli", BankClass.EGYPT_BANK),
        BankAlias("abc", "ABC Bank", BankClass.EGYPT_BANK),
        BankAlias("arab banking", "ABC Bank", BankClass.EGYPT_BANK),
        BankAlias("hsbc", "HSBC Egypt", BankClass.EGYPT_BANK),
        BankAlias("unity", "Attijariwafa Unity", BankClass.EGYPT_BANK),
        BankAlias("unity bank", "Attijariwafa Unity", BankClass.EGYPT_BANK),
        BankAlias("aaib", "Arab African International Bank", BankClass.EGYPT_BANK),
        BankAlias("arab african international", "Arab African International Bank", BankClass.EGYPT_BANK),
        BankAlias("credit agricole", "Credit Agricole Egypt", BankClass.EGYPT_BANK),
        BankAlias("emirates nbd", "Emirates NBD Egypt", BankClass.EGYPT_BANK),
        BankAlias("mybank", "MyBank (Emirates NBD)", BankClass.EGYPT_BANK),
        BankAlias("el meezan", "El Meezan Bank", BankClass.EGYPT_BANK),
        BankAlias("elmeezan", "El Meezan Bank", BankClass.EGYPT_BANK),
        BankAlias("burgan", "Burgan Bank Egypt", BankClass.EGYPT_BANK),
        BankAlias("burgan bank", "Burgan Bank Egypt", BankClass.EGYPT_BANK),
        BankAlias("faisal islamic bank egypt", "Faisal Islamic Bank (Egypt)", BankClass.EGYPT_BANK),
        BankAlias("fibe", "Faisal Islamic Bank (Egypt)", BankClass.EGYPT_BANK),
        BankAlias("suez canal bank", "Suez Canal Bank", BankClass.EGYPT_BANK),
        BankAlias("sCB", "Suez Canal Bank", BankClass.EGYPT_BANK),
        BankAlias("nasser social", "Nasser Social Bank", BankClass.EGYPT_BANK),
        BankAlias("nsb", "Nasser Social Bank", BankClass.EGYPT_BANK),
        BankAlias("housing development bank", "Housing & Development Bank", BankClass.EGYPT_BANK),
        BankAlias("alex bank", "Alex Bank (CIB/EAB)", BankClass.EGYPT_BANK),
        BankAlias("export development bank", "Export Development Bank", BankClass.EGYPT_BANK),
        BankAlias("bank audi", "Bank Audi Egypt", BankClass.EGYPT_BANK),
        BankAlias("audi", "Bank Audi Egypt", BankClass.EGYPT_BANK),
        BankAlias("aab", "Al Ahli United Bank (Bahrain)", BankClass.EGYPT_BANK),
        BankAlias("al ahli united", "Al Ahli United Bank", BankClass.EGYPT_BANK),
        BankAlias("international development bank", "International Development Bank", BankClass.EGYPT_BANK),
        BankAlias("egyptian gulf bank", "Egyptian Gulf Bank", BankClass.EGYPT_BANK),
        BankAlias("gulf bank", "Egyptian Gulf Bank", BankClass.EGYPT_BANK),
        BankAlias("commercial international egypt", "CIB Egypt", BankClass.EGYPT_BANK),
        // Wallets / telecom
        BankAlias("vodafone cash", "Vodafone Cash", BankClass.WALLET),
        BankAlias("vodafone", "Vodafone Cash", BankClass.WALLET),
        BankAlias("etisalat cash", "Etisalat Cash", BankClass.WALLET),
        BankAlias("orange money", "Orange Money", BankClass.WALLET),
        BankAlias("orange cash", "Orange Cash", BankClass.WALLET),
        BankAlias("we pay", "WE Pay", BankClass.WALLET),
        BankAlias("wepay", "WE Pay", BankClass.WALLET),
        BankAlias("fawry", "Fawry", BankClass.WALLET),
        BankAlias("aman", "Aman", BankClass.WALLET),
        BankAlias("khales", "Khales (e-wallet)", BankClass.WALLET),
        BankAlias("masary", "Masary Wallet", BankClass.WALLET),
        BankAlias("digital markiting", "Digital Marketing Wallet", BankClass.WALLET),
        BankAlias("giza wallet", "Giza Wallet", BankClass.WALLET),
        BankAlias("etisalat bank", "Etisalat Bank", BankClass.WALLET),
    )

    /**
     * Builds a Parsed from one notification. Direction and channel are inferred from the
     * normalized title plus body. The remaining fields are read from the raw combined text, except
     * the counterparty, which gets body and title separately.
     */
    fun parse(packageName: String, title: String, body: String, postedAt: Long): Parsed {
        val text = "$title\n$body"
        val lower = normalizeName(text)
        val direction = inferDirection(lower)
        // The amount is read from the body alone, so a number in the title cannot be picked up.
        // The combined text is used only when the body is blank.
        val amount = extractAmountMinor(body.ifBlank { text })
        return Parsed(
            amountMinor = amount,
            direction = direction,
            maskedSuffix = extractMaskedSuffix(text),
            balanceAfterMinor = extractBalanceMinor(text),
            reference = extractReference(text),
            description = extractParty(body, title),
            bankDisplay = matchBankDisplay(text),
            dateMillis = extractDateMillis(text),
            channelHint = inferChannel(packageName, lower),
        )
    }

    /**
     * Returns the keys under which an auto-posted event is recorded, ordered from the strongest
     * evidence to the weakest. A reference key appears only if a reference was parsed, and a
     * balance key only if a balance was. A masked-suffix key appears only if a suffix was found.
     * The text-hash key is always added, so the list is never empty.
     */
    fun dedupeKeys(
        packageName: String,
        title: String,
        body: String,
        postedAt: Long,
        auto: Decision.Auto,
    ): List<String> {
        val parsed = parse(packageName, title, body, postedAt)
        // Falls back to the destination account and then to -1. Events with no account ids at all
        // therefore still share one key space.
        val accountKey = auto.sourceAccountId ?: auto.destinationAccountId ?: -1
        // Repeatable expenses keep the exact timestamp so distinct purchases don't collapse;
        // everything else is bucketed into 15-minute windows.
        val bucket = if (auto.type == "expense" && isRepeatableExpenseText(body)) {
            postedAt
        } else {
            // Integer division by 900_000 ms puts each event into a 15-minute window. For example,
            // postedAt 1_799_999 gives 1 and 1_800_000 gives 2.
            postedAt / 900_000L
        }
        // The balance key always uses the 15-minute window, even for repeatable expenses. Two
        // events with the same amount and resulting balance are one movement whatever their exact
        // time.
        val quarterHour = postedAt / 900_000L
        val keys = mutableListOf<String>()
        val reference = parsed.reference
        if (reference != null) {
            // Carries no account, type or time, so a repeated reference with the same amount
            // collides no matter when or where it arrives.
            keys.add("ref:$reference:${auto.amountMinor}")
        }
        if (parsed.balanceAfterMinor != null) {
            keys.add(
                "bal:$accountKey:${auto.type}:${auto.amountMinor}:${parsed.balanceAfterMinor}:$quarterHour"
            )
        }
        if (parsed.maskedSuffix != null) {
            keys.add("mask:$accountKey:${auto.type}:${auto.amountMinor}:${parsed.maskedSuffix}:$bucket")
        }
        // Hashes the normalized title and body. Notifications that normalize to the same text get
        // the same hash, and the key stays short.
        val textHash = normalizeName("$title $body").hashCode()
        keys.add("txt:$accountKey:${auto.type}:${auto.amountMinor}:$textHash:$bucket")
        return keys
    }

    /**
     * Returns the stored keys plus their neighbours. Each key whose last colon-separated segment
     * is a number also gets copies with that number minus and plus one. With window 2, for
     * example, lookups also try windows 1 and 3, so events about 15 minutes apart across a
     * boundary still meet.
     */
    fun dedupeLookupKeys(
        packageName: String,
        title: String,
        body: String,
        postedAt: Long,
        auto: Decision.Auto,
    ): List<String> {
        val keys = dedupeKeys(packageName, title, body, postedAt, auto)
        val expanded = keys.toMutableList()
        // Also look up the neighbouring buckets so events straddling a boundary still match.
        for (key in keys) {
            val bucket = key.substringAfterLast(':').toLongOrNull() ?: continue
            if (key.contains(":$bucket")) {
                val prefix = key.removeSuffix(":$bucket")
                expanded.add("$prefix:${bucket - 1L}")
                expanded.add("$prefix:${bucket + 1L}")
            }
        }
        // distinct removes the copies that appear when two expanded keys coincide.
        return expanded.distinct()
    }

    /**
     * Title and body are joined and cleaned together before normalizing. This makes the text
     * comparisons in the matchers below insensitive to whatever stripBoilerplate removes.
     */
    private fun normalizedBody(title: String, body: String): String =
        normalizeName(stripBoilerplate("$title\n$body"))

    fun isGenericParty(party: String?): Boolean {
        // A null party is treated as an empty string before the lookups.
        val normalized = normalizeName(party ?: "")
        if (normalized in GENERIC_PARTIES) return true
        return BANKS.any { normalizeName(it.display) == normalized }
    }

    fun isInstantRailText(body: String): Boolean {
        val normalized = normalizeName(body)
        // The short tokens go through containsPhrase. The longer English and escaped phrases below
        // use plain substring search on the normalized body.
        if (containsPhrase(normalized, "ipn") ||
            containsPhrase(normalized, "instapay") ||
            containsPhrase(normalized, "insta pay")
        ) {
            return true
        }
        return normalized.contains("\u062a\u062d\u0648\u064a\u0644 \u0644\u062d\u0638\u064a") ||
            normalized.contains("instant transfer") ||
            normalized.contains("\u0627\u0646\u0633\u062a\u0627 \u0628\u0627\u064a") ||
            normalized.contains("\u0627\u0646\u0633\u062a\u0627\u0628\u0627\u064a")
    }

    fun isCardExpenseText(body: String): Boolean = BankMessageCapture.isCardExpenseText(body)

    fun isRepeatableExpenseText(body: String): Boolean = BankMessageCapture.isRepeatableExpenseText(body)

    /**
     * True only when both notifications parsed as expenses and both raw bodies read as repeatable.
     * Both matchers then switch to stricter rules for this case.
     */
    private fun isRepeatableExpensePair(a: Parsed, existingBody: String, b: Parsed, newBody: String): Boolean =
        a.direction == "expense" && b.direction == "expense" &&
            isRepeatableExpenseText(existingBody) && isRepeatableExpenseText(newBody)

    /**
     * Checks run from hard conflicts to weaker evidence. Differing references or differing
     * balances reject the pair at once. The same reference and amount within seven days
     * (604_800_000 ms) accepts it. Past 24 hours (86_400_000 ms) the pair is rejected. After that
     * come the rules for repeatable expenses, then text containment, amount and direction,
     * instant-rail income, counterparty, and finally a masked suffix plus balance.
     */
    fun isSameBankTransaction(
        existingPackage: String,
        existingTitle: String,
        existingBody: String,
        existingPostedAt: Long,
        newPackage: String,
        newTitle: String,
        newBody: String,
        newPostedAt: Long,
    ): Boolean {
        val gap = abs(newPostedAt - existingPostedAt)
        val existing = parse(existingPackage, existingTitle, existingBody, existingPostedAt)
        val incoming = parse(newPackage, newTitle, newBody, newPostedAt)
        if (existing.reference != null && incoming.reference != null && existing.reference != incoming.reference) {
            return false
        }
        if (existing.balanceAfterMinor != null && incoming.balanceAfterMinor != null &&
            existing.balanceAfterMinor != incoming.balanceAfterMinor
        ) {
            return false
        }
        // Same reference and amount within a week.
        if (existing.reference != null && existing.reference == incoming.reference &&
            existing.amountMinor != null && incoming.amountMinor != null &&
            existing.amountMinor == incoming.amountMinor && gap <= 604_800_000L
        ) {
            return true
        }
        // Everything below this point is limited to events at most one day apart.
        if (gap > 86_400_000L) return false

        if (isRepeatableExpensePair(existing, existingBody, incoming, newBody)) {
            // Repeatable expenses need equal known amounts, because the same purchase text can
            // repeat for different sums.
            if (existing.amountMinor == null || incoming.amountMinor == null ||
                existing.amountMinor != incoming.amountMinor
            ) {
                return false
            }
            // Different balances were already rejected above, so reaching here with two balances
            // means they are equal. Two repeatable charges that leave the same balance are treated
            // as one.
            if (existing.balanceAfterMinor != null && incoming.balanceAfterMinor != null &&
                existing.balanceAfterMinor == incoming.balanceAfterMinor
            ) {
                return true
            }
            val existingText = normalizedBody(existingTitle, existingBody)
            val newText = normalizedBody(newTitle, newBody)
            val sameText = existingText.length >= 20 && newText.length >= 20 &&
                (existingText == newText || existingText.contains(newText) || newText.contains(existingText))
            // From the same app, two repeatable charges with equal amounts and no shared balance
            // are kept as separate purchases. Only a second app reporting the same charge can
            // merge them.
            if (existingPackage == newPackage) return false
            // Without matching text inside 15 minutes, the pair still merges if it falls within 2
            // minutes (120_000 ms). In that case both must carry the same masked suffix and share
            // a counterparty of at least three characters.
            if (!sameText || gap > 900_000L) {
                if (gap > 120_000L || existing.maskedSuffix == null ||
                    existing.maskedSuffix != incoming.maskedSuffix
                ) {
                    return false
                }
                val existingParty = normalizeName(existing.description ?: "")
                if (existingParty.length < 3) return false
                if (existingParty != normalizeName(incoming.description ?: "")) return false
            }
            return true
        }

        val existingText = normalizedBody(existingTitle, existingBody)
        val newText = normalizedBody(newTitle, newBody)
        // Texts shorter than 20 characters are skipped, because short bodies could match or
        // contain one another by chance.
        if (existingText.length >= 20 && newText.length >= 20) {
            if (existingText == newText) return true
            if (existingText.contains(newText) || newText.contains(existingText)) return true
        }
        if (existing.amountMinor == null || incoming.amountMinor == null ||
            existing.amountMinor != incoming.amountMinor
        ) {
            return false
        }
        // Directions must agree unless either side is transfer or unknown. An expense is never
        // merged with an income.
        if (existing.direction != incoming.direction &&
            existing.direction !in setOf("transfer", "unknown") &&
            incoming.direction !in setOf("transfer", "unknown")
        ) {
            return false
        }
        // Instant-rail income seen from two different apps with a generic counterparty.
        if (existingPackage != newPackage && gap <= 900_000L &&
            existing.direction == "income" && incoming.direction == "income" &&
            (isInstantRailText(existingBody) || isInstantRailText(newBody)) &&
            (isGenericParty(existing.description) || isGenericParty(incoming.description)) &&
            (existing.maskedSuffix == null || incoming.maskedSuffix == null ||
                existing.maskedSuffix == incoming.maskedSuffix)
        ) {
            return true
        }
        val existingParty = normalizeName(existing.description ?: "")
        val newParty = normalizeName(incoming.description ?: "")
        val bankNames = setOf(
            normalizeName(existing.bankDisplay ?: ""),
            normalizeName(incoming.bankDisplay ?: ""),
        )
        // A counterparty that equals either notification's bank name says nothing about the
        // transaction, so it is excluded. The dates compared are the parsed transaction dates,
        // falling back to posting times.
        if (existingParty.length >= 3 && existingParty == newParty && existingParty !in bankNames) {
            val existingDate = existing.dateMillis ?: existingPostedAt
            val newDate = incoming.dateMillis ?: newPostedAt
            if (abs(existingDate - newDate) <= 86_400_000L) return true
        }
        if (existing.maskedSuffix != null && existing.maskedSuffix == incoming.maskedSuffix &&
            existing.balanceAfterMinor != null && incoming.balanceAfterMinor != null &&
            existing.balanceAfterMinor == incoming.balanceAfterMinor
        ) {
            return true
        }
        return false
    }

    /**
     * A stricter matcher used only for repeatable expenses within 15 minutes. Both sides need
     * equal known amounts. If both have references, those alone decide the result. Otherwise, if
     * both have balances, the balances decide. Without either, the pair matches only on
     * overlapping normalized text or on a shared masked suffix with the same counterparty.
     */
    fun repeatableEventMatch(
        existingPackage: String,
        existingTitle: String,
        existingBody: String,
        existingPostedAt: Long,
        newPackage: String,
        newTitle: String,
        newBody: String,
        newPostedAt: Long,
    ): Boolean {
        if (abs(newPostedAt - existingPostedAt) > 900_000L) return false
        val existing = parse(existingPackage, existingTitle, existingBody, existingPostedAt)
        val incoming = parse(newPackage, newTitle, newBody, newPostedAt)
        if (!isRepeatableExpensePair(existing, existingBody, incoming, newBody)) return false
        if (existing.amountMinor == null || incoming.amountMinor == null ||
            existing.amountMinor != incoming.amountMinor
        ) {
            return false
        }
        if (existing.reference != null && incoming.reference != null) {
            return existing.reference == incoming.reference
        }
        if (existing.balanceAfterMinor != null && incoming.balanceAfterMinor != null) {
            return existing.balanceAfterMinor == incoming.balanceAfterMinor
        }
        val existingText = normalizedBody(existingTitle, existingBody)
        val newText = normalizedBody(newTitle, newBody)
        if (existingText.length >= 20 && newText.length >= 20) {
            if (existingText == newText) return true
            if (existingText.contains(newText) || newText.contains(existingText)) return true
        }
        if (existing.maskedSuffix != null && existing.maskedSuffix == incoming.maskedSuffix) {
            val existingParty = normalizeName(existing.description ?: "")
            if (existingParty.length >= 3 && existingParty == normalizeName(incoming.description ?: "")) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the ids of pending rows that repeat an earlier row. Rows are processed oldest first,
     * so the first of each group stays and every later match is reported. Each row is compared
     * only against rows already kept, never against rows already marked as duplicates.
     */
    fun pendingDuplicateIds(rows: List<PendingReviewRow>): List<Long> {
        // Day the row belongs to: the detected date if present, else the capture day.
        fun dayKey(row: PendingReviewRow): String {
            // A detected date is cut to its first ten characters, which assumes it begins with a
            // year-month-day form.
            val detected = row.detectedDate?.trim()?.toString() ?: ""
            if (detected.isNotEmpty()) return detected.take(10)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = row.createdAt
            return String.format(
                "%04d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
            )
        }

        // Longest reference token in the raw text, if any.
        fun referenceOf(row: PendingReviewRow): String? =
            BankMessageCapture.referenceTokens(row.rawText).maxByOrNull { it.length }

        val kept = mutableListOf<PendingReviewRow>()
        val duplicates = mutableListOf<Long>()
        for (row in rows.sortedBy { it.createdAt }) {
            val party = normalizeName(row.partyName ?: "")
            // Candidates must have the same type, equal non-null amounts, the same day key and
            // creation times at most 24 hours apart. Differing references rule a pair out.
            val match = kept.firstOrNull { other ->
                if (other.type != row.type || other.amountMinor == null || row.amountMinor == null ||
                    other.amountMinor != row.amountMinor
                ) {
                    return@firstOrNull false
                }
                if (dayKey(other) != dayKey(row) || abs(row.createdAt - other.createdAt) > 86_400_000L) {
                    return@firstOrNull false
                }
                val otherReference = referenceOf(other)
                val rowReference = referenceOf(row)
                if (otherReference != null && rowReference != null && otherReference != rowReference) {
                    return@firstOrNull false
                }
                if (row.type == "expense" &&
                    isRepeatableExpenseText(row.rawText) && isRepeatableExpenseText(other.rawText)
                ) {
                    // Repeatable expenses merge only when both rows carry the same reference.
                    // Without references they always stay separate.
                    return@firstOrNull otherReference != null && otherReference == rowReference
                }
                if (row.type == "income" && abs(row.createdAt - other.createdAt) <= 900_000L &&
                    (isInstantRailText(row.rawText) || isInstantRailText(other.rawText)) &&
                    (isGenericParty(row.partyName) || isGenericParty(other.partyName))
                ) {
                    return@firstOrNull true
                }
                // A specific counterparty of three or more characters decides the match by itself.
                // Generic parties fall through to the exact text comparison.
                if (party.length >= 3 && !isGenericParty(row.partyName)) {
                    return@firstOrNull normalizeName(other.partyName ?: "") == party
                }
                val otherText = normalizedBody("", other.rawText)
                val rowText = normalizedBody("", row.rawText)
                // The last resort is identical cleaned raw text of at least 20 characters.
                otherText.length >= 20 && otherText == rowText
            }
            if (match != null) {
                duplicates.add(row.id)
            } else {
                kept.add(row)
            }
        }
        return duplicates
    }
}
