/*
 * Classifies captured notification and SMS text as bank or wallet transaction notices, and pulls
 * amounts, balances, references and card digits out of it. Every entry point first maps
 * Arabic-Indic and Persian digits to ASCII through normalizeDigits, so all patterns only ever see
 * ASCII digits. shouldCapture is the gate. It chains package exclusion, the OTP, telecom, promo
 * and blocked checks of isBlockedMessage, and an amount from primaryAmountMinor, then needs either
 * a completed-verb match or a signed-amount match. amounts tokenises numbers after stripNonMoney
 * removes dates, phones, references and masks, and labels each number from nearby words.
 * primaryAmountMinor, balanceAmountMinor, direction, referenceTokens and maskedSuffixes then feed
 * isCrossSourceDuplicate, which matches one event reported by two packages; the object holds only
 * fixed sets and compiled patterns, so calls share no state.
 */
package com.brinero.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Decides whether a captured notification / SMS is plausibly a
 * transaction notice worth recording.
 *
 * The filter has two goals:
 *   1. Capture real bank / wallet transactions — both card swipes and
 *      instant transfers.
 *   2. Reject anything else — OTPs, promos, telecom line-balance
 *      purchases, and the user's own chat apps.
 *
 * The core rule:
 *
 *        Capture when a money-transaction verb is present AND a plausible
 *        monetary amount accompanies it (Arabic digits normalised).
 *
 * Verb positives cover English and Arabic phrasings
 * ("تم استخدام", "تم إضافة", "سحب نقدي", "تنفيذ عملية تحويل لحظي").
 *
 * The "not a real transaction" rejections are layered on top:
 *
 *   * Excluded package list — chat / mail / shopping apps that contain
 *     money keywords in ordinary content (WhatsApp, Telegram, Gmail,
 *     Amazon, etc.).
 *   * Hard-rejected subjects: OTPs, marketing offers ("cashback offer",
 *     "احصل على كاش باك", "اشحن واحصل"), telecom bundle purchases,
 *     "will be debited" / "declined" / "failed".
 *   * Pending / in-progress messages — "قيد التنفيذ", "معلقة",
 *     "authorization hold" — except when the SAME message also says the
 *     funds were actually moved.
 */
object BankMessageCapture {

    /**
     * Packages in this set are captured in shouldCapture on a completed verb alone, or on a signed
     * amount with no verb; membership is an exact string match.
     */
    val SMS_PACKAGES = setOf(
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.android.mms"
    )

    /**
     * Joined with SMS_PACKAGES and the caller's extraPackages in shouldCapture to form the sources
     * that skip the receipt check and the strong-signal requirement.
     */
    val BANK_PACKAGES = setOf(
        "com.egyptianbanks.instapay",
        "com.orange.mobinilandme",
        "io.paysky.orange",
        "com.emeint.android.myservices",
        "com.vipera.ts.starter.MashreqEG",
        "com.etisalat",
        "com.TE.WEWallet",
        "com.ucare.we"
    )

    /**
     * Apps that are never used as a transaction source no matter
     * what they post. Includes:
     *   - this app itself
     *   - chat / social apps
     *   - mail clients
     *   - shopping apps
     */
    val EXCLUDED_PACKAGES = setOf(
        "com.brinero.app",
        // System surfaces.
        "android",
        "com.android.systemui",
        // Messaging / social.
        "com.whatsapp",
        "com.whatsapp.w4b",
        "com.facebook.orca",
        "com.facebook.katana",
        "com.instagram.android",
        "com.snapchat.android",
        "com.twitter.android",
        "com.zhiliaoapp.musically",      // TikTok
        "com.ss.android.ugc.trill",      // TikTok alt
        "com.discord",
        "org.thoughtcrime.securesms",    // Signal
        "com.viber.voip",
        "com.imo.android.imoim",
        "com.skype.raider",
        "com.microsoft.teams",
        "com.Slack",
        "com.linkedin.android",
        "com.google.android.youtube",
        "com.pinterest",
        "com.reddit.frontpage",
        "com.tumblr",
        // Mail clients.
        "com.google.android.gm",
        "com.microsoft.office.outlook",
        "com.yahoo.mobile.client.android.mail",
        "com.samsung.android.email.provider",
        "com.android.email",
        "com.fsck.k9",
        "ru.mail.mailapp",
        "com.my.mail",
        // Shopping apps.
        "com.amazon.mShop.android.shopping",
        "com.jumia.android",
        "com.alibaba.aliexpresshd",
        "com.ebay.mobile",
        "com.souq.android",
        "com.noon.buyerapp",
    )

    /**
     * Matched by prefix in isExcludedPackage, so every package whose name starts with this string
     * is excluded, not just one exact name.
     */
    private val EXCLUDED_PREFIXES = listOf("org.telegram.")

    // ---------------------------------------------------------------
    // Hard exclusions (not transaction notifications).
    // ---------------------------------------------------------------
    private val OTP_PATTERN = Regex(
        "(\\bOTP\\b|one[- ]time (password|code|pin)|verification code|" +
            "رمز التحقق|كود التحقق|رمز التأكيد|كود التأكيد|رمز التفعيل)",
        RegexOption.IGNORE_CASE
    )

    /**
     * English and Arabic phrasings that strongly imply a completed
     * money event.
     *
     * NOTE: `used (at|for)` fires on "Used at MERCHANT" / "was used
     * at MERCHANT" / "used for PURCHASE" copy.
     */
    private val STRONG_VERB = Regex(
        "(" +
            // \u2500\u2500 English \u2500\u2500
            "\\b(received|credited|debited|transferred|sent|paid|withdrawn|" +
            "deposited|refunded|purchased|charged|successful transaction of|" +
            "added to your (account|wallet))\\b|" +
            "\\b(has been|was|were|is)?\\s*used\\s+(at|for)\\b|" +
            "\\b(card payment|pos (purchase|transaction|payment)|purchase (at|of|for)|" +
            "payment at|paid at|charged at)\\b|" +
            // "Payment of EGP x to ... Successful." / "Instant transfer of
            // EGP x completed." — operation and success word in one sentence.
            "\\b(payment|transfer|deposit|withdrawal|cash[-\\s]?out|purchase|refund|transaction)\\b" +
            "(?:[^.!\u061f?]|\\.(?=\\d)){0,40}\\b(successful|successfully|completed|done)\\b|" +
            "\\b(successful|completed)\\b" +
            "(?:[^.!\u061f?]|\\.(?=\\d)){0,25}\\b(payment|transfer|deposit|withdrawal|cash[-\\s]?out|" +
            "purchase|refund|transaction)\\b|" +
            "\\bcash (withdrawal|deposit)\\b|" +
            "\\b(cashed out|cash[-\\s]?out (successful|completed|done))\\b|" +
            "\\b(debit|credit)\\s*[:\\-]?\\s*(egp\\s*)?\\d|" +
            // \u2500\u2500 Arabic verbs \u2500\u2500
            "\u062A\u0645\\s*(\u0627\u0633\u062A\u0644\u0627\u0645|\u0625\u064A\u062F\u0627\u0639|\u0627\u064A\u062F\u0627\u0639|\u062E\u0635\u0645|\u062A\u062D\u0648\u064A\u0644|\u062F\u0641\u0639|\u0633\u062D\u0628|" +
            "\u0625\u0636\u0627\u0641\u0629|\u0627\u0636\u0627\u0641\u0629|\u0642\u064A\u062F|\u0634\u0631\u0627\u0621|\u0627\u0633\u062A\u0631\u062F\u0627\u062F|\u0635\u0631\u0641|\u0627\u0633\u062A\u062E\u062F\u0627\u0645|\u0633\u062F\u0627\u062F|\u0646\u0632\u0648\u0644 \u0627\u0644\u0631\u0627\u062A\u0628)|" +
            "\u062A\u0645\\s+\u0634\u062D\u0646\\s+(\u062E\u0637\u0643|\u062E\u0637|\u0631\u0635\u064A\u062F\u0643|\u0631\u0635\u064A\u062F|\u0628\u0645\u0628\u0644\u063A)|" +
            "\u0634\u062D\u0646\\s+\u0646\u0627\u062C\u062D|\u062A\u0645\u062A\\s+\u0639\u0645\u0644\u064A\u0629\\s+\u0627\u0644\u0634\u062D\u0646|" +
            "\\b(successfully recharged|recharge (successful|completed)|top[- ]?up (successful|completed))\\b|" +
            "\u0642\u0645\u062A\\s+\u0628(\u062A\u062D\u0648\u064A\u0644|\u062F\u0641\u0639|\u0633\u062D\u0628|\u0625\u064A\u062F\u0627\u0639|\u0627\u064A\u062F\u0627\u0639|\u0634\u0631\u0627\u0621)|" +
            "(\u062A\u0645 \u0627\u0633\u062A\u062E\u062F\u0627\u0645 \u0627\u0644\u0628\u0637\u0627\u0642\u0629|\u0627\u0633\u062A\u062E\u062F\u0627\u0645 \u0628\u0637\u0627\u0642\u062A\u0643|\u0634\u0631\u0627\u0621 \u0628\u0627\u0644\u0628\u0637\u0627\u0642\u0629|\u062A\u0645 \u0627\u0644\u0634\u0631\u0627\u0621|\u062E\u0635\u0645 \u0645\u0646 \u0627\u0644\u0628\u0637\u0627\u0642\u0629)|" +
            "\u062A\u0645\u062A\\s*(\u0625\u0636\u0627\u0641\u0629|\u0627\u0636\u0627\u0641\u0629|\u0639\u0645\u0644\u064A\u0629)|" +
            "(\u0627\u0633\u062A\u0644\u0645\u062A|\u0627\u0633\u062A\u0642\u0628\u0644\u062A|\u0623\u0636\u064A\u0641|\u0627\u0636\u064A\u0641|\u062D\u0648\u0651\u0644\u062A|\u062D\u0648\u0644\u062A|\u062F\u0641\u0639\u062A|\u0633\u062D\u0628\u062A|\u0623\u0648\u062F\u0639\u062A|\u0627\u0648\u062F\u0639\u062A|\u062E\u0635\u0645 \u0645\u0628\u0644\u063A|\u0648\u0635\u0644\u062A\u0643 \u062D\u0648\u0627\u0644\u0629|\u0648\u0635\u0644\u062A\u0643)|" +
            "\u0639\u0645\u0644\u064A\u0629\\s*(\u0634\u0631\u0627\u0621|\u0633\u062D\u0628|\u0625\u064A\u062F\u0627\u0639|\u0627\u064A\u062F\u0627\u0639|\u062A\u062D\u0648\u064A\u0644|\u062F\u0641\u0639)|" +
            "(\u0625\u064A\u062F\u0627\u0639|\u0627\u064A\u062F\u0627\u0639|\u0633\u062D\u0628|\u062A\u062D\u0648\u064A\u0644|\u062F\u0641\u0639|\u062E\u0635\u0645)\\s*\u0628\u0645\u0628\u0644\u063A|" +
            "(\u062E\u0635\u0645|\u0625\u064A\u062F\u0627\u0639|\u0627\u064A\u062F\u0627\u0639|\u0633\u062D\u0628|\u062A\u062D\u0648\u064A\u0644|\u062F\u0641\u0639)\\s*[:\\-]\\s*(\u0628\u0645\u0628\u0644\u063A\\s*)?\\d|" +
            // Incoming to the account / wallet ("وارد إلى حسابك").
            "\u0648\u0627\u0631\u062F\\s*(\u0625\u0644\u0649|\u0627\u0644\u0649|\u0644)?\\s*(\u062D\u0633\u0627\u0628\u0643|\u0645\u062D\u0641\u0638\u062A\u0643)|" +
            // Executed-operation phrasings: "تم تنفيذ عملية تحويل",
            // "تحويل لحظي صادر/وارد", "تم عكس عملية", "تم رد مبلغ",
            // "استرداد مبلغ".
            //
            // `تم تنفيذ` must be followed by an explicit transfer / payment /
            // withdrawal / deposit / purchase / debit / receipt word, since
            // an unqualified `تم تنفيذ عملية` also appears in promotions.
            "\u062A\u0645\\s+\u062A\u0646\u0641\u064A\u0630\\s+(\u0639\u0645\u0644\u064A\u0629\\s+)?" +
                "(\u062A\u062D\u0648\u064A\u0644|\u062F\u0641\u0639|\u0633\u062D\u0628|\u0625\u064A\u062F\u0627\u0639|\u0627\u064A\u062F\u0627\u0639|\u0634\u0631\u0627\u0621|\u062E\u0635\u0645|\u0627\u0633\u062A\u0644\u0627\u0645)|" +
            "\u062A\u0646\u0641\u064A\u0630\\s+(\u0639\u0645\u0644\u064A\u0629\\s+)?\u062A\u062D\u0648\u064A\u0644\\s+\u0644\u062D\u0638\u064A|" +
            "\u062A\u062D\u0648\u064A\u0644\\s+(\u0644\u062D\u0638\u064A\\s+)?(\u0635\u0627\u062F\u0631|\u0648\u0627\u0631\u062F)|" +
            "\u062A\u0645\\s+(\u0639\u0643\u0633|\u0631\u062F)\\s+(\u0639\u0645\u0644\u064A\u0629|\u0645\u0628\u0644\u063A)|" +
            "(\u0627\u0633\u062A\u0631\u062F\u0627\u062F|\u0631\u062F)\\s+\u0645\u0628\u0644\u063A|" +
            // \u2500\u2500 Instapay-style \u2500\u2500
            "\\b(instant transfer|transfer)\\b" +
            "(?:[^.!\u061f?]|\\.(?=\\d)){0,80}\\b(completed|successful|successfully|executed|done)\\b|" +
            "\\b(completed|successful)\\b" +
            "(?:[^.!\u061f?]|\\.(?=\\d)){0,30}\\b(instant transfer|transfer)\\b|" +
            // \u2500\u2500 Refund / reversal \u2500\u2500
            "\\b(refund|reversal)\\b" +
            "(?:[^.!\u061f?]|\\.(?=\\d)){0,40}\\b(processed|completed|credited|issued)\\b|" +
            "\\b(refund|reversal) of\\b|" +
            "\\b(atm|cash) withdrawal\\b|" +
            "\\bwithdrawal from (an? )?atm\\b|" +
            "\\b(salary|installment|interest|fee)\\b" +
            "[^.!\u061f?]{0,40}\\b(credited|debited|paid|added)\\b|" +
            // \u2500\u2500 Salary / installment / fee events \u2500\u2500
            "(\u0646\u0632\u0644 \u0627\u0644\u0631\u0627\u062A\u0628|\u062A\u0645 \u0635\u0631\u0641 \u0627\u0644\u0631\u0627\u062A\u0628|" +
            "\u0633\u062F\u0627\u062F \u0642\u0633\u0637|\u062E\u0635\u0645 \u0631\u0633\u0648\u0645|" +
            "\u0625\u0636\u0627\u0641\u0629 \u0641\u0627\u0626\u062F\u0629|\u0627\u0636\u0627\u0641\u0629 \u0641\u0627\u0626\u062F\u0629))",
        RegexOption.IGNORE_CASE
    )

    /**
     * Subjects that, even when they contain a money verb, are NOT a
     * transaction — they're a bank denying / declining / failing,
     * deferring or holding the operation.
     */
    private val BLOCKED_PATTERN = Regex(
        "(" +
            "\\b(not|never|no amount was|was not|were not|has not been|have not been)\\s+(debited|credited|charged|paid|deducted|withdrawn)\\b|" +
            "\\b(no|zero)\\s+(debit|charge)\\b|" +
            "\\b(will be|to be|going to be)\\s+(debited|credited|charged|paid|deducted|withdrawn)\\b|" +
            "\\bwill\\s+(debit|credit|charge|deduct)\\b|" +
            "\\b(declined|rejected|failed|unsuccessful|not successful|could not be (completed|processed)|insufficient (funds|balance))\\b|" +
            "\\b(transaction|payment|purchase)\\s+(declined|failed|rejected)\\b|" +
            "\\b(transaction|payment|purchase)\\s+(is\\s+)?pending\\b|" +
            "\\bpending\\s+(transaction|payment|purchase|transfer|authori[sz]ation)\\b|" +
            "\\b(transfer|instant transfer)\\s+(is\\s+)?(pending|in progress|processing)\\b|" +
            "\\b(instant transfer|transfer|transaction|payment)\\b" +
            "(?:[^.!\u061f?]|\\.(?=\\d)){0,90}\\b(is pending|pending|in progress)\\b|" +
            "(\u062A\u062D\u0648\u064A\u0644|\u0639\u0645\u0644\u064A\u0629)[^.!\u061f?]{0,60}" +
            "(\u0642\u064A\u062F \u0627\u0644\u062A\u0646\u0641\u064A\u0630|\u0642\u064A\u062F \u0627\u0644\u0627\u0646\u062A\u0638\u0627\u0631|\u0645\u0639\u0644\u0642\u0629)|" +
            "\\b(not|never|was not|has not been)\\s+(transferred|sent|completed|executed)\\b|" +
            "\\b(will be|to be|going to be)\\s+(transferred|sent)\\b|" +
            "\\bwill\\s+(transfer|send)\\b|" +
            "\\b(authori[sz]ation hold|hold (placed|amount)|amount held|on hold)\\b|" +
            "(\u0644\u0645 \u064A\u062A\u0645|\u0644\u0645 \u062A\u062A\u0645|\u0644\u0646 \u064A\u062A\u0645|\u0644\u0646 \u062A\u062A\u0645|" +
            "\u0644\u0645 \u0623\u0642\u0645|\u0644\u0646 \u0623\u0642\u0648\u0645|\u0644\u0645 \u064A\u062E\u0635\u0645|\u0644\u0645 \u062A\u064F\u062E\u0635\u0645|" +
            "\u0633\u064A\u062A\u0645|\u0633\u0648\u0641 \u064A\u062A\u0645|\u0633\u064A\u062E\u0635\u0645|\u0633\u062A\u062E\u0635\u0645|" +
            "\u0645\u0631\u0641\u0648\u0636\u0629|\u0645\u0631\u0641\u0648\u0636|\u0641\u0634\u0644\u062A|\u0641\u0634\u0644 \u0627\u0644\u0639\u0645\u0644\u064A\u0629|" +
            "\u063A\u064A\u0631 \u0646\u0627\u062C\u062D\u0629|\u0644\u0645 \u062A\u0646\u062C\u062D|" +
            "\u0642\u064A\u062F \u0627\u0644\u0627\u0646\u062A\u0638\u0627\u0631|\u0639\u0645\u0644\u064A\u0629 \u0645\u0639\u0644\u0642\u0629|" +
            "\u0645\u0628\u0644\u063A \u0645\u062D\u062C\u0648\u0632|\u062D\u062C\u0632 \u0645\u0628\u0644\u063A|" +
            "\u0631\u0635\u064A\u062F \u063A\u064A\u0631 \u0643\u0627\u0641|" +
            "\u0642\u064A\u062F \u0627\u0644\u062A\u0646\u0641\u064A\u0630|\u062C\u0627\u0631\u064D \u0627\u0644\u062A\u0646\u0641\u064A\u0630|\u062C\u0627\u0631\u064A \u0627\u0644\u062A\u0646\u0641\u064A\u0630|" +
            "\u0644\u0645 \u064A\u0646\u0641\u0630|\u0644\u0646 \u064A\u0646\u0641\u0630|\u062A\u0645 \u0631\u0641\u0636|\u0631\u0641\u0636 \u0627\u0644\u0639\u0645\u0644\u064A\u0629|" +
            "\u063A\u064A\u0631 \u0645\u0646\u0641\u0630\u0629|\u0641\u0634\u0644 \u062A\u0646\u0641\u064A\u0630|\u062A\u0639\u0630\u0631 \u062A\u0646\u0641\u064A\u0630" +
            "))",
        RegexOption.IGNORE_CASE
    )

    /**
     * Checked in isBlockedMessage before BLOCKED_PATTERN, so a marketing message is rejected even
     * when it also carries a completed verb and an amount. Each alternative must find its two
     * words within one sentence, with a bounded gap that stops at sentence punctuation.
     */
    private val PROMO_OFFER_PATTERN = Regex(
        "(" +
            "\\b(cashback|cash back)\\b[^.!\u061f?]{0,60}\\b(offer|get|earn|win|up to|when you|on every|on your next)\\b|" +
            "\\b(get|earn|win)\\b[^.!\u061f?]{0,40}\\b(cashback|cash back)\\b|" +
            "\\b(recharge|top ?up)\\b[^.!\u061f?]{0,60}\\b(get|earn|win|cashback)\\b|" +
            "(\u0627\u062D\u0635\u0644 \u0639\u0644\u0649|\u0627\u0643\u0633\u0628|\u0627\u0631\u0628\u062D)" +
            "[^.!\u061f?]{0,40}" +
            "(\u0643\u0627\u0634 \u0628\u0627\u0643|\u0627\u0633\u062A\u0631\u062F\u0627\u062F \u0646\u0642\u062F\u064A)|" +
            "\u0627\u0634\u062D\u0646[^.!\u061f?]{0,40}(\u0627\u062D\u0635\u0644|\u0643\u0627\u0634 \u0628\u0627\u0643))",
        RegexOption.IGNORE_CASE
    )

    /** "hold" / "authorization" — only blocked if NO funds-moved verb
     *  appears in the same string. Used as a last gate.
     */
    private val HOLD_PATTERN = Regex(
        "(authori[sz]ation hold|hold (placed|amount)|amount held|on hold|" +
            "مبلغ محجوز|حجز مبلغ)",
        RegexOption.IGNORE_CASE
    )

    /**
     * True when the copy mentions a wallet/card/account source
     * (Orange Cash, Vodafone Cash, bank/card/account).
     */
    private val WALLET_SOURCE_RE = Regex(
        "(orange cash|أورنج كاش|اورانج كاش|أورانج كاش|" +
            "vodafone cash|فودافون كاش|etisalat cash|اتصالات كاش|" +
            "we pay|وي باي|\\bwallet\\b|محفظة|محفظتك|\\bbank\\b|بنك|" +
            "\\bcard\\b|بطاقة|حسابك|حسابكم|your account)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Telecom "line balance" wording — "رصيد الخط" / "رصيد خطك" /
     * "من رصيدك". Purchases paid from the line balance are airtime
     * purchases, not wallet drains.
     */
    private val TELECOM_LINE_RE = Regex(
        "(" +
            "\u0631\u0635\u064A\u062F\\s+(\u0627\u0644\u062E\u0637|\u062E\u0637\u0643)|" +     // رصيد الخط / رصيد خطك
            "\u0645\u0646\\s+\u0631\u0635\u064A\u062F\u0643|" +                                // من رصيدك (any context)
            "line balance|mobile balance|phone balance|your balance|" +
            "\u0631\u0635\u064A\u062F\u0643 \u0627\u0644\u062D\u0627\u0644\u064A" +
            ")",
        RegexOption.IGNORE_CASE
    )

    /** Bundle / renewal / subscription words of a telecom line
     *  purchase. */
    private val BUNDLE_RE = Regex(
        "(\u0628\u0627\u0642\u0629|\u0627\u0644\u0628\u0627\u0642\u0629|\u062A\u062C\u062F\u064A\u062F|\u0627\u0634\u062A\u0631\u0627\u0643|" +
            "bundle|package|renewal|renewed|subscription)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Recharge wording. Together with a WALLET_SOURCE_RE hit, it marks a recharge paid from a
     * wallet or card, which changes how primaryAmountMinor picks among several amounts.
     */
    private val RECHARGE_RE = Regex(
        "(\u0634\u062D\u0646|recharge|top[- ]?up)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Currency or amount words that let a plain integer with no separator count as money in
     * amounts. The word is searched anywhere in the 20 characters before or the 16 after the
     * number, not only right next to it.
     */
    private val CURRENCY_NEAR = Regex(
        "(egp|جم|جنيهات|جنيه|ج\\.?\\s?م|بمبلغ|مبلغ|amount)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Alternatives are tried in order: comma-grouped thousands with an optional one- or two-digit
     * fraction, then a plain decimal, then a bare integer. For example 1,250.50 is taken whole by
     * the first alternative, while 1250.5 falls to the second; 1.234 matches as 1.23 and then 4.
     */
    private val AMOUNT_TOKEN = Regex(
        "\\d{1,3}(?:,\\d{3})+(?:\\.\\d{1,2})?|\\d+\\.\\d{1,2}|\\d+"
    )

    /**
     * Bank / wallet / payment-service names, used as a strong signal
     * that a message comes from a financial source.
     */
    private val BANK_WALLET_NAME = Regex(
        "(\\bbank\\b|بنك|wallet|محفظة|instapay|إنستا ?باي|انستا ?باي|" +
            "orange cash|أورنج كاش|اورانج كاش|" +
            "vodafone cash|فودافون كاش|etisalat cash|اتصالات كاش|" +
            "we pay|وي باي|fawry|فوري)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Card spend phrasings like "Used at MERCHANT" / "POS purchase".
     */
    private val CARD_EXPENSE_RE = Regex(
        "(used at|card payment|pos (purchase|transaction|payment)|purchase at|paid at|charged at|" +
            "شراء بالبطاقة|استخدام البطاقة|تم استخدام البطاقة)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Outgoing transfer wording, one of the three families that isRepeatableExpenseText combines.
     */
    private val OUTGOING_TRANSFER_RE = Regex(
        "(قمت بتحويل|تحويل لحظي|قمت بإرسال|أرسلت|instant transfer|\\bipn\\b|instapay|إنستا ?باي|انستا ?باي|" +
            "you (have )?transferred|transferred to|sent to)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Cash-out wording, the third family in isRepeatableExpenseText.
     */
    private val CASH_OUT_RE = Regex(
        "(cash[-\\s]?out|cashed out|سحب نقدي من المحفظة)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Exact membership is checked first, then the prefix list; the name is compared as given, with
     * no trimming or case folding.
     */
    fun isExcludedPackage(packageName: String): Boolean {
        if (packageName in EXCLUDED_PACKAGES) return true
        return EXCLUDED_PREFIXES.any { prefix -> packageName.startsWith(prefix) }
    }

    /**
     * Recognises a purchase paid from the phone line's own balance, such as a bundle renewal, so
     * that isBlockedMessage can reject it.
     */
    fun isTelecomLineBalanceText(rawText: String): Boolean {
        val normalized = normalizeDigits(rawText)
        // Any wallet, card, bank or account wording vetoes the line-balance reading at once, so a
        // bundle bought from a wallet still goes on to the transaction checks.
        if (WALLET_SOURCE_RE.containsMatchIn(normalized)) return false
        val hasPurchase = Regex(
            "(خصم|تم خصم|deducted|charged|debit)",
            RegexOption.IGNORE_CASE
        ).containsMatchIn(normalized)
        // Both a deduction word and a bundle, renewal or subscription word are required; either
        // one alone returns false.
        if (!hasPurchase || !BUNDLE_RE.containsMatchIn(normalized)) return false
        // Line-balance wording or an operator name completes the test; the operator list includes
        // the standalone word we, in any case.
        val hasLine = TELECOM_LINE_RE.containsMatchIn(normalized)
            || Regex(
                "(orange|أورنج|اورانج|أورانج|اورنج|vodafone|فودافون|etisalat|اتصالات|\\bwe\\b)",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(normalized)
        return hasLine
    }

    /**
     * True when recharge wording and a wallet, card, bank or account source both appear anywhere
     * in the text; the two need not be near each other.
     */
    fun isWalletPaidRechargeText(rawText: String): Boolean {
        val normalized = normalizeDigits(rawText)
        return RECHARGE_RE.containsMatchIn(normalized) &&
            WALLET_SOURCE_RE.containsMatchIn(normalized)
    }

    /**
     * Returns true for text that must never be captured. The order is OTP, line-balance purchase,
     * promotion, then the decline, defer, pending and hold wording of BLOCKED_PATTERN; only that
     * last group has an exception.
     */
    fun isBlockedMessage(rawText: String): Boolean {
        val normalized = normalizeDigits(rawText)
        if (OTP_PATTERN.containsMatchIn(normalized)) return true
        // Gets text that is already normalised; normalising it again changes nothing, since only
        // non-ASCII digits and separators are mapped.
        if (isTelecomLineBalanceText(normalized)) return true
        if (PROMO_OFFER_PATTERN.containsMatchIn(normalized)) return true
        // A hold notice that also reports a completed debit / purchase is
        // let through, unless it also declines, fails or defers.
        if (!BLOCKED_PATTERN.containsMatchIn(normalized)) return false
        // Once BLOCKED_PATTERN has matched, the message is let through only when all three hold:
        // hold wording is present, a debit or purchase word is present, and none of the decline,
        // failure or future wording is. For example 'Amount held. EGP 300 debited at store'
        // returns false, while 'Payment declined, amount held' stays blocked because it has no
        // debit word.
        return !HOLD_PATTERN.containsMatchIn(normalized) ||
            !Regex(
                "(debited|purchased|used at|card payment|تم خصم|تم الشراء|شراء بالبطاقة)",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(normalized) ||
            // Declined / failed / "will be" / "سيتم" wording keeps the
            // message blocked even when a debit word appears.
            Regex(
                "(declined|failed|not debited|will be|لم يتم|سيتم|مرفوض|فشل)",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(normalized)
    }

    /** Converts Arabic-Indic and Persian digits and separators to ASCII. */
    fun normalizeDigits(text: String): String {
        // Each input character maps to exactly one output character, so normalised text keeps the
        // input length.
        val out = StringBuilder(text.length)
        for (c in text) {
            // Arabic-Indic digits start at U+0660 and Persian digits at U+06F0. Subtracting the
            // block start gives the digit value, which is added to the code of '0': U+0663 gives 3
            // and U+06F7 gives 7.
            when (c.code) {
                in 0x0660..0x0669 -> out.append((c.code - 0x0660 + '0'.code).toChar())
                in 0x06F0..0x06F9 -> out.append((c.code - 0x06F0 + '0'.code).toChar())
                // Mapping the native separators lets AMOUNT_TOKEN read a native-script amount
                // exactly like 1,250.50.
                0x066B -> out.append('.')  // Arabic decimal separator
                0x066C -> out.append(',')  // Arabic thousand separator
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /**
     * Searches the normalised text for STRONG_VERB. Its windows written as
     * (?:[^.!?]|\.(?=\d)){0,n} let an operation word and a success word sit up to n characters
     * apart within one sentence. Sentence punctuation ends the window, but a period followed by a
     * digit does not, so a decimal such as 150.75 between the two words keeps the match alive.
     */
    fun hasCompletedVerb(rawText: String): Boolean {
        return STRONG_VERB.containsMatchIn(normalizeDigits(rawText))
    }

    /**
     * True when the notification carries additional strong signal
     * (card mask / balance / reference / account word / bank or wallet
     * name).
     */
    fun hasStrongSignal(rawText: String): Boolean {
        // Any single signal below is enough; they are tried in this order and the first hit
        // returns true.
        val text = normalizeDigits(rawText)
        // Masked card or account digits, such as **2047.
        if (maskedSuffixes(text).isNotEmpty()) return true
        // Also true for a zero or negative balance, since amounts keeps balance values of any
        // sign.
        if (balanceAmountMinor(text) != null) return true
        // A labelled reference of six or more characters, or a standalone run of nine or more
        // digits not starting with 01.
        if (referenceTokens(text).isNotEmpty()) return true
        val accountWord = Regex(
            "(\\bcard\\b|\\baccount\\b|بطاقة|حساب)",
            RegexOption.IGNORE_CASE
        )
        // The English words need word boundaries; the Arabic ones match anywhere in the text.
        if (accountWord.containsMatchIn(text)) return true
        if (BANK_WALLET_NAME.containsMatchIn(text)) return true
        return false
    }

    /**
     * Notification is eligible when it is not excluded, not blocked, has
     * a transaction amount, and either carries a completed money verb
     * (from a trusted package, or with a strong signal and no receipt /
     * order wording) or comes from a trusted package with a signed
     * currency amount. Trusted packages are the default bank/wallet/SMS
     * apps plus user-added `extraPackages`.
     */
    fun shouldCapture(
        packageName: String,
        title: String,
        body: String,
        extraPackages: Set<String> = emptySet()
    ): Boolean {
        // Excluded packages are rejected before any text work.
        if (isExcludedPackage(packageName)) return false
        // Title and body are joined with a newline and normalised once. Every later check sees
        // this combined text, so an amount in the title and a verb in the body count together.
        val text = normalizeDigits("$title\n$body")
        // Blank covers both empty and whitespace-only input.
        if (text.isBlank()) return false
        if (OTP_PATTERN.containsMatchIn(text)) return false
        // Rejects line-balance purchases, promotions and declined, deferred, pending or hold
        // notices, subject to the hold-with-debit exception in isBlockedMessage.
        if (isBlockedMessage(text)) return false
        // The message must yield a positive transaction amount or a positive fee; balances and
        // available or limit figures alone do not qualify.
        if (primaryAmountMinor(text) == null) return false
        // Only exact matches count; extraPackages lets the caller add sources without changing the
        // fixed sets.
        val isTrustedPackage =
            packageName in SMS_PACKAGES ||
                packageName in BANK_PACKAGES ||
                packageName in extraPackages
        // With a completed verb, a package in the sets is accepted at once. Any other package must
        // avoid receipt or order wording and must show a strong signal.
        if (hasCompletedVerb(text)) {
            if (isTrustedPackage) return true
            // Store receipts and order updates can contain paid or purchased with an amount. For
            // packages outside the sets, they are rejected even when a strong signal is present.
            if (Regex(
                    "(receipt|order (confirmed|shipped|delivered|number)|thank you for your (purchase|order)|إيصال|طلبك|تم شحن)",
                    RegexOption.IGNORE_CASE
                ).containsMatchIn(text)
            ) return false
            return hasStrongSignal(text)
        }
        // Without a verb, packages outside the sets are never captured. For packages in the sets,
        // the sign must come before the number and the currency after it: '-50.00 EGP' or '+1,200
        // EGP' match, while 'EGP -50' does not.
        if (!isTrustedPackage) return false
        // Trusted source: also accept signed amounts like "-50.00 EGP"
        // even without a literal verb.
        return Regex(
            "[+\\-]\\s*\\d[\\d,]*(?:\\.\\d{1,2})?\\s*(egp|جم|جنيه|ج\\.?\\s?م)",
            RegexOption.IGNORE_CASE
        ).containsMatchIn(text)
    }

    /**
     * Strip out substrings that look numeric but are NOT part of the
     * monetary equation:
     *   * URLs: https://…, www.…
     *   * Dates: 2026-07-28, 28/07/2026, 07-28-26, 14:32
     *   * Phone numbers: 01234567890, 16755 (after "call")
     *   * Reference / txn IDs: Ref: TXN17422, رقم المعاملة: RNBTP01234
     *   * Masked account/card suffixes: **2047, xx1234, XX1234
     *   * Percentages: 36%, 12.5%
     *   * Telecom quota tokens: 3GB, 100 دقيقة, 5 دقائق
     */
    private fun stripNonMoney(text: String): String {
        // Each pattern replaces its match with a single space rather than deleting it, so
        // neighbouring tokens stay apart and word boundaries still hold for AMOUNT_TOKEN. Offsets
        // shift, so positions taken from the result are comparable only with other positions from
        // this same function.
        var s = text
        // Links go first, so digits inside them are never read as dates, phones or amounts.
        s = s.replace(Regex("https?://\\S+|www\\.\\S+", RegexOption.IGNORE_CASE), " ")
        // Year-first dates come first; the day-first and month-first forms follow, with two- or
        // four-digit years.
        s = s.replace(Regex("\\b\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}\\b"), " ")
        s = s.replace(Regex("\\b\\d{1,2}[-/]\\d{1,2}[-/]\\d{2,4}\\b"), " ")
        // Clock times with optional seconds, such as 14:32 or 09:05:10.
        s = s.replace(Regex("\\b\\d{1,2}:\\d{2}(?::\\d{2})?\\b"), " ")
        // An 01 prefix followed by nine more digits, eleven digits in all.
        s = s.replace(Regex("\\b01\\d{9}\\b"), " ")
        // A three- to six-digit number after a call or hotline label is removed together with its
        // label and an optional leading phrase.
        s = s.replace(
            Regex(
                "(للمزيد\\s*)?(اتصل\\s*ب|call|hotline|الخط الساخن)\\s*[:#]?\\s*\\d{3,6}\\b",
                RegexOption.IGNORE_CASE
            ),
            " "
        )
        // Labelled references need only four characters here, while referenceTokens needs six. A
        // short code such as AB-12 is therefore stripped before amounts are read, but it never
        // becomes a reference token.
        s = s.replace(
            Regex(
                "(reference|ref\\.?|txn|transaction\\s+(id|no\\.?|number)|رقم\\s*(المعاملة|العملية)|الرقم المرجعي|مرجعي)" +
                    "\\s*[:#]?\\s*[A-Za-z0-9][A-Za-z0-9-]{3,}",
                RegexOption.IGNORE_CASE
            ),
            " "
        )
        // Two or more asterisks, or x's of one case, followed by two or more digits; both **2047
        // and xx1234 vanish.
        s = s.replace(Regex("(\\*{2,}|x{2,}|X{2,})\\s*\\d{2,}"), " ")
        // Percentages written with either the ASCII or the Arabic percent sign.
        s = s.replace(Regex("\\d+(?:\\.\\d+)?\\s*(%|٪)"), " ")
        // Data, minute and unit quotas are removed together with their unit word.
        s = s.replace(
            Regex(
                "\\d+(?:\\.\\d+)?\\s*" +
                    "(gb|mb|جيجا|دقيقة|دقائق|minutes?|mins?|units?|وحدة)",
                RegexOption.IGNORE_CASE
            ),
            " "
        )
        return s
    }

    /** Single labelled amount found in the given text. */
    data class Amount(
        val minor: Long,
        val isBalance: Boolean,
        val isFee: Boolean,
        val isAvailableOrLimit: Boolean = false,
        val isExplicit: Boolean = false,
        val pos: Int = -1
    )

    /**
     * Extract all numeric tokens that look like monetary amounts. Decides
     * per amount whether it's a balance, a fee, an available amount /
     * limit, or explicitly labelled, using the words just BEFORE and just
     * AFTER the number as context.
     */
    fun amounts(rawText: String): List<Amount> {
        /**
         * Digits are normalised before stripping, so the strip patterns, which use ASCII digits,
         * also see native-script numbers.
         */
        val text = stripNonMoney(normalizeDigits(rawText))
        val out = mutableListOf<Amount>()
        /**
         * Each token passes filters in order: digit count, the separator or sign-or-currency rule,
         * the card or number label, a following amount word, parsing and the upper bound, and then
         * labelling.
         */
        for (m in AMOUNT_TOKEN.findAll(text)) {
            val raw = m.value
            // Reject ref-suffix-style tokens (more than 9 digits).
            if (raw.replace(",", "").replace(".", "").length > 9) continue
            // Accept decimals, currency-adjacent integers, signed integers.
            val hasSep = raw.contains('.') || raw.contains(',')
            // Context windows are up to 20 characters before and 16 after the token, clipped at
            // the ends of the text; labels are looked for only inside them.
            val before = text.substring(max(0, m.range.first - 20), m.range.first)
            val afterWords = text.substring(
                m.range.last + 1,
                min(text.length, m.range.last + 17)
            )
            // A bare integer is kept only with a sign just before it or a currency word in either
            // window. For example 'Paid 200 EGP' keeps 200, but 'Order 200 items' drops it.
            if (!hasSep) {
                val signedBefore = before.trimEnd().endsWith("+") ||
                    before.trimEnd().endsWith("-")
                val nearCurrency = CURRENCY_NEAR.containsMatchIn(before) ||
                    CURRENCY_NEAR.containsMatchIn(afterWords)
                if (!signedBefore && !nearCurrency) continue
            }
            // Skip numbers right after an account / card / number label or
            // an "ending with" phrase.
            val cardContextRe = Regex(
                "(account|card|a/c|حساب|حسابك|حسابكم|محفظتك|محفظتكم|بطاقة|بطاقتك|رقم|على)\\s*[:#]?\\s*$|" +
                    "(ending(\\s+(with|in))?|ends\\s+with|" +
                    "last\\s*(4|four)|تنتهي\\s*ب?|آخر\\s*(4|أربعة)\\s*أرقام)\\s*$",
                RegexOption.IGNORE_CASE
            )
            // Numbers that end an account, card, number or ending-with label are identifiers, not
            // money. The label must sit at the very end of the 20-character window, with only
            // spaces and : or # after it.
            if (cardContextRe.containsMatchIn(before)
            ) continue
            // A number directly followed by "بمبلغ" / "بقيمة" is not the amount.
            if (afterWords.trimStart().startsWith("بمبلغ") ||
                afterWords.trimStart().startsWith("بقيمة")) {
                continue
            }
            // Commas are only thousands separators here, so removing them gives a parseable
            // decimal: '1,250.50' becomes 1250.5.
            val cleaned = raw.replace(",", "")
            val v = cleaned.toDoubleOrNull() ?: continue
            // Values above ten million are dropped; the nine-digit limit alone would let
            // 999,999,999 through.
            if (v > 10_000_000) continue
            val lowerBefore = before.lowercase()
            val lowerAfter = afterWords.lowercase()
            val afterTrim = lowerAfter.trimStart()
            // "available credit limit: EGP 50,000" / "الرصيد المتاح: 50,000" —
            // amounts near "available" / "limit" are never transaction amounts.
            val lowerBeforeWide = text.substring(
                max(0, m.range.first - 40),
                m.range.first
            ).lowercase()
            // Checked against a 40-character window, twice the normal one, so an available or
            // credit-limit label several words back still marks the number.
            val isAvailableOrLimit = lowerBeforeWide.contains("available") ||
                lowerBeforeWide.contains("credit limit") ||
                lowerBeforeWide.contains("المتاح") ||
                lowerBeforeWide.contains("ائتماني") ||
                Regex("\\blimit\\b").containsMatchIn(lowerBeforeWide)
            // Balance wording must be within the 20-character window, and an available or limit
            // label overrides it, so 'available balance EGP 900' counts as available, not as a
            // balance.
            val isBalance = !isAvailableOrLimit &&
                (lowerBefore.contains("balance") ||
                    lowerBefore.contains("رصيد"))
            // Zero is kept only as a balance; a zero non-balance figure is dropped.
            if (v == 0.0 && !isBalance) continue
            // Only balances can go negative. The sign comes from a hyphen or minus sign directly
            // before the number, a negative word, or a hyphen within 12 non-digit characters after
            // balance wording; for example 'Balance: -150.00' gives -15000.
            val isNegative = isBalance &&
                (before.trimEnd().endsWith("-") ||
                    before.trimEnd().endsWith("\u2212") ||
                    lowerBefore.contains("negative") ||
                    lowerBefore.contains("سالب") ||
                    Regex("balance[^0-9]{0,12}-").containsMatchIn(lowerBefore) ||
                    Regex("رصيد[^0-9]{0,12}-").containsMatchIn(lowerBefore))
            // Converted to minor units with rounding, because the double product can land just
            // below the whole value: 19.99 times 100 rounds to 1999 rather than truncating to
            // 1998.
            val minor = (v * 100).let { Math.round(it) }.let { if (isNegative) -it else it }
            // Explicit means an amount word or currency ends the before-window, or a currency word
            // starts the after-window; 'EGP 1,250.50' and '1,250.50 EGP' both qualify.
            val isExplicit = Regex(
                "(بمبلغ|بقيمة|مبلغ|amount(\\s+of)?|egp|جم|ج\\.?\\s?م)\\s*[:.]?\\s*\$",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(before) ||
                Regex(
                    "^\\s*(جم|جنيهات|جنيه|egp|ج\\.?\\s?م)\\b",
                    RegexOption.IGNORE_CASE
                ).containsMatchIn(afterWords)
            // A fee is decided by a fee word anywhere in the before-window or at the start of the
            // after-window. For example 'Paid EGP 200.00, fee EGP 5.00' marks only 5.00 as a fee.
            out.add(
                Amount(
                    minor = minor,
                    isBalance = isBalance,
                    isFee = lowerBefore.contains("fee") ||
                        lowerBefore.contains("رسوم") ||
                        afterTrim.startsWith("fee") ||
                        afterTrim.startsWith("رسوم"),
                    isAvailableOrLimit = isAvailableOrLimit,
                    isExplicit = isExplicit,
                    pos = m.range.first
                )
            )
        }
        /**
         * Amounts come back in text order, with pos as an offset into the stripped text.
         */
        return out
    }

    /**
     * Picks the transaction amount in minor units. Candidates exclude balances, fees, available or
     * limit figures and non-positive values. A wallet-paid recharge with several candidates takes
     * the one nearest the wallet word; otherwise the first explicit candidate wins, then the first
     * candidate, and last the first positive fee. Returns null when nothing qualifies.
     */
    fun primaryAmountMinor(rawText: String): Long? {
        val all = amounts(rawText)
        val candidates = all.filterNot { it.isBalance || it.isFee || it.isAvailableOrLimit || it.minor <= 0 }
        if (isWalletPaidRechargeText(rawText) && candidates.size > 1) {
            // The wallet word is searched in text stripped the same way amounts strips it, so its
            // offset shares the coordinates of pos.
            val text = stripNonMoney(normalizeDigits(rawText))
            val wallet = WALLET_SOURCE_RE.find(text)?.range?.first
            if (wallet != null) {
                // Nearest by absolute offset; a tie goes to the earlier candidate, since
                // minByOrNull keeps the first minimum.
                candidates.minByOrNull { kotlin.math.abs(it.pos - wallet) }
                    ?.let { return it.minor }
            }
        }
        // Example: in 'Paid EGP 200.00, fee EGP 5.00' the 200.00 is the first explicit candidate,
        // giving 20000.
        candidates.firstOrNull { it.isExplicit }?.let { return it.minor }
        candidates.firstOrNull()?.let { return it.minor }
        // A fee-only notice still yields an amount, which lets shouldCapture accept it.
        all.firstOrNull { it.isFee && !it.isBalance && it.minor > 0 }?.let { return it.minor }
        return null
    }

    /**
     * Returns the first balance in text order, including zero and negative values.
     */
    fun balanceAmountMinor(rawText: String): Long? {
        return amounts(rawText).firstOrNull { it.isBalance }?.minor
    }

    /**
     * Coarse direction of the transaction relative to the user.
     * Returns "in" (received), "out" (paid), "transfer" when only
     * transfer wording decides, or "unknown".
     */
    fun direction(rawText: String): String {
        // Lowercasing stands in for case-insensitive matching. The patterns below are plain
        // substring searches without word boundaries.
        val text = normalizeDigits(rawText).lowercase()
        val transfer = Regex("(transferred|sent|تحويل|حوّلت|حولت)").containsMatchIn(text)
        val incomingVerbs = Regex(
            "(received|credited|deposited|refunded|refund|reversal|" +
                "استلام|استلمت|إيداع|ايداع|أضيف|اضيف|تمت إضافة|تمت اضافة|تم إضافة|تم اضافة|وارد|استقبلت|استرداد)"
        )
            .containsMatchIn(text)
        val outgoingVerbs = Regex(
            "(debited|paid|withdrawn|withdrawal|cash[-\\s]?out|cashed out|" +
                "purchased|charged|used at|card payment|pos purchase|bill payment|" +
                "خصم|دفع|سحب|شراء|استخدام البطاقة|تم شحن|شحن ناجح|" +
                "قمت بتحويل|قمت بدفع|قمت بسحب)"
        ).containsMatchIn(text)
        // Wording that is only incoming or only outgoing decides first. When both or neither
        // appear, transfer wording gives 'transfer', and otherwise mixed wording resolves to 'in';
        // a text with credited and debited but no transfer word returns 'in'.
        return when {
            incomingVerbs && !outgoingVerbs -> "in"
            outgoingVerbs && !incomingVerbs -> "out"
            transfer -> "transfer"
            incomingVerbs -> "in"
            outgoingVerbs -> "out"
            else -> "unknown"
        }
    }

    /**
     * Collects reference identifiers, lowercased and with hyphens removed, so 'TXN: AB-12345' and
     * 'txn ab12345' yield the same token, ab12345.
     */
    fun referenceTokens(rawText: String): Set<String> {
        val text = normalizeDigits(rawText)
        val refs = mutableSetOf<String>()
        val keyed = Regex(
            "(reference|ref\\.?|txn|transaction\\s+(id|no\\.?|number)|رقم\\s*(المعاملة|العملية)|الرقم المرجعي|مرجعي)" +
                "\\s*[:#]?\\s*([A-Za-z0-9][A-Za-z0-9-]{5,})",
            RegexOption.IGNORE_CASE
        )
        for (m in keyed.findAll(text)) {
            // Group 4 is the value; groups 1 to 3 belong to the label alternatives. The length
            // check after hyphen removal drops values that reached six characters only through
            // hyphens.
            val value = m.groupValues[4].lowercase().replace("-", "")
            if (value.length >= 6) refs.add(value)
        }
        // Unlabelled runs of nine or more digits also count, except runs starting with 01, which
        // stripNonMoney treats as phone numbers.
        for (m in Regex("\\b\\d{9,}\\b").findAll(text)) {
            if (!m.value.startsWith("01")) refs.add(m.value)
        }
        return refs
    }

    /**
     * Returns the last four digits after each mask marker, allowing up to three non-digits in
     * between: '**2047' gives 2047 and 'ending with 12345678' gives 5678.
     */
    fun maskedSuffixes(rawText: String): Set<String> {
        val text = normalizeDigits(rawText)
        val suffixes = mutableSetOf<String>()
        val maskedDigits = Regex(
            "(\\*{2,}|x{2,}|X{2,}|ending(\\s+(with|in))?|ends\\s+with|" +
                "last\\s*(4|four)\\s*(digits)?|تنتهي\\s*ب?|آخر\\s*(4|أربعة)\\s*أرقام)" +
                "\\D{0,3}(\\d{4,8})\\b",
            RegexOption.IGNORE_CASE
        )
        for (m in maskedDigits.findAll(text)) {
            // The last group is the digit run; takeLast keeps four digits even when six or eight
            // are shown.
            suffixes.add(m.groupValues.last().takeLast(4))
        }
        return suffixes
    }

    /**
     * Searches the body as given, without digit normalisation, for card-spend wording such as used
     * at or POS purchase.
     */
    fun isCardExpenseText(body: String): Boolean = CARD_EXPENSE_RE.containsMatchIn(body)

    /**
     * Searches the body as given for outgoing-transfer wording.
     */
    fun isOutgoingTransferText(body: String): Boolean = OUTGOING_TRANSFER_RE.containsMatchIn(body)

    /**
     * Searches the body as given for cash-out wording.
     */
    fun isCashOutText(body: String): Boolean = CASH_OUT_RE.containsMatchIn(body)

    /** Card spends, outgoing transfers and cash-outs, which can genuinely repeat. */
    fun isRepeatableExpenseText(body: String): Boolean =
        isCardExpenseText(body) || isOutgoingTransferText(body) || isCashOutText(body)

    /**
     * Normalises digits, lowercases, collapses whitespace runs to one space and trims the ends, so
     * bodies that differ only in spacing, case or digit script compare equal.
     */
    private fun normalizedText(rawText: String): String =
        normalizeDigits(rawText).lowercase().replace(Regex("\\s+"), " ").trim()

    /**
     * Same bank event reported by two different sources (SMS +
     * bank app) with different wording. Strict so two real purchases
     * with the same amount and no shared reference do not collapse.
     */
    fun isCrossSourceDuplicate(
        existingPackage: String,
        existingBody: String,
        existingPostedAt: Long,
        newPackage: String,
        newBody: String,
        newPostedAt: Long
    ): Boolean {
        // Repeats from the same package are never treated as cross-source duplicates, whatever
        // their content.
        if (existingPackage == newPackage) return false
        // Bodies more than 15 minutes (900000 ms) apart, in either order, are never duplicates.
        if (abs(newPostedAt - existingPostedAt) > 15 * 60 * 1000L) return false
        // Identical normalised bodies from two packages within the window are one event.
        if (normalizedText(existingBody) == normalizedText(newBody)) return true
        // The existing body must have an amount, and the new one must have the same minor value; a
        // null on the new side fails the comparison.
        val amount = primaryAmountMinor(existingBody) ?: return false
        if (amount != primaryAmountMinor(newBody)) return false
        val dirA = direction(existingBody)
        val dirB = direction(newBody)
        // Directions must agree unless one side is transfer or unknown, so 'in' against 'out'
        // rules a match out while 'out' against 'transfer' does not.
        if (dirA != dirB && dirA != "transfer" && dirB != "transfer" &&
            dirA != "unknown" && dirB != "unknown"
        ) return false
        val refsA = referenceTokens(existingBody)
        val refsB = referenceTokens(newBody)
        // Two non-empty reference sets with nothing in common mean different events; an empty set
        // on one side counts neither way.
        if (refsA.isNotEmpty() && refsB.isNotEmpty() && refsA.intersect(refsB).isEmpty()) {
            return false
        }
        val balA = balanceAmountMinor(existingBody)
        val balB = balanceAmountMinor(newBody)
        // Two known balances that differ mean different events.
        if (balA != null && balB != null && balA != balB) return false
        // A shared reference confirms the match.
        if (refsA.intersect(refsB).isNotEmpty()) return true
        // Both sides must be 'out' and both must be repeatable expenses (card spend, outgoing
        // transfer or cash-out) for the stricter timing below to apply.
        val bothOut = direction(existingBody) == "out" &&
            direction(newBody) == "out"
        val bothRepeatable = bothOut &&
            isRepeatableExpenseText(existingBody) &&
            isRepeatableExpenseText(newBody)
        // For repeatable outgoing expenses, a shared card suffix counts only within 2 minutes
        // (120000 ms); for every other case it counts anywhere in the 15-minute window. For
        // example, SMS and bank-app notices of the same EGP 250 card spend with **2047 match at 90
        // seconds apart, but at 5 minutes apart they match only through equal balances.
        if (!bothRepeatable || abs(newPostedAt - existingPostedAt) <= 2 * 60 * 1000L) {
            if (maskedSuffixes(existingBody).intersect(maskedSuffixes(newBody)).isNotEmpty()) {
                return true
            }
        }
        // The last test is that both bodies report the same balance; a missing balance on either
        // side gives false.
        return balA != null && balB != null && balA == balB
    }
}
