/*
 * Builds every string the home-screen widget shows, in English or Arabic: balances in Egyptian
 * pounds, dates, account names, the scheduled-transfer card, and masked values when amounts are
 * hidden. `texts` is the entry point. It picks the selected account card, narrows the scheduled
 * transfers to that account through `scheduledBox` and `scheduledRow`, then fills amounts from the
 * account or snapshot totals. Account names and transfer descriptions are translated between the
 * two languages through fixed phrase and word tables, after Arabic spelling is normalized. A
 * `Labels` instance is built per call and fixes the language for every caption.
 */
package com.brinero.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * نصوص الودجت: أرقام عربية، تنسيق المبالغ، أسماء الحسابات، الإخفاء/الإظهار.
 */
object BrineroWidgetFormat {

    /**
     * Shown in place of an amount when there is no data to show.
     */
    const val DASH = "—"
    /**
     * Replaces every amount, and the total, whenever amounts are hidden.
     */
    const val DOTS = "••••••"
    /**
     * Returned by `normalizeAccountColor` for any non-empty color that fails validation.
     */
    const val DEFAULT_ACCOUNT_COLOR = "#00A8B5"
    /**
     * Keys are written in the form `normalizeArabic` produces, so they can match normalized input
     * directly.
     */
    private val AR_PHRASES = mapOf(
        "بنك المشرق" to "Al Mashreq Bank",
        "المشرق" to "Al Mashreq",
        "بنك مصر" to "Banque Misr",
        "البنك الاهلي المصري" to "National Bank of Egypt",
        "البنك الاهلي" to "National Bank of Egypt",
        "بنك القاهره" to "Banque du Caire",
        "بنك الاسكندريه" to "AlexBank",
        "البنك التجاري الدولي" to "CIB",
        "اورنج كاش" to "Orange Cash",
        "اورانج كاش" to "Orange Cash",
        "فودافون كاش" to "Vodafone Cash",
        "اتصالات كاش" to "Etisalat Cash",
        "انستا باي" to "InstaPay",
        "انستاباي" to "InstaPay",
        "وي باي" to "WE Pay",
        "حساب بنكي" to "Bank account",
        "حساب توفير" to "Savings account",
        "حساب جاري" to "Current account"
    )
    /**
     * Single-word fallbacks used by `arabicToEnglish` once whole phrases have been replaced.
     */
    private val AR_WORDS = mapOf(
        "بنك" to "Bank",
        "البنك" to "Bank",
        "حساب" to "Account",
        "الحساب" to "Account",
        "كاش" to "Cash",
        "محفظه" to "Wallet",
        "اورنج" to "Orange",
        "اورانج" to "Orange",
        "فودافون" to "Vodafone",
        "اتصالات" to "Etisalat",
        "المشرق" to "Al Mashreq",
        "مصر" to "Egypt",
        "القاهره" to "Cairo",
        "الاسكندريه" to "Alexandria",
        "الاهلي" to "National",
        "التجاري" to "Commercial",
        "الدولي" to "International",
        "توفير" to "Savings",
        "جاري" to "Current",
        "شخصي" to "Personal",
        "رئيسي" to "Main"
    )
    /**
     * Keys are lowercase with single spaces, matching the key built in `englishToArabic`.
     */
    private val EN_PHRASES = mapOf(
        "al mashreq bank" to "بنك المشرق",
        "mashreq bank" to "بنك المشرق",
        "al mashreq" to "بنك المشرق",
        "mashreq" to "بنك المشرق",
        "banque misr" to "بنك مصر",
        "national bank of egypt" to "البنك الأهلي المصري",
        "banque du caire" to "بنك القاهرة",
        "alexbank" to "بنك الإسكندرية",
        "orange cash" to "أورانج كاش",
        "vodafone cash" to "فودافون كاش",
        "etisalat cash" to "اتصالات كاش",
        "instapay" to "إنستاباي",
        "insta pay" to "إنستاباي",
        "we pay" to "وي باي",
        "bank account" to "حساب بنكي",
        "savings account" to "حساب توفير",
        "current account" to "حساب جاري",
        "cash" to "كاش",
        "wallet" to "محفظة"
    )

    /**
     * Maps an account type key to its (English, Arabic) label; `.first` is English and `.second`
     * is Arabic.
     */
    private val TYPE_LABELS = mapOf(
        "bank" to ("Bank account" to "حساب بنكي"),
        "instapay" to ("InstaPay" to "إنستاباي"),
        "vodafone_cash" to ("Vodafone Cash" to "فودافون كاش"),
        "orange_cash" to ("Orange Cash" to "أورانج كاش"),
        "etisalat_cash" to ("Etisalat Cash" to "اتصالات كاش"),
        "we_pay" to ("WE Pay" to "وي باي"),
        "cash" to ("Cash" to "كاش"),
        "other" to ("Account" to "حساب")
    )

    /**
     * Returns null for null or blank input and the default color for malformed input. Otherwise it
     * returns an uppercase six-digit "#RRGGBB". Example: "#0a3" gives hex "0a3", doubled to
     * "00aa33", and the result is "#00AA33".
     */
    fun normalizeAccountColor(raw: String?): String? {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return null
        val hex = v.removePrefix("#")
        // "#12" stops here because neither three nor six characters remain after "#".
        if (hex.length != 3 && hex.length != 6) return DEFAULT_ACCOUNT_COLOR
        if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return DEFAULT_ACCOUNT_COLOR
        // Only values written with a leading "#" are accepted.
        if (!v.startsWith("#")) return DEFAULT_ACCOUNT_COLOR
        // Each short-form digit is doubled, so "f0c" becomes "ff00cc".
        val full = if (hex.length == 3) hex.map { "$it$it" }.joinToString("") else hex
        return "#${full.uppercase(Locale.ROOT)}"
    }

    /**
     * Always produces the Latin-digit "EGP" form.
     */
    fun formatEgp(balanceMinor: Long): String = formatMoney(balanceMinor, arabic = false)

    /**
     * Takes the amount in minor units (hundredths). Example: -123456 gives major 1234 and minor
     * 56, so the English form is "-EGP 1,234.56". The sign is prefixed once and the digits are
     * formatted from the absolute value.
     */
    fun formatMoney(balanceMinor: Long, arabic: Boolean): String {
        val neg = balanceMinor < 0
        val abs = kotlin.math.abs(balanceMinor)
        val major = abs / 100
        val minor = abs % 100
        // `Locale.US` keeps the grouping comma and ASCII digits fixed whatever the device locale
        // is. The Arabic branch relies on both, because it swaps them afterwards.
        var intPart = String.format(Locale.US, "%,d", major)
        if (!arabic) {
            val frac = String.format(Locale.US, "%02d", minor)
            return (if (neg) "-" else "") + "EGP $intPart.$frac"
        }
        // The ASCII comma is swapped for the Arabic thousands separator before the digits are
        // converted.
        intPart = intPart.replace(",", "٬")
        // Arabic output drops the fraction when minor is zero, so 50000 shows only the converted
        // "500" plus the currency suffix.
        val frac = if (minor == 0L) "" else "٫${toArabicDigits(String.format(Locale.US, "%02d", minor))}"
        return (if (neg) "-" else "") + "${toArabicDigits(intPart)}$frac \u062C.\u0645"
    }

    fun toArabicDigits(text: String): String =
        text.map { c -> if (c in '0'..'9') '\u0660' + (c - '0') else c }.joinToString("")

    fun texts(
        snapshot: WidgetSnapshot?,
        hideAmounts: Boolean,
        nowMillis: Long,
        language: String = "en",
        selectedAccountId: Int = 0,
        selectedScheduledId: Int = 0,
        selectedScheduledIndex: Int = 0
    ): WidgetTexts {
        // Any language value other than "ar" falls back to English.
        val ar = language == "ar"
        val labels = Labels(ar)
        val eye = if (hideAmounts) labels.eyeShow else labels.eyeHide
        // With no snapshot, a placeholder card is returned: dashes or dots, a single row asking to
        // open the app, and disabled navigation controls.
        if (snapshot == null) {
            val row = WidgetScheduledRow(if (hideAmounts) DOTS else labels.openApp)
            return WidgetTexts(
                total = if (hideAmounts) DOTS else DASH,
                totalLabel = labels.totalLabel,
                spent = "${labels.spent}: ${if (hideAmounts) DOTS else DASH}",
                received = "${labels.received}: ${if (hideAmounts) DOTS else DASH}",
                nextTransferTitle = labels.nextTitle,
                nextTransfer = row.amountDate,
                nextTransferDetail = "",
                scheduledRows = listOf(row),
                scheduledMore = "",
                scheduledCount = 0,
                scheduledAmount = row.amountDate,
                previousScheduledDescription = labels.previousScheduled,
                nextScheduledDescription = labels.nextScheduled,
                hasNextTransfer = false,
                eyeButton = eye,
                voiceButton = labels.voice,
                brand = labels.brand,
                previousAccountDescription = labels.previous,
                nextAccountDescription = labels.next
            )
        }
        // Cards without a positive id are dropped, and duplicate ids keep only the first card.
        val accounts = snapshot.accounts.filter { it.id > 0 }.distinctBy { it.id }
        // Index 0 stands for the overall total. Index n points to `accounts[n-1]`, which is why
        // `getOrNull(accIdx - 1)` below returns null for index 0.
        val accIdx = WidgetCardLogic.selectedIndex(accounts, selectedAccountId)
        val account = accounts.getOrNull(accIdx - 1)
        val accName = account?.let { displayAccountName(it.name, it.type, language).ifBlank { labels.totalLabel } } ?: labels.totalLabel
        // The extra slot is the total card that sits in front of the individual accounts.
        val accCount = accounts.size + 1
        val dots = WidgetCardLogic.dots(accIdx, accCount)
        // 0 means "no account filter" when scheduled transfers are narrowed below.
        val filterId = account?.id ?: 0
        val scheduled = scheduledBox(snapshot, hideAmounts, nowMillis, labels, filterId, accounts, selectedScheduledId, selectedScheduledIndex)
        // The base leaves amounts masked or empty. The `let` block then fills them for the chosen
        // mode, so the masked total survives when `hideAmounts` is true.
        return WidgetTexts(
            total = DOTS,
            totalLabel = labels.totalLabel,
            spent = "",
            received = "",
            nextTransferTitle = scheduled.title,
            nextTransfer = scheduled.rows.firstOrNull()?.amountDate ?: labels.noNext,
            nextTransferDetail = scheduled.rows.firstOrNull()?.detail ?: "",
            scheduledRows = scheduled.rows,
            scheduledMore = "",
            scheduledCount = scheduled.count,
            scheduledAmount = scheduled.amount,
            scheduledDate = scheduled.date,
            scheduledDetailLine = scheduled.detailLine,
            scheduledSource = scheduled.source,
            scheduledIndexText = scheduled.indexText,
            scheduledIndex = scheduled.index,
            scheduledId = scheduled.transferId,
            scheduledOverdue = scheduled.overdue,
            scheduledOverdueText = if (scheduled.overdue) labels.overdue else "",
            scheduledNavVisible = scheduled.count > 1,
            previousScheduledDescription = labels.previousScheduled,
            nextScheduledDescription = labels.nextScheduled,
            hasNextTransfer = scheduled.count > 0,
            eyeButton = eye,
            voiceButton = labels.voice,
            cardTitle = accName,
            cardDots = dots,
            cardIndex = accIdx,
            cardCount = accCount,
            selectedAccountId = filterId,
            selectedColor = normalizeAccountColor(account?.color),
            brand = labels.brand,
            previousAccountDescription = labels.previous,
            nextAccountDescription = labels.next
        ).let { base ->
            if (hideAmounts) {
                base.copy(
                    spent = "${labels.spent}: $DOTS",
                    received = "${labels.received}: $DOTS"
                )
            } else {
                // With no account selected, the figures come from the snapshot's overall totals.
                val total = if (account != null) account.totalMinor else snapshot.totalMinor
                val spent = if (account != null) account.spentMinor else snapshot.spentMinor
                val income = if (account != null) account.receivedMinor else snapshot.receivedMinor
                base.copy(
                    total = formatMoney(total, ar),
                    spent = "${labels.spent}: ${formatMoney(spent, ar)}",
                    received = "${labels.received}: ${formatMoney(income, ar)}"
                )
            }
        }
    }

    /**
     * Holds the scheduled-card values worked out by `scheduledBox`. The defaults (index -1,
     * transferId 0) describe the empty card.
     */
    private data class ScheduledBox(
        val title: String,
        val rows: List<WidgetScheduledRow>,
        val count: Int,
        val amount: String,
        val date: String = "",
        val detailLine: String = "",
        val source: String = "",
        val indexText: String = "",
        val index: Int = -1,
        val transferId: Int = 0,
        val overdue: Boolean = false
    )

    /**
     * Uses the snapshot's list when it has entries. Otherwise it builds one entry from the single
     * next-transfer fields, if any of them carry data.
     */
    fun effectiveScheduled(snapshot: WidgetSnapshot): List<WidgetScheduledTransfer> {
        val list = if (snapshot.scheduledTransfers.isNotEmpty()) snapshot.scheduledTransfers
        else if (hasLegacyNext(snapshot)) {
            listOf(WidgetScheduledTransfer(
                amountMinor = snapshot.nextTransferAmountMinor ?: 0L,
                dueMillis = snapshot.nextTransferDueMillis ?: 0L,
                description = snapshot.nextTransferDescription ?: snapshot.nextTransferLabel,
                recipient = snapshot.nextTransferRecipient
            ))
        } else emptyList()
        /**
         * Entries with no amount, no due date, no description and no recipient are dropped. The
         * rest sort by due date, then creation time, then id, and undated entries sort last.
         * Example: dues 5000, 0 and 3000 order as 3000, 5000, 0.
         */
        return list.filterNot { it.amountMinor == 0L && it.dueMillis <= 0L && it.description.isNullOrBlank() && it.recipient.isNullOrBlank() }
            .sortedWith(compareBy({ if (it.dueMillis > 0L) it.dueMillis else Long.MAX_VALUE }, { it.createdMillis }, { it.id }))
    }

    /**
     * A zero amount or a non-positive due date counts as absent, and so do blank strings. Any
     * remaining non-null field makes the result true.
     */
    private fun hasLegacyNext(snapshot: WidgetSnapshot): Boolean = listOf(
        snapshot.nextTransferAmountMinor?.takeIf { it != 0L }, snapshot.nextTransferDueMillis?.takeIf { it > 0L },
        snapshot.nextTransferDescription, snapshot.nextTransferRecipient, snapshot.nextTransferLabel
    ).any { it != null && (it !is String || it.isNotBlank()) }

    fun hasNextTransfer(snapshot: WidgetSnapshot): Boolean = effectiveScheduled(snapshot).isNotEmpty()

    /**
     * Narrows transfers to `accountId`, resolves which one is shown from the stored id and index,
     * and builds the card around that single transfer. `count` still reports the size of the whole
     * filtered list.
     */
    private fun scheduledBox(
        snapshot: WidgetSnapshot,
        hideAmounts: Boolean,
        nowMillis: Long,
        l: Labels,
        accountId: Int,
        accounts: List<WidgetAccountCard>,
        selectedId: Int,
        selectedIndex: Int
    ): ScheduledBox {
        val all = WidgetScheduledLogic.visible(effectiveScheduled(snapshot), accountId)
        // When nothing resolves, the card shows the "no scheduled transfers" text and a count of
        // 0, which disables the navigation controls in `texts`.
        val selection = WidgetScheduledLogic.resolve(all, selectedId, selectedIndex) ?: return ScheduledBox(l.nextTitle, listOf(WidgetScheduledRow(l.noNext)), 0, l.noNext)
        val t = all[selection.index]
        val row = scheduledRow(t, hideAmounts, nowMillis, l)
        val due = t.dueMillis.takeIf { it > 0L }
        // The source account name is shown only when amounts are visible and `sourceAccountId`
        // matches a loaded card. It is wrapped in the same paired marks that `scheduledRow` puts
        // around details.
        val source = if (hideAmounts) "" else accounts.firstOrNull { it.id == t.sourceAccountId }?.let { card ->
            val n = displayAccountName(card.name, card.type, if (l.ar) "ar" else "en")
            if (n.isBlank()) "" else "\u2068$n\u2069"
        }.orEmpty()
        return ScheduledBox(
            title = l.nextTitle,
            rows = listOf(row),
            count = all.size,
            amount = if (hideAmounts) DOTS else when {
                // A zero amount shows a dash rather than "0.00".
                t.amountMinor == 0L -> DASH
                else -> formatMoney(t.amountMinor, l.ar)
            },
            date = due?.let { l.due(formatDate(it, l.ar)) }.orEmpty(),
            detailLine = if (hideAmounts) "" else scheduledDetail(t, l.ar),
            source = source,
            indexText = l.indexText(selection.index, all.size),
            index = selection.index,
            transferId = t.id,
            overdue = due != null && due < nowMillis
        )
    }

    /**
     * Builds the row text as amount and date joined by a separator, with the detail held
     * separately. In the third constructor field, both parts are joined into one line.
     */
    private fun scheduledRow(item: WidgetScheduledTransfer, hideAmounts: Boolean, nowMillis: Long, l: Labels): WidgetScheduledRow {
        val due = item.dueMillis.takeIf { it > 0L }
        if (hideAmounts) {
            // When hidden, the date stays visible and only the amount is masked. The row then
            // carries no detail.
            val masked = due?.let { "$DOTS \u2022 ${formatDate(it, l.ar)}" } ?: DOTS
            return WidgetScheduledRow(masked, "", masked)
        }
        val vals = buildList {
            if (item.amountMinor != 0L) add(formatMoney(item.amountMinor, l.ar))
            due?.let { add(formatDate(it, l.ar)) }
        }
        val primary = vals.joinToString(" \u2022 ")
        var detail = scheduledDetail(item, l.ar)
        // For past-due items, the overdue label is put in front of the detail. If the detail is
        // blank, the label is used on its own.
        if (due != null && due < nowMillis) detail = listOf(l.overdue, detail).filter { it.isNotBlank() }.joinToString(" \u2014 ")
        return when {
            // With no amount and no date, the detail becomes the main text. If both are empty, the
            // row text is empty.
            primary.isEmpty() -> WidgetScheduledRow(detail, "", detail)
            detail.isEmpty() -> WidgetScheduledRow(primary, "", primary)
            else -> WidgetScheduledRow(primary, detail, "$primary \u2022 \u2068$detail\u2069")
        }
    }

    /**
     * When a recipient exists, the result is "description — recipient". Otherwise a description
     * already shaped as "term — rest" is split once, and only the leading term is localized.
     * Example: "rent — flat" in Arabic mode translates "rent" and keeps "flat".
     */
    fun scheduledDetail(item: WidgetScheduledTransfer, arabic: Boolean): String {
        val description = item.description?.trim().orEmpty()
        val recipient = item.recipient?.trim().orEmpty()
        if (recipient.isNotEmpty()) return listOf(localizeScheduledTerm(description, arabic), recipient).filter { it.isNotBlank() }.joinToString(" \u2014 ")
        val parts = description.split(" \u2014 ", limit = 2)
        return if (parts.size == 2) listOf(localizeScheduledTerm(parts[0].trim(), arabic), parts[1].trim()).filter { it.isNotBlank() }.joinToString(" \u2014 ") else localizeScheduledTerm(description, arabic)
    }

    /**
     * Uses only the earliest entry of the effective list.
     */
    fun scheduledDetail(snapshot: WidgetSnapshot, arabic: Boolean): String = effectiveScheduled(snapshot).firstOrNull()?.let { scheduledDetail(it, arabic) }.orEmpty()

    /**
     * Always English and unmasked, with no account filter. The result is the first row's text, or
     * the "no scheduled transfers" label.
     */
    fun nextTransferText(snapshot: WidgetSnapshot, nowMillis: Long): String {
        return texts(snapshot, false, nowMillis).nextTransfer
    }

    /**
     * Arabic output is numeric day/month/year with Arabic digits. English output uses the US month
     * abbreviation, as in "5 Mar 2024". Both are formatted in the JVM's default time zone.
     */
    fun formatDate(millis: Long, arabic: Boolean = false): String {
        if (arabic) return toArabicDigits(SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(millis)))
        return SimpleDateFormat("d MMM yyyy", Locale.US).format(Date(millis))
    }

    /**
     * Applied to both sides of every Arabic comparison, so spelling variants compare equal.
     * Characters matched by the regex are removed, several letters are folded to single forms, and
     * then the text is trimmed, lowercased and has its whitespace collapsed.
     */
    private fun normalizeArabic(text: String): String {
        return text
            .replace(Regex("[\u064B-\u065F\u0670\u0640]"), "")
            .replace('\u0625', '\u0627')
            .replace('\u0623', '\u0627')
            .replace('\u0622', '\u0627')
            .replace('\u0671', '\u0627')
            .replace('\u0649', '\u064A')
            .replace('\u0629', '\u0647')
            .trim()
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Maps each character through the table and passes unmapped characters through. It then
     * capitalizes the first letter of each space-separated word.
     */
    private fun transliterateArabic(text: String): String {
        val map = mapOf(
            '\u0627' to "a", '\u0628' to "b", '\u062A' to "t", '\u062B' to "th",
            '\u062C' to "g", '\u062D' to "h", '\u062E' to "kh", '\u062F' to "d",
            '\u0630' to "z", '\u0631' to "r", '\u0632' to "z", '\u0633' to "s",
            '\u0634' to "sh", '\u0635' to "s", '\u0636' to "d", '\u0637' to "t",
            '\u0638' to "z", '\u0639' to "a", '\u063A' to "gh", '\u0641' to "f",
            '\u0642' to "q", '\u0643' to "k", '\u0644' to "l", '\u0645' to "m",
            '\u0646' to "n", '\u0647' to "h", '\u0648' to "o", '\u064A' to "i",
            '\u0624' to "o", '\u0626' to "e", '\u0621' to "", '\u0629' to "a",
            '\u0649' to "a"
        )
        return text.split(" ").joinToString(" ") { w ->
            val t = w.map { map[it] ?: it.toString() }.joinToString("")
            // A word made only of characters mapped to "" ends up empty, and it is left empty.
            if (t.isEmpty()) t
            else {
                val first = t[0]
                (if (first.isLowerCase()) first.titlecase(Locale.ROOT) else first.toString()) + t.substring(1)
            }
        }
    }

    /**
     * Text with no character in the Arabic block (0x0600–0x06FF) is returned trimmed and
     * untouched.
     */
    private fun arabicToEnglish(text: String): String {
        if (text.none { it.code in 0x0600..0x06FF }) return text.trim()
        val norm = normalizeArabic(text)
        // An exact match on the whole normalized name wins first.
        AR_PHRASES[norm]?.let { return it }
        var work = norm
        // Longest keys are replaced first, so a two-word bank phrase is consumed before its
        // shorter one-word key could split it.
        for ((k, v) in AR_PHRASES.entries.sortedByDescending { it.key.length }) {
            work = work.replace(k, v)
        }
        return work.split(" ").joinToString(" ") { w ->
            when {
                w.isEmpty() -> w
                // Words left over use the word table first. Any other Arabic is transliterated,
                // and Latin words already produced by phrase replacement pass through.
                AR_WORDS.containsKey(w) -> AR_WORDS.getValue(w)
                w.any { it.code in 0x0600..0x06FF } -> transliterateArabic(w)
                else -> w
            }
        }.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Translates only an exact whole-name match. Anything else is returned trimmed.
     */
    private fun englishToArabic(text: String): String {
        val key = text.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
        return EN_PHRASES[key] ?: text.trim()
    }

    /** اسم الحساب بلغة العرض المطلوبة. */
    fun displayAccountName(name: String, type: String?, language: String): String {
        // Blank names, "Account" and the Arabic word for account count as generic. A generic name
        // is replaced by its type label, or by the plain word for account when the type is
        // unknown.
        val ar = language == "ar"
        val stored = name.trim()
        val typeLabels = type?.trim()?.lowercase(Locale.ROOT)?.let { TYPE_LABELS[it] }
        val generic = stored.isEmpty() || stored.equals("Account", ignoreCase = true) ||
            normalizeArabic(stored) == normalizeArabic("حساب")
        if (generic && typeLabels != null) {
            return if (ar) typeLabels.second else typeLabels.first
        }
        if (generic) return if (ar) "حساب" else "Account"
        // A name equal to the type label in either language is switched to the display language.
        // Example: type "bank", name "حساب بنكي" and language "en" give "Bank account".
        if (typeLabels != null && (
                stored.equals(typeLabels.first, ignoreCase = true) ||
                    normalizeArabic(stored) == normalizeArabic(typeLabels.second)
                )
        ) {
            return if (ar) typeLabels.second else typeLabels.first
        }
        // Otherwise the name is passed through the phrase tables for the target language.
        return if (ar) englishToArabic(stored) else arabicToEnglish(stored)
    }

    /** ترجمة مصطلحات شائعة في المستلم/الوصف إلى لغة العرض. */
    fun localizeScheduledTerm(term: String, arabic: Boolean): String {
        // Looks the term up lowercased and then normalized. The mapped value is used only when its
        // script matches the target language. Example: "Rent" with `arabic` true maps to Arabic,
        // while with `arabic` false the Arabic value is rejected and "Rent" stays.
        val key = term.trim()
        if (key.isEmpty()) return ""
        val norm = key.lowercase(Locale.ROOT)
        val mapped = SCHEDULED_TERMS[norm] ?: SCHEDULED_TERMS[normalizeArabic(key)]
        return when {
            mapped == null -> key
            mapped.any { it.code in 0x0600..0x06FF } == arabic -> mapped
            else -> key
        }
    }

    /**
     * Each entry maps to the opposite language. Arabic keys appear in several spellings, and the
     * normalized lookup reaches the rest.
     */
    private val SCHEDULED_TERMS = mapOf(
        "rent" to "إيجار",
        "إيجار" to "Rent",
        "ايجار" to "Rent",
        "bill" to "فاتورة",
        "bills" to "فواتير",
        "فاتورة" to "Bill",
        "فواتير" to "Bills",
        "electricity" to "كهرباء",
        "كهرباء" to "Electricity",
        "internet" to "إنترنت",
        "إنترنت" to "Internet",
        "انترنت" to "Internet",
        "family" to "عائلة",
        "عائلة" to "Family",
        "عائله" to "Family",
        "loan" to "قرض",
        "قرض" to "Loan",
        "subscription" to "اشتراك",
        "اشتراك" to "Subscription",
        "salary" to "مرتب",
        "مرتب" to "Salary",
        "transfer" to "تحويل",
        "تحويل" to "Transfer"
    )

    /**
     * Flips the hide-amounts flag.
     */
    fun toggleHide(current: Boolean): Boolean = !current

    /**
     * Every caption is fixed once, at construction, for the chosen language.
     */
    private class Labels(val ar: Boolean) {
        val brand = if (ar) "فلوسي" else "Brinero"
        val totalLabel = if (ar) "الرصيد الإجمالي" else "Total balance"
        val spent = if (ar) "المصروف" else "Spent"
        val received = if (ar) "الوارد" else "Received"
        val nextTitle = if (ar) "التحويلات المجدولة" else "Scheduled transfers"
        val overdue = if (ar) "متأخر" else "Overdue"
        val noNext = if (ar) "لا توجد تحويلات مجدولة" else "No scheduled transfers"
        val previousScheduled = if (ar) "التحويل المجدول السابق" else "Previous scheduled transfer"
        val nextScheduled = if (ar) "التحويل المجدول التالي" else "Next scheduled transfer"
        /**
         * Turns the zero-based index into one-based text. Example: index 1 of 3 gives "2/3", with
         * Arabic digits in Arabic mode.
         */
        fun indexText(index: Int, count: Int): String {
            val value = "${index + 1}/$count"
            return if (ar) toArabicDigits(value) else value
        }
        fun due(date: String): String = "${if (ar) "الاستحقاق" else "Due"} $date"
        val openApp = if (ar) "افتح فلوسي لتحميل البيانات" else "Open Brinero to load data"
        val eyeHide = if (ar) "إخفاء المبالغ" else "Hide amounts"
        val eyeShow = if (ar) "إظهار المبالغ" else "Show amounts"
        val voice = if (ar) "أمر صوتي" else "Voice command"
        val previous = if (ar) "الحساب السابق" else "Previous account"
        val next = if (ar) "الحساب التالي" else "Next account"
        val account = if (ar) "حساب" else "Account"
    }
}
