/*
 * Turns one bank push or SMS (title plus body) into a Parsed record. Amounts, balance, fee,
 * references and card suffixes come from BankMessageCapture. The bank is found by matching
 * normalized aliases from the BANKS roster, and the transaction type comes from layered cue
 * regexes. parse drives all of this, while normalizeName and containsPhrase are the shared
 * matching primitives it and mentionedBanks use. instantPayTransferLabel separately pulls a
 * recipient label out of a "message:" line. All state is immutable and built when the object
 * initializes; property initializers run top to bottom, so sets derived from BANKS must stay
 * declared below it.
 */
package com.brinero.app

/**
 * Pure parsing for payment-notification auto-fill: extracts best-effort fields from a bank
 * push/SMS notification.
 *
 * Input is plain title/body strings + the posting package name, output is plain data. Digit
 * normalization + amount extraction are delegated to [BankMessageCapture].
 */
object BankAutoPost {

    /** A single bank we recognize by alias text. */
    data class BankAlias(
        val key: String,
        val display: String,
        val packages: Set<String>,
        val aliases: List<String>,
    )

    /** Result of parsing one notification. */
    data class Parsed(
        val amountMinor: Long?,
        /** "expense" | "income" | "transfer" | "unknown" */
        val type: String,
        val balanceMinor: Long?,
        val feesMinor: Long?,
        /** True when the fee figure is stated to already be included inside [amountMinor]'s transfer. */
        val feeIncludedInAmount: Boolean,
        val txnRef: String?,
        val cardHint: String?,
        val bankKey: String?,
        val bankDisplay: String?,
        /** Description built from the message wording. */
        val description: String,
        /** Transaction time parsed from the message, if any. */
        val occurredAt: Long?,
    )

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
     * Matched with containsMatchIn on the digit-normalized text, without word boundaries, so a cue
     * also hits inside longer words. A hit makes the message income in parse, unless expense cues
     * also match.
     */
    private val INCOME_CUES = Regex(
        "(deposit|deposited|credited|received|refund(ed)?|cashback|reversal|" +
            "مرتجع|رد\\s*مبلغ|تم\\s*استرداد|استرداد|استرجاع|" + // refunds / reversals
            "إيداع|ايداع|تم\\s*إضافة|تم\\s*اضافة|إضافة\\s*مبل|اضافة\\s*مبل|" +
            "وارد|مستلم|" +
            // Explicit credit-landing phrases.
            "credit\\s*card.{0,25}credited|was\\s*credited|تم\\s*إيداع\\s*مبلغ|تم\\s*ايداع\\s*مبلغ)",
        RegexOption.IGNORE_CASE,
    )

    /** Refund/reversal landing phrases: money comes in, so such a message is always income. */
    private val REFUND_INCOME_CUES = Regex(
        "(successful\\s*refund\\s*for\\s*card|" +
            "successfully\\s*(re[\\s-]?funded|reversed)|" +
            "(has\\s*been|was)\\s*(refunded|reversed|re[\\s-]?funded)|" + // refund/reversal landing
            "re[\\s-]?funded\\s*to|reversed\\s*to|" +
            "refunded\\s*on\\s*your\\s*card|blm\\s*:.{0,5}refunded|" +
            "has\\s*been\\s*added\\s*(to\\s*your|to\\s*your\\s*card)|" +
            "تم\\s*رد\\s*(كامل\\s*)?المبلغ|تم\\s*إلغاء\\s*العملية|تم\\s*الغاء\\s*العملية|" + // reversals
            "تم\\s*رد\\s*الرسوم|رد\\s*الرسوم|إعادة\\s*تفعيل|اعادة\\s*تفعيل)",
        RegexOption.IGNORE_CASE,
    )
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
        adjustmentMinor != 0L && kotlin.math.abs(adjustmentMinor) <= 100L

    // ─── Bank roster ────────────────────────────────────────────────────────────────────────

    /** The bank roster. Order decides ties in [detectBank] and the order of [mentionedBanks]. */
    val BANKS: List<BankAlias> = listOf(
        BankAlias("ap-id-bank-central-asia", "BCA", setOf("id.bca.mobile", "com.bca"),
            listOf("bca", "bank central asia")),
        BankAlias("ap-id-bank-rakyat-indonesia", "BRI", setOf("com.bri.brimo", "id.brimo"),
            listOf("bri", "bank rakyat indonesia", "brimo")),
        BankAlias("ap-id-bank-syariah-indonesia", "BSI", setOf("id.bsi.bsimobile"),
            listOf("bsi", "bank syariah indonesia")),
        BankAlias("ap-id-satoshi", "Satoshi (Freedom)", emptySet(),
            listOf("satoshi")),
        BankAlias("ap-id-blu-by-bca-digital", "Blu by BCA Digital", setOf("id.bca.blu"),
            listOf("blu by bca", "blu bca", "blu by bca digital", "blu")),
        BankAlias("ap-sa-al-rajhi-saber", "Al Rajhi (Saber / الراجحي)", emptySet(),
            listOf("al rajhi", "al rajhi bank", "alrajhi bank", "alrajhi", "rjhi", "rajhi",
                "الراجحي", "مصرف الراجحي")),
        BankAlias("ap-eg-emirates-bank-international", "Emirates Islamic", emptySet(),
            listOf("emirates islamic", "emirates bank", "emirates bank international", "emirates bank intl", "ebi")),
        BankAlias(
            "ap-bh-al-ahli-united-bank", "Al Ahli United Bank", emptySet(),
            listOf("al ahli united", "alahli united", "aub", "ahli united bank", "الأهلي المتحد", "الاهلي المتحد"),
        ),
        BankAlias("ap-jo-ahli-bank", "Ahli Bank Jordan", emptySet(),
            listOf("ahli bank", "al ahli bank")),
        BankAlias("ap-iq-asiacell", "Asiacell", emptySet(),
            listOf("asiacell")),
        BankAlias("ap-qa-doha-bank", "Doha Bank", setOf("com.qnb.doha"), listOf("doha bank", "dohabank")),
        BankAlias("ap-ae-abu-dhabi-islamic-bank", "Abu Dhabi Islamic Bank", emptySet(),
            listOf("abu dhabi islamic bank", "adib", "أبوظبي الإسلامي", "مصرف أبوظبي الإسلامي")),
        BankAlias("ap-ae-emirates-nbd", "Emirates NBD", emptySet(),
            listOf("emirates nbd", "enbd", "emirates national bank of dubai", "الإمارات دبي الوطني", "بنك الإمارات دبي الوطني")),
        BankAlias("ap-ae-emirates-islamic", "Emirates Islamic", emptySet(),
            listOf("emirates islamic", "emirates islamic bank", "ebi",
                "الإمارات الإسلامي", "مصرف الإمارات الإسلامي")),
        BankAlias("ap-ae-noor-bank", "Noor Bank", emptySet(),
            listOf("noor bank", "بنك نور", "نور بنك")),
        BankAlias("ap-ae-rakbank", "RAKBANK", emptySet(),
            listOf("rakbank", "rak bank", "mybank", "بنك راك", "المصرف الوطني لرأس الخيمة")),
        BankAlias("ap-kw-kuwait-finance-house", "Kuwait Finance House", emptySet(),
            listOf("kuwait finance house", "kfh online", "kfh-online",
                "بيت التمويل الكويتي", "بيت التمويل الكويتى")),
        BankAlias("ap-ae-emirates-islamic-bank", "Emirates Islamic", emptySet(),
            listOf("emirates islamic", "emirates bank", "emirates bank international",
                "emirates bank intl", "ebi")),
        BankAlias("ap-kw-national-bank-of-kuwait", "National Bank of Kuwait", setOf("com.nbk.mobilebanking", "com.nbk.alaan.app"),
            listOf("nbk", "national bank of kuwait", "nbk bank of kuwait")),
        BankAlias("ap-om-bank-muscat", "Bank Muscat", emptySet(),
            listOf("bank muscat", "bank muscat sa o g", "bm", "بنك مسقط", "بنك مسقط ش م ع ع")),
        BankAlias("ap-om-bank-dhofar", "Bank Dhofar", emptySet(),
            listOf("bank dhofar", "dhofar", "بنك ظفار")),
        BankAlias("ap-sa-banque-saudi-fransi", "Banque Saudi Fransi", emptySet(),
            listOf("banque saudi fransi", "banque saudi fransi est", "bsf",
                "بنك سعودي فرنسي", "البنك السعودي الفرنسي")),
        BankAlias("ap-sa-al-rajhi-bank", "Al Rajhi Bank", emptySet(),
            listOf("al rajhi bank", "al rajhi", "rajhi bank", "rjhi", "rajhi",
                "الراجحي", "بنك الراجحي")),
        BankAlias("ap-sa-national-bank", "National Bank", emptySet(),
            listOf("national bank", "nbk ksa", "snb", "البنك الأهلي", "البنك الاهلي", "البنك الأهلي السعودي")),
        BankAlias("ap-iq-masraf-alhadi-islami-bank-masraf-al-hadi", "Masraf Al Hadi Islami Bank - Masraf Al Hadi", emptySet(), listOf("masraf al hadi", "al hadi islami bank", "hadi bank", "المصرف الهادي", "المصرف الإسلامي الهادي")),
        BankAlias("ap-qa-bank-dhofar", "Bank Dhofar", emptySet(), listOf("bank dhofar", "dhofar", "بنك ظفار")),
        BankAlias("ap-lb-bank-of-beirut-scal", "Bank of Beirut SCAL", emptySet(), listOf("bank of beirut", "بنك بيروت")),
        BankAlias(
            "ap-eg-banque-du-caire",
            "Banque du Caire",
            emptySet(),
            listOf(
                "banque du caire",
                "el banque du caire",
                "el banque",
                "bk caire",
                "blc ar",
                "banque caire",
                "el banque du caire alnady",
                "البنك العربي الأفريقي الدولي",
                "البنك العربى الأفريقى الدولى"
            )
        ),
        BankAlias("ap-id-bank-sinarmas", "Bank Sinarmas", setOf("org.banksinarmas.sinarmasbankmobile", "com.banksinarmas.ynotebanking"),
            listOf("bank sinarmas", "banksinarmas", "sinarmas", "sinarmas bank", "sinarmas mobile banking", "bank sinar mas", "kinerjanotebanking", "y note banking")),
        BankAlias("ap-jo-arab-jordan-investment-bank", "Arab Jordan Investment Bank", setOf("com.aab.jo", "net.hayat.app", "hayat.app"),
            listOf("arab jordan investment bank", "ajib", "aab", "arab bank", "hayat app", "hayat.app")),
        BankAlias("ap-jo-jordan-islamic-bank", "Jordan Islamic Bank", setOf("com.arabam.jib", "safwa.app"),
            listOf("jordan islamic bank", "jib", "safwa", "arabam jib")),
        BankAlias("ap-jo-the-housing-bank-for-trade-and-finance", "The Housing Bank for Trade and Finance", emptySet(),
            listOf("housing bank", "hbtf", "hbk", "bank hbt", "خصومات المساكن", "البنك الجديد")),
        BankAlias("ap-eg-midbank", "Idea Bank", setOf("com.mobi.midbank"),
            listOf(
                "idea bank", "bank idea", "نك ايديا", "نك إيديا", "بنك ايديا",
                "بنك إيديا", "بنك ( أيديا )", "بنك ( ايديا )",
                "بنك أيديا", "بنك ﺍﻴﺩﻴﺍ", "بنك ( أيديا )", "بنك ( ايديا )"
            )),
        BankAlias("ap-eg-egyptians-abroad-bank", "Egyptians Abroad Bank", emptySet(),
            listOf("egyptians abroad bank", "eagb", "البنك المصري للمصريين بالخارج")),
        BankAlias("ap-kw-alnasser-offshore-bank", "Al Nasser Offshore Bank", emptySet(),
            listOf("alnasser offshore bank", "al nasser offshore bank", "anob", "alnasser", "alrajhi offshore")),
        BankAlias("ap-kw-kuwait-offshore-bank", "Kuwait Offshore Bank", emptySet(),
            listOf("kuwait offshore bank", "kob", "kuwait offshore")),
        BankAlias("ap-qa-qatar-international-islamic-bank", "Qatar International Islamic Bank", emptySet(),
            listOf("qatar international islamic bank", "qib", "qatar islamic bank", "qatar international islamic")),
        BankAlias("ap-qa-commercial-bank-qatar", "Commercial Bank Qatar", emptySet(),
            listOf("commercial bank qatar", "commercial bank of qatar", "cbqatar", "cb bank qatar")),
        BankAlias("ap-eg-ahli-united-bank", "Ahli Bank", emptySet(), listOf("ahli bank")),
        BankAlias("ap-sa-neom-bank", "Neom Bank", emptySet(), listOf("neom bank")),
        BankAlias("ap-sa-alinma-bank", "Alinma Bank", emptySet(), listOf("alinma bank", "alinma", "الإنماء", "الانماء", "مصرف الإنماء")),
        BankAlias("ap-sa-gulf-international-bank", "Gulf International Bank", emptySet(), listOf("gulf international bank", "gib", "gib bank", "gulf international", "بنك الخليج الدولي")),
        BankAlias("ap-eg-abu-dhabi-commercial-bank", "Abu Dhabi Commercial Bank", emptySet(), listOf("abu dhabi commercial bank", "adcb", "abu dhabi bank", "bank adcb")),
        BankAlias("ap-iq-al-mashrq-al-arabi-bank-for-investment-and-finance", "Al Mashrq Al Arabi Bank for Investment and Finance", emptySet(), listOf("al mashrq al arabi bank", "arab oriental bank", "arab oriental bank for investment and finance", "arb bank", "aoblk")),
        BankAlias("ap-ph-eon", "EON", emptySet(), listOf("eon", "eon bank", "theeon", "landv")),
    )

    /** Posting package → bank key hint. */
    private val PACKAGE_BANK: Map<String, String> = emptyMap()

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
        val body = BANKS
            .flatMap { bank -> bank.aliases.map { alias -> bank to normalizeName(alias) } }
            .filter { (_, value) -> value.length >= 3 && containsPhrase(normalizedText, value) }
            .maxByOrNull { it.second.length }
        // Any alias hit in the text overrides the package hint.
        if (body != null) return body.first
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
        // `lower` is not referenced anywhere in parse.
        val lower = normalized.lowercase()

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
            type = type,
            balanceMinor = balance,
            feesMinor = fee,
            feeIncludedInAmount = feeIncluded,
            txnRef = txnRef,
            cardHint = cardHint,
            bankKey = bank?.key,
            bankDisplay = bank?.display,
            description = description,
            occurredAt = dateMillis,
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
        if (CERTASSURE_CARD_BLOCK.containsMatchIn(digits)) return null
        // The block is the rest of a single line after the label (up to 140 characters), so
        // lineSequence below normally sees exactly one line.
        return MESSAGE_LABEL_BLOCK.find(digits)?.groupValues?.get(1)?.let { block ->
            if (block.contains("الزبون") || block.contains("المستلم")) return null
            // The `return null` above sits inside an inline `let`, so it exits the whole function.
            // Each cleanup step runs in order, and the first result passing isTransferLabel is
            // returned.
            block.lineSequence()
                .map { line -> INLINE_CATEGORY_METADATA.replace(line, " ").trim() }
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
    private val CERTASSURE_CARD_BLOCK = Regex("\\b(?:\\d{6}[*xX]{2,}|\\d{4}[*xX]\\d{4})\\d{4,6}\\b")

    // A "message:"/"رسالة:" label and the rest of its line.
    private val MESSAGE_LABEL_BLOCK =
        Regex("""(?:رسالة|الرسالة|message)\s*[:：]\s*([^\n]{1,140})""", RegexOption.IGNORE_CASE)

    // Short "label:" prefixes inside a line.
    private val INLINE_CATEGORY_METADATA = Regex("""[^:：\n]{1,30}[:：]""")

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
}
