/*
 * Turns a bank or SMS notification into a posting decision and checks it against transactions
 * already recorded. decide parses the text, rejects blocked, excluded or receipt-like messages,
 * and scores the user's accounts. From those scores it builds either an automatic transfer, income
 * or expense, or a Pending result that carries a reason code. findExistingDuplicate and
 * findAmountConflict take that Auto decision with the same parse result and scan existing
 * transactions. The first returns the id of an exact-amount match. The second returns an
 * AmountConflict for an amount that differs only in the fractional part.
 */
package com.brinero.app

import kotlin.math.abs

object BankAutoPost {

    // ---------------- decision ----------------

    private val TRANSFER_CUES = Regex("""(transferred|transfer|sent|تم تحويل|تحويل|حوّلت|حولت)""", RegexOption.IGNORE_CASE)

    /**
     * Map a parsed notification onto a posting [Decision] vs the user's accounts.
     */
    fun decide(packageName: String, title: String, body: String, postedAt: Long, accounts: List<AccountInfo>, workAccountNumber: String): Decision {
        // Parsing runs first, but every hard block below is checked on the raw text before any
        // parsed field is used.
        val p = parse(packageName, title, body, postedAt)
        val text = "$title\n$body"

        // Hard blocks first.
        if (BankMessageCapture.isBlockedMessage(text)) return Decision.Pending("blocked_message")
        if (BankMessageCapture.isExcludedPackage(packageName)) return Decision.Pending("excluded_package")

        // Receipts / order notices from apps that are neither SMS nor bank apps are not bank movements.
        if (packageName !in BankMessageCapture.SMS_PACKAGES && packageName !in BankMessageCapture.BANK_PACKAGES &&
            Regex("""(receipt|order (confirmed|shipped|delivered|number)|thank you for your (purchase|order)|إيصال|طلبك|تم شحن)""", RegexOption.IGNORE_CASE)
                .containsMatchIn(text)
        ) return Decision.Pending("receipt_excluded")

        // Without an amount nothing can be posted, whatever else was recognised.
        val amountMinor = p.amountMinor ?: return Decision.Pending("no_amount")
        // Archived accounts do not count; a user with only archived accounts always gets
        // no_accounts.
        if (accounts.none { !it.archived }) return Decision.Pending("no_accounts")

        // The code treats the first entry as the best match and the second as the runner-up.
        val scores = scoreAccounts(p, text, accounts, packageName)
        // The date stated in the message is preferred; the notification time is the fallback.
        val bankDate = p.dateMillis ?: postedAt
        // Only a non-income message containing a transfer cue is tried as an account-to-account
        // transfer.
        val isTransfer = p.direction != "income" && TRANSFER_CUES.containsMatchIn(text)
        if (isTransfer) {
            // Exactly two accounts scoring 60 or more are required; one or three strong matches
            // fall through to the ordinary path.
            val strong = scores.filter { it.score >= 60 }
            if (strong.size == 2) {
                val norm = normalizeName(text)
                // True when the nearest from/to marker within 40 chars before the account name is one of [markers].
                fun markerBefore(account: AccountInfo, markers: List<String>): Boolean {
                    // Uses the first occurrence of the account name in the normalised text and
                    // looks only at the 40 characters before it.
                    val i = norm.indexOf(normalizeName(account.name)); if (i < 0) return false
                    val pre = norm.substring(maxOf(0, i - 40), i)
                    // lastIndexOf is -1 for an absent marker, so the marker appearing latest wins.
                    // For "sent from x to savings", "to" sits closer to "savings" than "from"
                    // does. If no marker is present, the max is -1 and the check below returns
                    // false.
                    val lastMarker = listOf("from", "من", "to", "الي").maxByOrNull { pre.lastIndexOf(it) }
                    return lastMarker != null && pre.lastIndexOf(lastMarker) >= 0 && lastMarker in markers
                }
                val fromCand = strong.filter { markerBefore(it.account, listOf("from", "من")) }
                val toCand = strong.filter { markerBefore(it.account, listOf("to", "الي", "إلى")) }
                // Both sides must resolve to one account each and be different. The decision's
                // score is the weaker of the two.
                if (fromCand.size == 1 && toCand.size == 1 && fromCand[0].account.id != toCand[0].account.id) {
                    return Decision.Auto("transfer", amountMinor, fromCand[0].account.id, toCand[0].account.id,
                        p.description, bankDate, null, 0L, minOf(fromCand[0].score, toCand[0].score))
                }
            }
        }
        // A parsed transfer that could not be resolved to two accounts is never posted as a plain
        // income or expense.
        if (p.direction == "transfer") return Decision.Pending("transfer_ambiguous")
        if (p.direction != "income" && p.direction != "expense") return Decision.Pending("direction_unknown")
        val best = scores.firstOrNull() ?: return Decision.Pending("no_accounts")
        // Below 40 the best account is too weak to post against.
        if (best.score < 40) return Decision.Pending("account_unresolved")
        val second = scores.getOrNull(1)
        // An exact tie is ambiguous.
        if (second != null && second.score == best.score) return Decision.Pending("account_ambiguous")
        // Signed effect on the account: positive for income, negative for expense. amountMinor
        // itself stays positive in the result.
        val effectMinor = if (p.direction == "income") amountMinor else -amountMinor

        // A bank fee debited in addition to the amount, unless the message says it is already included.
        val feeFromGlobal = p.feeMinor
        // When the message marks the fee as included, it is not deducted a second time.
        val feeMinor = if (!p.feeIncluded && feeFromGlobal != null) feeFromGlobal else 0L
        val balanceAfterMinor = p.balanceAfterMinor
        var balanceGapMinor = 0L
        if (balanceAfterMinor != null) {
            // Balance-delta consistency: the bank's stated "available balance after" should equal
            // the current balance adjusted by this movement and the fee.
            val movement = effectMinor - feeMinor // money-in/out after the fee deduction
            // Example: balance 10000, expense 2500, fee 100 gives an expected balance of 7400. A
            // stated balance of 7300 leaves a gap of -100.
            val computedAfter = best.account.balanceMinor + movement
            balanceGapMinor = balanceAfterMinor - computedAfter
            val gap = abs(balanceGapMinor)
            // Leave it pending unless the gap is exactly the named fee or small enough to be drift.
            val explained = (feeFromGlobal != null && gap == feeFromGlobal)
            // A gap equal to the named fee is accepted. Otherwise, with an amount of 2500, a gap
            // above 2500 blocks posting. For accounts scoring under 60, any gap above 1250 also
            // blocks.
            if (gap != 0L && !explained && (gap > amountMinor || (best.score < 60 && gap > amountMinor / 2))) {
                return Decision.Pending("balance_gap_unresolved_account")
            }
        }

        // Work-account transfer: the message names the work account while the matched account is not
        // the work account itself. Debit → workTransfer, credit → workTransferIn.
        val wan = workAccountNumber
        // Non-digits are stripped, so "SA12 3456 7890" compares by its last four digits, 7890.
        val digits = Regex("\\D").replace(wan, "")
        val matchedDigits = Regex("\\D").replace(best.account.identifier ?: "", "")
        // A work number with fewer than four digits never counts as the matched account.
        val isWorkAccount = digits.length >= 4 && matchedDigits.endsWith(digits.takeLast(4))
        val isWorkTransfer = !isWorkAccount && messageNamesWorkAccount(text, wan)
        val effectiveType = if (isWorkTransfer) {
            if (p.direction == "expense") "workTransfer" else "workTransferIn"
        } else p.direction

        // Category from the merchant; skipped for work-account transfers.
        val merchantCategory = if (isWorkTransfer) null else merchantCategoryName(effectiveType, p.description, text)

        // Expenses fill only the source account and incomes only the destination. Work transfers
        // keep that placement but replace the description with fixed labels.
        return Decision.Auto(
            effectiveType, amountMinor,
            if (p.direction == "expense") best.account.id else null,
            if (p.direction == "income") best.account.id else null,
            when (effectiveType) {
                "workTransferIn" -> "تحويل من الشغل 💼"
                "workTransfer" -> "تحويل للشغل 💼"
                else -> p.description
            },
            bankDate, balanceAfterMinor,
            balanceGapMinor, best.score, feeMinor,
            merchantCategory
        )
    }

    // ---------------- duplicate guard ----------------

    /**
     * Find an existing transaction with the same type, amount and account that looks like the same
     * one as [auto]; returns its id, or null.
     */
    fun findExistingDuplicate(auto: Decision.Auto, parsed: Parsed, existing: List<ExistingTx>, postedAt: Long, body: String = ""): Long? {
        // The account to compare is whichever side the Auto decision filled; with neither side
        // filled there is nothing to match.
        val acct = auto.sourceAccountId ?: auto.destinationAccountId ?: return null
        // readable names on the notification
        val msgDesc = descTokens(auto.description) + descTokens(parsed.description) + descTokens(parsed.bankDisplay)
        // The first qualifying transaction wins, so the order of existing decides between several
        // candidates.
        for (tx in existing) {
            if (tx.type != auto.type) continue
            if (tx.amountMinor != auto.amountMinor) continue
            // Incoming types compare the destination account; everything else compares the source
            // account.
            val txAcct = if (auto.type == "income" || auto.type == "workTransferIn") tx.destinationAccountId
                         else tx.sourceAccountId
            if (txAcct == null || txAcct != acct) continue
            val daysApart = abs(tx.dateMillis - auto.dateMillis)
            val createdApart = abs(tx.createdMillis - postedAt)
            val txDescToks = descTokens(tx.description) + descTokens(tx.partyName)
            // True whenever the two token sets share nothing, including when either set is empty.
            // The later checks therefore test emptiness separately.
            val payeeConflict = msgDesc.intersect(txDescToks).isEmpty()
            // Reference hit or balance-after hit → same movement, within a week.
            val rb = parsed.reference; val ba = parsed.balanceAfterMinor
            // The reference is searched in lowercased text with hyphens removed, but the reference
            // itself is used as parsed.
            val refHit = rb != null && ((tx.description ?: "") + " " + (tx.partyName ?: ""))
                .lowercase().replace("-", "").contains(rb)
            // A stated balance of 123456 minor units becomes 1234, which matches a token such as
            // "1,234" after commas are removed.
            val balHit = ba != null && txDescToks.any { it.replace(",", "").toLongOrNull() == ba / 100 }
            if (refHit || balHit) {
                // A reference or balance hit older than seven days never links, and it skips the
                // fuzzier rules below.
                if (daysApart <= 7 * 24 * 60 * 60_000L) return tx.id
                continue
            }

            // A scheduled item already marked paid links within three days, except a card expense
            // whose payee shares nothing with it.
            if (tx.isScheduledDone) {
                // Applies only to card expenses whose payee tokens share nothing with the
                // scheduled item; other scheduled items link within 3 days.
                if (auto.type == "expense" && BankMessageCapture.isCardExpenseText(body) && payeeConflict) continue
                if (daysApart <= 3 * 24 * 60 * 60_000L) return tx.id
                continue
            }

            // An incoming payment on an instant rail, detected within 15 minutes and a day of a
            // detected income: linked when either side is generic or both name the same party.
            if (auto.type == "income" && tx.source == "detected" && isInstantRailText(body) && createdApart <= 15 * 60_000L &&
                daysApart <= 24 * 60 * 60_000L &&
                (isGenericParty(auto.description) || isGenericParty(tx.description) || isGenericParty(tx.partyName) || !payeeConflict) &&
                (msgDesc.isEmpty() || txDescToks.isEmpty() || !payeeConflict || isGenericParty(auto.description) || isGenericParty(tx.description) || isGenericParty(tx.partyName))) {
                // The time and payee guard above is not enough on its own; one of these three
                // payee tests must still pass.
                if (isGenericParty(auto.description)) return tx.id
                if (isGenericParty(tx.description ?: tx.partyName)) return tx.id
                if (normalizeName(auto.description ?: "") == normalizeName(tx.description ?: tx.partyName ?: "")) return tx.id
            }

            // Only when neither side names a clearly different payee.
            if (msgDesc.isEmpty() || txDescToks.isEmpty() || !payeeConflict) {
                // Manual entries get a wider window.
                if (tx.source == "manual") {
                    // A manual entry with a shared payee token links within 36 hours of the
                    // transaction date. Otherwise it must also have been created within 30 minutes
                    // of the notification.
                    if (!payeeConflict && daysApart <= 36 * 60 * 60_000L) return tx.id
                    if (createdApart <= 30 * 60_000L && daysApart <= 36 * 60 * 60_000L) return tx.id
                    continue
                }
                // Repeatable expenses may legitimately occur more than once.
                if (auto.type == "expense" && isRepeatableExpenseText(body)) continue
                // Generic party names on either side never count as a difference. Otherwise the
                // normalised names must be equal.
                val payeeDiffers = !isGenericParty(auto.description) && !isGenericParty(tx.description ?: tx.partyName) &&
                    normalizeName(auto.description ?: "") != normalizeName(tx.description ?: tx.partyName ?: "")
                // Non-manual entries need both a shared token and the same payee name, and
                // creation within 15 minutes.
                if (!payeeConflict && !payeeDiffers && createdApart <= 15 * 60_000L) return tx.id   // bank SMS: minutes apart
            }
        }
        // Null means the decision may be posted as new.
        return null
    }

    /**
     * Like [findExistingDuplicate], but for an existing transaction whose amount differs only below
     * the whole unit, so the user can decide whether they are the same transaction.
     */
    fun findAmountConflict(auto: Decision.Auto, parsed: Parsed, existing: List<ExistingTx>, postedAt: Long, body: String = ""): AmountConflict? {
        // Same account and type rules as findExistingDuplicate, but only unequal amounts are
        // considered.
        val acct = auto.sourceAccountId ?: auto.destinationAccountId ?: return null
        for (tx in existing) {
            if (tx.type != auto.type) continue
            if (tx.amountMinor == auto.amountMinor) continue
            // Example: 1050 and 1005 both give 10 and pass. 1099 against 1100 gives 10 against 11
            // and is skipped.
            if (tx.amountMinor / 100 != auto.amountMinor / 100) continue   // whole-number amounts must match
            // Within the same whole unit the difference is always under 100, so this repeats the
            // previous check as a bound.
            if (abs(tx.amountMinor - auto.amountMinor) >= 100) continue    // only decimal-format drift
            val txAcct = if (auto.type == "income" || auto.type == "workTransferIn") tx.destinationAccountId
                         else tx.sourceAccountId
            if (txAcct == null || txAcct != acct) continue
            val days = abs(tx.dateMillis - auto.dateMillis)
            val createdApart = abs(tx.createdMillis - postedAt)
            val msgDesc = descTokens(auto.description) + descTokens(parsed.description) + descTokens(parsed.bankDisplay)
            val txDescToks = descTokens(tx.description) + descTokens(tx.partyName)
            val payeeConflict = msgDesc.intersect(txDescToks).isEmpty()
            val rb2 = parsed.reference; val ba2 = parsed.balanceAfterMinor
            val refHit2 = rb2 != null && ((tx.description ?: "") + " " + (tx.partyName ?: "")).lowercase().replace("-", "").contains(rb2)
            val balHit2 = ba2 != null && txDescToks.any { it.replace(",", "").toLongOrNull() == ba2 / 100 }
            // The returned conflict carries the notification's amount so it can be compared with
            // the stored one.
            if (refHit2 || balHit2) { if (days <= 7 * 24 * 60 * 60_000L) return AmountConflict(tx.id, auto.amountMinor); continue }
            // Planned item already marked paid, except a card expense whose payee shares nothing with it.
            if (tx.isScheduledDone) {
                if (auto.type == "expense" && BankMessageCapture.isCardExpenseText(body) && payeeConflict) continue
                if (days <= 3 * 24 * 60 * 60_000L) return AmountConflict(tx.id, auto.amountMinor)
                continue
            }
            // Manual entries never reach the time rules below; they either qualify here or are
            // skipped.
            if (tx.source == "manual") {
                if (msgDesc.isEmpty() || txDescToks.isEmpty() || !payeeConflict) {
                    if (!payeeConflict && days <= 36 * 60 * 60_000L) return AmountConflict(tx.id, auto.amountMinor)
                    if (createdApart <= 30 * 60_000L && days <= 36 * 60 * 60_000L) return AmountConflict(tx.id, auto.amountMinor)
                }
                continue
            }
            // Same payee posted close in time, or within half a day.
            if (!payeeConflict && createdApart <= 15 * 60_000L) return AmountConflict(tx.id, auto.amountMinor)
            // Unlike the exact-amount search, any non-manual entry dated within 12 hours qualifies
            // even when the payees differ.
            if (days <= 12 * 60 * 60_000L) return AmountConflict(tx.id, auto.amountMinor)
        }
        // Null when no existing transaction differs only in the fractional part.
        return null
    }

    /**
     * Tokens shorter than three characters and stop words are dropped, so short names can leave an
     * empty set.
     */
    private fun descTokens(desc: String?): Set<String> = normalizeName(desc ?: "")
        .split(" ").filter { it.length >= 3 && it !in DESC_STOP }.toSet()

}
