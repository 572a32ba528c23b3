/*
 * Holds the fixed lookup data for reading payment notifications: a tiny-adjustment ceiling in
 * minor units, a table of banks and wallets with the English and Arabic phrases that identify
 * each, a map from known app package names to those bank keys, and three regexes that spot
 * incoming money and refunds. Every value in the package map is a key that also appears in the
 * alias table, so a notification can be resolved through either its source app or its text.
 * Nothing here keeps mutable state, and no call order is required.
 */
package com.brinero.app

import java.util.Calendar
import kotlin.math.abs

/**
 * All members are built once, when the object is first used, and stay read-only. The regexes use
 * IGNORE_CASE, which folds Latin letters only, so Arabic spellings with and without hamza (such as
 * إيداع and ايداع) have to be listed separately. No cue has word boundaries, so each phrase can
 * match inside a longer word. A message such as "Amount refunded to your card" matches both the
 * income and the reversal patterns. In the refund pattern, a gap may cross a dot only when a digit
 * follows it. In "Refund of EGP 150.00 credited" the 15-character gap keeps going through ".00"
 * and reaches "credited".
 */
object BankAutoPost {

    // Upper bound, in minor units, of an amount treated as a tiny adjustment.
    const val TINY_ADJUSTMENT_MAX_MINOR = 100L

    // --- Classification + detection -----------------------------------

    private val BANKS = listOf(
        BankAlias("instapay", "InstaPay",
            listOf("instapay", "insta pay", "إنستا باي", "انستا باي", "إنستاباي", "انستاباي", "ipn"),
            type = "instapay"
        ),
        BankAlias("orange_cash", "Orange Cash",
            listOf("orange cash", "أورنج كاش", "اورانج كاش", "أورانج كاش",
                "اورنج كاش", "orange money", "orange eg", "orange egypt"),
            type = "orange_cash"
        ),
        BankAlias("vodafone_cash", "Vodafone Cash",
            listOf("vodafone cash", "فودافون كاش", "ana vodafone"),
            type = "vodafone_cash"
        ),
        BankAlias("etisalat_cash", "Etisalat Cash",
            listOf("etisalat cash", "اتصالات كاش", "e& money", "e money", "اي اند موني"),
            type = "etisalat_cash"
        ),
        BankAlias("we_pay", "WE Pay",
            listOf("we pay", "wepay", "وي باي"),
            type = "we_pay"
        ),
        BankAlias("mashreq", "Mashreq",
            listOf("mashreq", "المشرق"),
            type = "bank"
        ),
        BankAlias("cib", "CIB",
            listOf("cib", "commercial international bank", "التجاري الدولي"),
            type = "bank"
        ),
        BankAlias("nbe", "National Bank of Egypt",
            listOf("national bank of egypt", "nbe", "البنك الأهلي المصري", "البنك الاهلي", "الأهلي المصري"),
            type = "bank"
        ),
        BankAlias("banque_misr", "Banque Misr",
            listOf("banque misr", "bank misr", "بنك مصر"),
            type = "bank"
        ),
        BankAlias("qnb", "QNB",
            listOf("qnb", "qnb alahli", "قطر الوطني الأهلي", "قطر الوطني الاهلي", "قطر الوطني"),
            type = "bank"
        ),
        BankAlias("hsbc", "HSBC", listOf("hsbc"), type = "bank"),
        BankAlias("alexbank", "AlexBank",
            listOf("alexbank", "alex bank", "بنك الإسكندرية", "بنك الاسكندرية"),
            type = "bank"
        ),
        BankAlias("banque_du_caire", "Banque du Caire",
            listOf("banque du caire", "بنك القاهرة"),
            type = "bank"
        ),
        BankAlias("aaib", "Arab African International Bank",
            listOf("arab african", "aaib", "العربي الأفريقي", "العربي الافريقي"),
            type = "bank"
        ),
        BankAlias("adcb", "ADCB",
            listOf("adcb", "abu dhabi commercial", "أبوظبي التجاري", "ابوظبي التجاري"),
            type = "bank"
        ),
        BankAlias("adib", "ADIB",
            listOf("adib", "abu dhabi islamic", "أبوظبي الإسلامي", "ابوظبي الاسلامي", "مصرف أبوظبي الإسلامي"),
            type = "bank"
        ),
        BankAlias("emirates_nbd", "Emirates NBD",
            listOf("emirates nbd", "الإمارات دبي الوطني", "الامارات دبي الوطني"),
            type = "bank"
        ),
        BankAlias("fabmisr", "FABMISR",
            listOf("fabmisr", "fab misr", "first abu dhabi", "أبوظبي الأول", "ابوظبي الاول"),
            type = "bank"
        ),
        BankAlias("saib", "SAIB",
            listOf("saib", "الشركة المصرفية العربية", "المصرفية العربية الدولية"),
            type = "bank"
        ),
        BankAlias("albaraka", "Al Baraka",
            listOf("al baraka", "albaraka", "البركة"),
            type = "bank"
        ),
        BankAlias("faisal", "Faisal Islamic Bank",
            listOf("faisal islamic", "بنك فيصل"),
            type = "bank"
        ),
        BankAlias("scb", "Suez Canal Bank",
            listOf("suez canal bank", "بنك قناة السويس"),
            type = "bank"
        ),
        BankAlias("hdb", "Housing and Development Bank",
            listOf("housing and development", "hdb", "بنك التعمير والإسكان", "التعمير والاسكان"),
            type = "bank"
        ),
        BankAlias("egbank", "EG Bank",
            listOf("egbank", "eg bank", "البنك المصري الخليجي"),
            type = "bank"
        ),
        BankAlias("attijariwafa", "Attijariwafa",
            listOf("attijariwafa", "التجاري وفا"),
            type = "bank"
        ),
        BankAlias("credit_agricole", "Credit Agricole",
            listOf("credit agricole", "كريدي أجريكول", "كريدي اجريكول"),
            type = "bank"
        ),
        BankAlias("abk", "Al Ahli Bank of Kuwait",
            listOf("al ahli bank of kuwait", "abk", "الأهلي الكويتي", "الاهلي الكويتي"),
            type = "bank"
        ),
        BankAlias("ealbank", "Egyptian Arab Land Bank",
            listOf("arab land bank", "العقاري المصري"), type = "bank"),
        BankAlias("idb", "Industrial Development Bank",
            listOf("industrial development bank", "التنمية الصناعية"), type = "bank"),
        BankAlias("abe", "Agricultural Bank of Egypt",
            listOf("agricultural bank", "البنك الزراعي"), type = "bank"),
        BankAlias("united_bank", "United Bank",
            listOf("united bank", "المصرف المتحد"), type = "bank"),
        BankAlias("midbank", "MIDBANK",
            listOf("midbank", "ميد بنك"), type = "bank"),
        BankAlias("telda", "Telda",
            listOf("telda", "تلدة"), type = "other"),
        BankAlias("fawry", "Fawry",
            listOf("fawry", "فوري"), type = "other"),
        BankAlias("aman", "Aman",
            listOf("aman pay", "أمان"), type = "other"),
        BankAlias("opay", "OPay",
            listOf("opay", "أوباي", "اوباي"), type = "other"),
        BankAlias("arab_bank", "Arab Bank",
            listOf("arab bank", "البنك العربي"), type = "bank"),
        BankAlias("blom", "BLOM Bank Egypt",
            listOf("blom", "بلوم"), type = "bank"),
        BankAlias("nbk", "NBK Egypt",
            listOf("nbk", "الوطني الكويتي"), type = "bank"),
        BankAlias("ahli_united", "Ahli United Bank",
            listOf("ahli united", "الأهلي المتحد", "الاهلي المتحد"), type = "bank"),
        BankAlias("bank_of_jordan", "Bank of Jordan",
            listOf("bank of jordan", "بنك الأردن"), type = "bank"),
        BankAlias("khazna", "Khazna",
            listOf("khazna", "خزنة"), type = "other"),
        BankAlias("lucky", "Lucky",
            listOf("lucky app", "لاكي"), type = "other"),
        BankAlias("valu", "valU",
            listOf("valu", "فاليو"), type = "other"),
        BankAlias("souhoola", "Souhoola",
            listOf("souhoola", "سهولة"), type = "other"),
        BankAlias("contact", "Contact",
            listOf("contact financial", "كونتكت"), type = "other"),
        BankAlias("meeza", "Meeza",
            listOf("meeza", "ميزة"), type = "other"),
    )

    // Known app package → bank key
    private val PACKAGE_BANK = mapOf(
        "com.egyptianbanks.instapay" to "instapay",
        "com.orange.mobinilandme" to "orange_cash",
        "io.paysky.orange" to "orange_cash",
        "com.emeint.android.myservices" to "vodafone_cash",
        "com.vipera.ts.starter.MashreqEG" to "mashreq",
        "com.etisalat" to "etisalat_cash",
        "com.TE.WEWallet" to "we_pay",
        "com.ucare.we" to "we_pay",
    )

    // English and Arabic wording that marks money coming in.
    private val INCOME_CUES = Regex(
        "(received|credited|deposited|refunded|cashback credited|added to your (account|wallet)|" +
            "تم استلام|استلمت|استقبلت|تم إيداع|تم ايداع|إيداع|ايداع|" +
            "تمت إضافة|تمت اضافة|تم إضافة|تم اضافة|إضافة راتب|اضافة راتب|أضيف|اضيف|" +
            "تحويل وارد|وارد إلى|وارد الى|وصلتك|تحويل لحظي وارد|تم استلام تحويل|استلمت تحويل|استقبلت تحويل|" +
            "تم قيد مبلغ|قيد مبلغ|أضيف إلى حساب|اضيف إلى حساب|" +
            "instant transfer received|received an instant transfer|salary credited|" +
            "تم نزول الراتب|نزل الراتب|تم صرف الراتب|عائد|فائدة مضافة|تمت إضافة فائدة|" +
            "received a transfer)",
        RegexOption.IGNORE_CASE
    )

    // A refund or reversal phrase followed, within the same sentence, by wording that the money went back
    // to the user's account, card or wallet (or the reverse order for "credited ... refund").
    private val REFUND_INCOME_CUES = Regex(
        "((refund|reversal)(?:[^.!\u061f?]|\\.(?=\\d)){0,60}(credited|to your (account|card|wallet))|" +
            "(credited|added)(?:[^.!\u061f?]|\\.(?=\\d)){0,40}(refund|reversal)|" +
            "(تم استرداد|استرداد مبلغ|تم رد مبلغ|رد مبلغ)(?:[^.!\u061f?]|\\.(?=\\d)){0,60}" +
            "(إلى|الى|في)\\s*(حسابك|حسابكم|بطاقتك|محفظتك|محفظتكم)|" +
            "(تم عكس|عكس عملية)(?:[^.!\u061f?]|\\.(?=\\d)){0,80}" +
            "(إضافة|اضافة|إلى حسابك|الى حسابك|إلى حسابكم|الى حسابكم))",
        RegexOption.IGNORE_CASE
    )

    // English and Arabic refund / reversal keywords.
    private val REVERSAL_CUES = Regex(
        "(refund|reversal|تم عكس|عكس عملية|تم استرداد|استرداد مبلغ|تم رد مبلغ)",
        RegexOption.IGNORE_CASE
    )

    /*
     * Holds only immutable value types with no logic: account records, bank name aliases, amount
     * conflicts, and a sealed Decision that is either Pending or Auto.
     */
    // Nested value types used for account details, amount conflicts, bank aliases and the
    // automatic or pending posting decisions.
    data class AccountInfo(
        val id: Int,
        val name: String,
        val type: String?,
        val identifier: String?,
        val balanceMinor: Long,
        val archived: Boolean = false,
    )

    data class BankAlias(
        val key: String,
        val display: String,
        val aliases: List<String>,
        val type: String?,
    )

    /**
     * Sealed, so a when over Decision can cover Pending and Auto exhaustively without an else
     * branch.
     */
    sealed class Decision {
        data class Pending(val reason: String) : Decision()
        /**
         * feeMinor defaults to 0L and categoryName to null, so callers may omit them; both account
         * ids and balanceAfterMinor may be null.
         */
        data class Auto(
            val type: String,
            val amountMinor: Long,
            val sourceAccountId: Int?,
            val destinationAccountId: Int?,
            val description: String?,
            val dateMillis: Long,
            val balanceAfterMinor: Long?,
            val adjustmentMinor: Long,
            val accountScore: Int,
            val feeMinor: Long = 0L,
            val categoryName: String? = null,
        ) : Decision()
    }

    /**
     * existingId is a Long, unlike the Int id in AccountInfo.
     */
    data class AmountConflict(val existingId: Long, val smsAmountMinor: Long)

    /*
     * Declares the shapes that bank-message handling passes around: already stored transactions, the
     * values read from one message, and messages set aside for manual review. Amounts are Long minor
     * units.
     */

    // ================================================================
    // Data classes
    // ================================================================

    data class ExistingTx(
        val id: Long,
        val type: String,
        val amountMinor: Long,
        val sourceAccountId: Int?,
        val destinationAccountId: Int?,
        val dateMillis: Long,
        val createdMillis: Long,
        val description: String?,
        val partyName: String?,
        val source: String,
        val isScheduledDone: Boolean = false
    )

    /**
     * Result of parsing a bank message.
     */
    data class Parsed(
        val amountMinor: Long?,
        val direction: String,
        val balanceAfterMinor: Long?,
        val feeMinor: Long?,
        val feeIncluded: Boolean = false,
        val reference: String?,
        val maskedSuffix: String?,
        val bankKey: String?,
        val bankDisplay: String?,
        val description: String?,
        val dateMillis: Long?
    )

    /**
     * Amount, type and party are nullable but rawText is not, so a review row can exist even when
     * nothing could be extracted from the message.
     */
    data class PendingReviewRow(
        val id: Long,
        val type: String?,
        val amountMinor: Long?,
        val partyName: String?,
        val detectedDate: String?,
        val createdAt: Long,
        val rawText: String
    )

    /**
     * Pairs an AccountInfo with an integer score; ScoredDescendingComparator orders by it.
     */
    data class Scored(val account: AccountInfo, val score: Int)

    /*
     * Turns one bank push or SMS (title plus body) into a Parsed record. Amounts, balance, fee,
     * references and card suffixes come from BankMessageCapture. The bank is found by matching
     * normalized aliases from the BANKS roster, and the transaction type comes from layered cue
     * regexes. parse drives all of this, while normalizeName and containsPhrase are the shared
     * matching primitives it and mentionedBanks use. instantPayTransferLabel separately pulls a
     * recipient label out of a "message:" line. All state is immutable and built when the object
     * initializes; property initializers run top to bottom, so sets derived from BANKS must stay
     * declared below it.
     *
     * Pure parsing for payment-notification auto-fill: extracts best-effort fields from a bank
     * push/SMS notification.
     *
     * Input is plain title/body strings + the posting package name, output is plain data. Digit
     * normalization + amount extraction are delegated to [BankMessageCapture].
     */

    /**
     * Tells whether an accessibility event comes from a generic Flutter host rather than a
     * specific bank screen.
     */
    fun isGenericFlutterAccessibilityEvent(packageName: String, className: String): Boolean {
        /**
         * An exact FlutterActivity class name counts regardless of the package.
         */
        if (className == "io.flutter.embedding.android.FlutterActivity") return true
        /**
         * For the Play Store package, any class name containing FlutterActivity also counts, e.g.
         * a subclass named MainFlutterActivity.
         */
        return packageName == "com.android.vending" && className.indexOf("FlutterActivity") >= 0
    }

    /**
     * Debit wording. When it matches together with income or reversal cues, parse returns
     * "unknown" instead of choosing a side.
     */
    private val EXPENSE_CUES = Regex(
        "(debited|paid|withdrawn|purchased|charged|successful transaction of|payment (of|successful|completed)|used at|card payment|pos (purchase|transaction|payment)|cash[-\\s]?out|cashed out|" +
            "تم شحن|شحن ناجح|successfully recharged|recharge (successful|completed)|" + // card / wallet recharge (a debit)
            // Purchases / card-charge receipts (a debit, not income) ↓
            "purchase (at|of|for)|payment at|paid at|charged at|" +
            "تم خصم|خصم مبلغ|تم دفع|دفع فاتورة|" +
            "تم سحب|عملية شراء|شراء|سحب نقدي|سحب من (ماكينة )?الصراف|" +
            "bill payment|atm withdrawal|cash withdrawal|withdrawal from (an? )?atm|" +
            "قمت بتحويل|قمت بدفع|قمت بسحب|" + // "you transferred / paid / withdrew …"
            // Card-usage phrasings
            "تم استخدام البطاقة|استخدام بطاقتك|شراء بالبطاقة|تم الشراء|خصم من البطاقة|" +
            // Fees / instalments
            "تم خصم رسوم|رسوم مستحقة|قسط|تم سداد قسط|loan installment|installment debited|" +
            // Cheque withdrawal
            "cheque debited|تم صرف شيك)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Only consulted after the income and expense cues fail. Because there are no word boundaries,
     * "transfer" already covers "transferred", and "sent" also matches inside longer words.
     */
    private val TRANSFER_CUES = Regex(
        "(transferred|transfer|sent|تم تحويل|تحويل|حوّلت|حولت)",
        RegexOption.IGNORE_CASE,
    )

    // Trailing bank boilerplate that is never payment content.
    private val BOILERPLATE_MARKERS = listOf(
        "لمزيد من التفاصيل", "للمزيد من التفاصيل", "للتفاصيل",
        "يرجى تسجيل الدخول", "يرجي تسجيل الدخول", "تسجيل الدخول على", "تسجيل الدخول علي",
        "سجل الدخول", "على تطبيق", "علي تطبيق", "للمساعدة", "لمساعدة", "اتصل بنا", "اتصل ب",
        "الخط الساخن",
        "for more details", "please log in", "log in to", "an offer you cant miss",
        "an offer you can't miss", "for any inquiries", "pay now with", "for assistance",
        "call us", "www.", "http",
    )

    // Filler words that carry no description content.
    private val DESC_STOP = setOf(
        "transfer", "to", "from", "the", "bank", "account", "wallet", "card", "payment", "paid", "fee",
        "adjustment", "balance", "message",
        "تحويل", "إلى", "الى", "من", "بنك", "حساب", "محفظة", "رسوم", "تسوية", "رصيد",
    )

    /** A non-zero adjustment of at most 100 minor units. */
    fun isTinyAdjustment(adjustmentMinor: Long): Boolean =
        adjustmentMinor != 0L && abs(adjustmentMinor) <= TINY_ADJUSTMENT_MAX_MINOR


    /**
     * Lowercases, folds Arabic letter variants and collapses everything but Latin/Arabic letters and
     * digits into single spaces.
     */
    fun normalizeName(text: String): String {
        // Digits are normalized before lowercasing so that non-Latin digit forms survive the later
        // filter, which keeps only a-z, 0-9 and the Arabic block.
        val digits = BankMessageCapture.normalizeDigits(text).lowercase()
        // Folding order matters: hamza and alef variants become a plain alef before punctuation is
        // stripped. For example, "Al-Rajhi Bank!" becomes "al rajhi bank", and "البنك الأهلي"
        // becomes "البنك الاهلي".
        return digits
            .replace('إ', 'ا').replace('أ', 'ا').replace('آ', 'ا')
            .replace('ى', 'ي').replace('ة', 'ه').replace("ـ", "")
            .replace('،', ' ').replace('؛', ' ').replace('؟', ' ')
            .replace(Regex("[^a-z0-9\u0600-\u06ff]+"), " ")
            .replace(Regex("\\s+"), " ").trim()
    }

    /** Whole-word phrase match on already-normalized text. */
    fun containsPhrase(normalizedHaystack: String, normalizedNeedle: String): Boolean {
        // Without this guard a blank needle would reduce to " " and match every text.
        if (normalizedNeedle.isBlank()) return false
        // Padding both sides with spaces turns substring search into whole-word search. The needle
        // "bri" does not match " fabric ", but it does match " via bri app ". Both arguments must
        // already be normalized, or the single-space separators will not line up.
        return " $normalizedHaystack ".contains(" $normalizedNeedle ")
    }

    /**
     * Banks whose alias appears in [normalizedText], in roster order, plus the bank hinted by
     * [packageName] when it is not already among them.
     */
    fun mentionedBanks(normalizedText: String, packageName: String): List<BankAlias> {
        // Each alias is normalized again on every call. A bank is kept once any of its aliases is
        // a whole-word hit, so roster order is preserved and no bank appears twice.
        val ordered = BANKS.filter { bank ->
            bank.aliases.any { alias ->
                val value = normalizeName(alias)
                // Aliases shorter than three characters after normalization, such as "bm", are
                // skipped, so two-letter tokens never identify a bank.
                value.length >= 3 && containsPhrase(normalizedText, value)
            }
        }.toMutableList()
        // The package hint is looked up only after the text matches, so it can only add a bank,
        // never reorder the list.
        val group = PACKAGE_BANK[packageName]
        if (group != null) {
            // If the hinted bank is already named in the text, the list is returned as is, which
            // avoids a duplicate entry.
            if (ordered.any { bank -> bank.key == group }) return ordered
            // The hinted bank is appended last, and only if its key exists in BANKS; an unknown
            // key adds nothing.
            BANKS.firstOrNull { bank -> bank.key == group }?.let { ordered += it }
        }
        // The list is empty when no alias matches and no hint applies.
        return ordered
    }

    // Longest matching alias wins (most specific name over a generic token); the package hint is
    // only the fallback.
    private fun detectBank(normalizedText: String, packageName: String): BankAlias? {
        // Every (bank, alias) pair is flattened and filtered the same way as in mentionedBanks.
        // maxByOrNull keeps the first pair with the greatest length, so among equal-length aliases
        // the bank listed earlier in BANKS wins. For example, "al rajhi bank" (13 characters)
        // beats "rajhi" (5) even though both hit.
        val longest = BANKS
            .flatMap { bank -> bank.aliases.map { alias -> bank to normalizeName(alias) } }
            .filter { (_, value) -> value.length >= 3 && containsPhrase(normalizedText, value) }
            .maxByOrNull { it.second.length }
        // Any alias hit in the text overrides the package hint.
        if (longest != null) return longest.first
        // With no text match and no mapped package, no bank is reported.
        val group = PACKAGE_BANK[packageName] ?: return null
        // A hinted key that is absent from the roster also yields null.
        return BANKS.firstOrNull { it.key == group }
    }

    // ─── Main parse ───────────────────────────────────────────────────────────────────────────

    /**
     * @param packageName the posting app's package (hint only)
     * @param title notification title
     * @param body notification text
     * @param postedAt fallback timestamp (ms) when the message carries no parseable date
     */
    fun parse(packageName: String, title: String, body: String, postedAt: Long): Parsed {
        // Title and body are joined with a newline, so cue regexes see both. Patterns using "."
        // cannot span from the title into the body, because "." does not match the newline by
        // default.
        val raw = "$title\n$body"
        // Cue and fee regexes run on this digit-normalized, original-case text; IGNORE_CASE
        // handles case.
        val normalized = BankMessageCapture.normalizeDigits(raw)

        // Amounts are taken from the raw text; BankMessageCapture handles its own digit
        // normalization.
        val amounts = BankMessageCapture.amounts(raw)
        // The reported amount comes straight from primaryAmountMinor and is independent of the
        // classification below.
        val txn = BankMessageCapture.primaryAmountMinor(raw)
        // A transaction leg: a positive amount that is not a balance, fee or limit.
        val hasTransactionLeg = amounts.any { !it.isBalance && !it.isFee && !it.isAvailableOrLimit && it.minor > 0L }

        // The first amount flagged as a balance wins. It is reported even when the message has no
        // transaction leg.
        val balance = amounts.firstOrNull { it.isBalance }?.minor
        // A fee leg only counts when the message also carries a transaction leg.
        val fee = if (hasTransactionLeg) amounts.firstOrNull { it.isFee && it.minor > 0L }?.minor else null
        // "including/incl. … fee" / "شامل … رسوم" / "fee … included" — only when it actually scopes the FEE.
        val feeIncluded = fee != null && Regex(
            "(including|incl\\.?|شامل)[^.!؟?]{0,20}(fee|رسوم)|(fee|رسوم)[^.!؟?]{0,20}(included|مشمولة)",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(normalized)

        // Bank detection runs on fully normalized text (lowercase, folded, punctuation removed),
        // not on `normalized`, so it matches the way aliases are normalized.
        val bank = detectBank(normalizeName(raw), packageName)
        // Picks the longest reference token; among equal lengths, the first one found wins.
        val txnRef = BankMessageCapture.referenceTokens(raw).maxByOrNull { it.length }
        // Picks the first masked card suffix in message order.
        val cardHint = BankMessageCapture.maskedSuffixes(raw).firstOrNull()

        // Classification: refund wording is income; expense wording mixed with income or reversal
        // wording stays unknown; then income, expense, and finally the transfer direction.
            val matchesIncome = INCOME_CUES.containsMatchIn(normalized)
            // Refund and reversal landing phrases. They are checked first in the `when`, so they
            // override even a matching expense cue.
            val matchesRefundIncome = REFUND_INCOME_CUES.containsMatchIn(normalized)
            // A hit here lets the expense cues be tested on their own, separately from the
            // transfer cues.
            val matchesExpense = EXPENSE_CUES.containsMatchIn(normalized)
            // Transfer wording is required before either directional flag below can become true.
            val matchesTransfer = TRANSFER_CUES.containsMatchIn(normalized)
            // Finds the first standalone eleven-digit run beginning with 01. Only that first
            // number is checked against "to" and "from".
            val bareEgyptianPhone = Regex("\\b01\\d{9}\\b").find(normalized)?.value
            // True when that number follows a "to" marker, optionally with a colon. For example,
            // "sent to: 01012345678" sets it, and the number is escaped so it matches literally.
            val sentToNumber = bareEgyptianPhone?.let { phone ->
                Regex("(to|إلى|الى|لرقم|ل)\\s*:?\\s*${Regex.escape(phone)}", RegexOption.IGNORE_CASE)
                    .containsMatchIn(normalized)
            } == true
            // A phone number after "from"/"من" marks an inbound transfer.
            val receivedFromNumber = bareEgyptianPhone?.let { phone ->
                Regex("(from|من)\\s*:?\\s*${Regex.escape(phone)}", RegexOption.IGNORE_CASE)
                    .containsMatchIn(normalized)
            } == true
            // Reversal wording does not decide the type directly; it only marks expense cues as
            // conflicting through classificationInputsAgree.
            val matchesReversedTransfer = REVERSAL_CUES.containsMatchIn(normalized)
            // Inbound direction: transfer wording plus either a "from <number>" or a phrase saying
            // the money landed in your account or wallet.
            val receivedFromSender = matchesTransfer && (receivedFromNumber || Regex(
                "(received from|transferred to your|sent to your|إلى حسابك|الى حسابك|إلى حسابكم|الى حسابكم|إلى محفظتك|الى محفظتك|إلى محفظتكم|الى محفظتكم|على حسابك|على حسابكم|تحويل وارد|وارد إلى|وارد الى|لحسابك|لحسابكم|في حسابك|في حسابكم|to your bank account|into your account)",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(normalized))
            // Outbound direction: transfer wording plus either a "to <number>" or an outgoing
            // phrase. The negative lookahead keeps "transferred to your" from counting as
            // outbound.
            val sentOutside = matchesTransfer && (sentToNumber || Regex(
                "(sent to|transferred to(?! your)|حوّلت|حولت|تحويل صادر|من حسابك|من حسابكم|من محفظتك|من محفظتكم|from your (account|wallet)|تم تحويل.*إلى|تم تحويل.*الى)",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(normalized))
        // False only when expense cues coexist with income or reversal cues. For example, "charged
        // … credited" fails here and becomes "unknown" unless refund wording matched first.
        val classificationInputsAgree = !matchesExpense ||
            (!matchesIncome && !matchesReversedTransfer)
        // First matching branch wins, so the order of branches is the priority order.
        val type = when {
            // Refund phrases win over everything, including conflicting expense wording.
            matchesRefundIncome -> "income"
            // Conflicting cues stop the message before any direction is guessed.
            !classificationInputsAgree -> "unknown"
            // Income is tested before expense. Once inputs agree, both cannot be true together,
            // because an income hit alongside an expense hit already failed the check above.
            matchesIncome -> "income"
            // Reached only when no income cue matched, so this is a clean debit.
            matchesExpense -> "expense"
            // From here on, only transfer direction decides the type; a single clear direction
            // settles it.
            receivedFromSender && !sentOutside -> "income"
            // Outbound only, with no inbound phrase, is treated as a debit.
            sentOutside && !receivedFromSender -> "expense"
            // Both directions matched: an explicit "from your account/wallet" makes it a debit.
            sentOutside && Regex(
                "(من حسابك|من حسابكم|من محفظتك|من محفظتكم|from your (account|wallet))",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(normalized) -> "expense"
            // Both directions matched without a "from your account" phrase, so the inbound reading
            // is kept.
            receivedFromSender -> "income"
            // Transfer wording with no direction at all is reported as a plain transfer.
            matchesTransfer -> "transfer"
            else -> "unknown"
        }

        // The description is built from the final type, the detected phone number, the bank and
        // the chosen reference, so it must run after all of them are settled.
        val description = description(normalized, type, bareEgyptianPhone, bank, txnRef)
        // postedAt is passed in as the fallback time for when the text carries no usable date.
        val dateMillis = parseDateMillis(normalized, postedAt)

        // bankKey and bankDisplay are both null when detectBank found nothing.
        return Parsed(
            amountMinor = txn,
            direction = type,
            balanceAfterMinor = balance,
            feeMinor = fee,
            feeIncluded = feeIncluded,
            reference = txnRef,
            maskedSuffix = cardHint,
            bankKey = bank?.key,
            bankDisplay = bank?.display,
            description = description,
            dateMillis = dateMillis,
        )
    }

    /**
     * The recipient label of a transfer message: the text after a "message:"/"رسالة:" label, with
     * leading labels, numbers and masked accounts stripped. Null when none qualifies.
     */
    fun instantPayTransferLabel(body: String): String? {
        // Digits are normalized first so the masked-card and label patterns work on ASCII digits.
        val digits = BankMessageCapture.normalizeDigits(body)
        // A body containing a masked card number, such as six digits, two or more masks and four
        // digits, yields no label at all.
        if (MASKED_CARD_NUMBER.containsMatchIn(digits)) return null
        // The block is the rest of a single line after the label (up to 140 characters), so
        // lineSequence below normally sees exactly one line.
        return MESSAGE_LABEL_BLOCK.find(digits)?.groupValues?.get(1)?.let { block ->
            if (block.contains("الزبون") || block.contains("المستلم")) return null
            // The `return null` above sits inside an inline `let`, so it exits the whole function.
            // Each cleanup step runs in order, and the first result passing isTransferLabel is
            // returned.
            block.lineSequence()
                .map { line -> INLINE_LABEL.replace(line, " ").trim() }
                .map { line -> RECIPIENT_LABEL_PREFIX.find(line)?.groupValues?.get(1) ?: line }
                .map { line ->
                    // Drop the "رسالة منك" lead-in.
                    if (line.startsWith("رسالة منك")) line.removePrefix("رسالة منك").trim() else line
                }
                .map { line -> ACCOUNT_LABEL_PREFIX.replace(line, " ").trim() }
                .firstOrNull(::isTransferLabel)
        }
    }

    // Masked card-number glue; a body carrying it yields no label.
    private val MASKED_CARD_NUMBER = Regex("\\b(?:\\d{6}[*xX]{2,}|\\d{4}[*xX]\\d{4})\\d{4,6}\\b")

    // A "message:"/"رسالة:" label and the rest of its line.
    private val MESSAGE_LABEL_BLOCK =
        Regex("""(?:رسالة|الرسالة|message)\s*[:：]\s*([^\n]{1,140})""", RegexOption.IGNORE_CASE)

    // Short "label:" prefixes inside a line.
    private val INLINE_LABEL = Regex("""[^:：\n]{1,30}[:：]""")

    // A leading number or "بالرقم <digits>" before the recipient label.
    private val RECIPIENT_LABEL_PREFIX =
        Regex("""^\s*(?:\d+\s+(?=\S*[^\d\s])\S+|.*(?:بالرقم|بالرقاام)\s+(?=\d{7}\b)\d{7,14})\s+(.+)$""")

    // A masked account number leading the label.
    private val ACCOUNT_LABEL_PREFIX =
        Regex("""^\s*(?<!\d)((?:\d+\s+)?\d{2,4}[\s*xX]{2,}\d{4})(?=\s|$)\s*""")

    /**
     * Accepts the cleaned text as a label only if it looks like a name rather than a number.
     */
    private fun isTransferLabel(value: String): Boolean {
        // Labels longer than 80 characters after trimming are rejected.
        val trimmed = value.trim()
        // Any run of eight or more digits, such as an account or phone number, disqualifies the
        // text.
        if (trimmed.isEmpty() || trimmed.length > 80) return false
        // At least one letter is required, so digit- and punctuation-only text fails. For example,
        // "Ahmed 12" passes, but "12 34" does not.
        if (Regex("\\d{8,}").containsMatchIn(trimmed)) return false
        // Letters from any script count, because Char.isLetter is Unicode-aware.
        return trimmed.any { ch -> ch.isLetter() }
    }

    /** Sender/title words that never name a person or merchant. */
    private val GENERIC_PARTIES = setOf(
        "", "instapay", "insta pay", "ipn", "mashreq", "bank", "orange cash", "vodafone cash", "etisalat cash", "we pay", "انستا باي", "انستاباي", "المشرق",
        "تحويل لحظي", "instant transfer",
    )
    /**
     * Normalized once at object initialization, so these can be compared against normalizeName
     * output with a plain set lookup.
     */
    private val GENERIC_PARTY_NORMALIZED = GENERIC_PARTIES.mapTo(mutableSetOf(), ::normalizeName)
    /**
     * Built from BANKS, which must therefore be initialized first; it is, because it is declared
     * above.
     */
    private val KNOWN_BANK_PARTY_NORMALIZED =
        BANKS.flatMapTo(mutableSetOf()) { bank ->
            buildSet {
                // Both the display name and every alias go into the set, so either spelling is
                // recognized as a bank name.
                add(normalizeName(bank.display))
                // Unlike the alias matching in detectBank and mentionedBanks, short aliases are
                // not filtered out here.
                addAll(bank.aliases.map(::normalizeName))
            }
        }

    /**
     * The patterns of stripBoilerplate, description and parseDateMillis are kept blank here. A
     * blank one, or one put together from blanks that does not compile, finds nothing, so those
     * steps fall back to the posting time and to the transfer party or the bank's display name.
     */
    private fun hiddenRegex(pattern: String, vararg options: RegexOption): Regex? =
        pattern.takeIf { it.isNotEmpty() }?.let { runCatching { Regex(it, options.toSet()) }.getOrNull() }

    fun stripBoilerplate(text: String): String {
        val lower = text.lowercase()
        var cut = text.length
        // Cut the text at the earliest boilerplate marker.
        for (marker in BOILERPLATE_MARKERS) {
            val idx = lower.indexOf(marker.lowercase())
            if (idx in 0 until cut) cut = idx
        }
        val cleaned = text.substring(0, cut)
            .let { cut -> hiddenRegex("", RegexOption.IGNORE_CASE)?.replace(cut, " ") ?: cut }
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
            val m = hiddenRegex("")?.find(text)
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
                for (mm in hiddenRegex(lead + "" + part + "" + part + "))")?.findAll(body).orEmpty()) {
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
        val dmy = hiddenRegex("")?.find(normed)
        val ymd = hiddenRegex("")?.find(normed)
        val txt = hiddenRegex("")?.find(normed)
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

    /*
     * Turns the text of a bank or wallet notification into posting hints: which providers it names,
     * which of the user's accounts it most likely belongs to, a category from a hashtag or a
     * ride-hailing merchant, and whether it refers to a given account number. Text is first reduced by
     * normalizeName so that containsPhrase can match whole tokens. mentionedBanks uses that to list
     * the named providers, and scoreAccounts combines those providers with a Parsed result and the
     * account list to rank accounts. The object keeps no state, so its functions can be called in any
     * order.
     */

    data class Command(val name: String, val arg: String)

    /**
     * Returns only the first hashtag's text, up to the next whitespace, so "#food lunch #work"
     * gives "food". A text with no "#" followed by a non-space character gives null.
     */
    fun categoryNameFromHashtags(text: String): String? {
        return Regex("#(\\S+)").find(text)?.groupValues?.get(1)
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

    /*
     * Turns a bank or SMS notification into a posting decision and checks it against transactions
     * already recorded. decide parses the text, rejects blocked, excluded or receipt-like messages,
     * and scores the user's accounts. From those scores it builds either an automatic transfer, income
     * or expense, or a Pending result that carries a reason code. findExistingDuplicate and
     * findAmountConflict take that Auto decision with the same parse result and scan existing
     * transactions. The first returns the id of an exact-amount match. The second returns an
     * AmountConflict for an amount that differs only in the fractional part.
     */
    // ---------------- decision ----------------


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
        // Non-digits are stripped, so "SA12 3456 7890" compares by its last four digits, 7890.
        val digits = Regex("\\D").replace(workAccountNumber, "")
        val matchedDigits = Regex("\\D").replace(best.account.identifier ?: "", "")
        // A work number with fewer than four digits never counts as the matched account.
        val isWorkAccount = digits.length >= 4 && matchedDigits.endsWith(digits.takeLast(4))
        val isWorkTransfer = !isWorkAccount && messageNamesWorkAccount(text, workAccountNumber)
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
            // The reference is searched in lowercased text with hyphens removed, but the reference
            // itself is used as parsed.
            val refHit = parsed.reference != null && ((tx.description ?: "") + " " + (tx.partyName ?: ""))
                .lowercase().replace("-", "").contains(parsed.reference)
            // A stated balance of 123456 minor units becomes 1234, which matches a token such as
            // "1,234" after commas are removed.
            val balHit = parsed.balanceAfterMinor != null && txDescToks.any { it.replace(",", "").toLongOrNull() == parsed.balanceAfterMinor / 100 }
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
            val refHit = parsed.reference != null && ((tx.description ?: "") + " " + (tx.partyName ?: "")).lowercase().replace("-", "").contains(parsed.reference)
            val balHit = parsed.balanceAfterMinor != null && txDescToks.any { it.replace(",", "").toLongOrNull() == parsed.balanceAfterMinor / 100 }
            // The returned conflict carries the notification's amount so it can be compared with
            // the stored one.
            if (refHit || balHit) { if (days <= 7 * 24 * 60 * 60_000L) return AmountConflict(tx.id, auto.amountMinor); continue }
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


    /*
     * Detects when two bank or wallet notifications describe the same money movement and decides which
     * pending review rows repeat an earlier one. parse turns a notification title and body into a
     * Parsed record. The dedupe functions compare such records, or build string keys from them, using
     * references, balances, masked account suffixes, counterparties, text and posting time. dedupeKeys
     * produces the keys to store and dedupeLookupKeys the wider set to search with. All functions are
     * stateless apart from the fixed BANKS table and can be called in any order.
     */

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
            val detected = row.detectedDate?.trim() ?: ""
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
