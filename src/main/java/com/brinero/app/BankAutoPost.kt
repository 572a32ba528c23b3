/*
 * Holds the fixed lookup data for reading payment notifications: a tiny-adjustment ceiling in
 * minor units, a table of banks and wallets with the English and Arabic phrases that identify
 * each, a map from known app package names to those bank keys, and three regexes that spot
 * incoming money and refunds. Every value in the package map is a key that also appears in the
 * alias table, so a notification can be resolved through either its source app or its text.
 * Nothing here keeps mutable state, and no call order is required.
 */
package com.brinero.app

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
            defaultBankByKind = "instapay"
        ),
        BankAlias("orange_cash", "Orange Cash",
            listOf("orange cash", "أورنج كاش", "اورانج كاش", "أورانج كاش",
                "اورنج كاش", "orange money", "orange eg", "orange egypt"),
            defaultBankByKind = "orange_cash"
        ),
        BankAlias("vodafone_cash", "Vodafone Cash",
            listOf("vodafone cash", "فودافون كاش", "ana vodafone"),
            defaultBankByKind = "vodafone_cash"
        ),
        BankAlias("etisalat_cash", "Etisalat Cash",
            listOf("etisalat cash", "اتصالات كاش", "e& money", "e money", "اي اند موني"),
            defaultBankByKind = "etisalat_cash"
        ),
        BankAlias("we_pay", "WE Pay",
            listOf("we pay", "wepay", "وي باي"),
            defaultBankByKind = "we_pay"
        ),
        BankAlias("mashreq", "Mashreq",
            listOf("mashreq", "المشرق"),
            defaultBankByKind = "bank"
        ),
        BankAlias("cib", "CIB",
            listOf("cib", "commercial international bank", "التجاري الدولي"),
            defaultBankByKind = "bank"
        ),
        BankAlias("nbe", "National Bank of Egypt",
            listOf("national bank of egypt", "nbe", "البنك الأهلي المصري", "البنك الاهلي", "الأهلي المصري"),
            defaultBankByKind = "bank"
        ),
        BankAlias("banque_misr", "Banque Misr",
            listOf("banque misr", "bank misr", "بنك مصر"),
            defaultBankByKind = "bank"
        ),
        BankAlias("qnb", "QNB",
            listOf("qnb", "qnb alahli", "قطر الوطني الأهلي", "قطر الوطني الاهلي", "قطر الوطني"),
            defaultBankByKind = "bank"
        ),
        BankAlias("hsbc", "HSBC", listOf("hsbc"), defaultBankByKind = "bank"),
        BankAlias("alexbank", "AlexBank",
            listOf("alexbank", "alex bank", "بنك الإسكندرية", "بنك الاسكندرية"),
            defaultBankByKind = "bank"
        ),
        BankAlias("banque_du_caire", "Banque du Caire",
            listOf("banque du caire", "بنك القاهرة"),
            defaultBankByKind = "bank"
        ),
        BankAlias("aaib", "Arab African International Bank",
            listOf("arab african", "aaib", "العربي الأفريقي", "العربي الافريقي"),
            defaultBankByKind = "bank"
        ),
        BankAlias("adcb", "ADCB",
            listOf("adcb", "abu dhabi commercial", "أبوظبي التجاري", "ابوظبي التجاري"),
            defaultBankByKind = "bank"
        ),
        BankAlias("adib", "ADIB",
            listOf("adib", "abu dhabi islamic", "أبوظبي الإسلامي", "ابوظبي الاسلامي", "مصرف أبوظبي الإسلامي"),
            defaultBankByKind = "bank"
        ),
        BankAlias("emirates_nbd", "Emirates NBD",
            listOf("emirates nbd", "الإمارات دبي الوطني", "الامارات دبي الوطني"),
            defaultBankByKind = "bank"
        ),
        BankAlias("fabmisr", "FABMISR",
            listOf("fabmisr", "fab misr", "first abu dhabi", "أبوظبي الأول", "ابوظبي الاول"),
            defaultBankByKind = "bank"
        ),
        BankAlias("saib", "SAIB",
            listOf("saib", "الشركة المصرفية العربية", "المصرفية العربية الدولية"),
            defaultBankByKind = "bank"
        ),
        BankAlias("albaraka", "Al Baraka",
            listOf("al baraka", "albaraka", "البركة"),
            defaultBankByKind = "bank"
        ),
        BankAlias("faisal", "Faisal Islamic Bank",
            listOf("faisal islamic", "بنك فيصل"),
            defaultBankByKind = "bank"
        ),
        BankAlias("scb", "Suez Canal Bank",
            listOf("suez canal bank", "بنك قناة السويس"),
            defaultBankByKind = "bank"
        ),
        BankAlias("hdb", "Housing and Development Bank",
            listOf("housing and development", "hdb", "بنك التعمير والإسكان", "التعمير والاسكان"),
            defaultBankByKind = "bank"
        ),
        BankAlias("egbank", "EG Bank",
            listOf("egbank", "eg bank", "البنك المصري الخليجي"),
            defaultBankByKind = "bank"
        ),
        BankAlias("attijariwafa", "Attijariwafa",
            listOf("attijariwafa", "التجاري وفا"),
            defaultBankByKind = "bank"
        ),
        BankAlias("credit_agricole", "Credit Agricole",
            listOf("credit agricole", "كريدي أجريكول", "كريدي اجريكول"),
            defaultBankByKind = "bank"
        ),
        BankAlias("abk", "Al Ahli Bank of Kuwait",
            listOf("al ahli bank of kuwait", "abk", "الأهلي الكويتي", "الاهلي الكويتي"),
            defaultBankByKind = "bank"
        ),
        BankAlias("ealbank", "Egyptian Arab Land Bank",
            listOf("arab land bank", "العقاري المصري"), defaultBankByKind = "bank"),
        BankAlias("idb", "Industrial Development Bank",
            listOf("industrial development bank", "التنمية الصناعية"), defaultBankByKind = "bank"),
        BankAlias("abe", "Agricultural Bank of Egypt",
            listOf("agricultural bank", "البنك الزراعي"), defaultBankByKind = "bank"),
        BankAlias("united_bank", "United Bank",
            listOf("united bank", "المصرف المتحد"), defaultBankByKind = "bank"),
        BankAlias("midbank", "MIDBANK",
            listOf("midbank", "ميد بنك"), defaultBankByKind = "bank"),
        BankAlias("telda", "Telda",
            listOf("telda", "تلدة"), defaultBankByKind = "other"),
        BankAlias("fawry", "Fawry",
            listOf("fawry", "فوري"), defaultBankByKind = "other"),
        BankAlias("aman", "Aman",
            listOf("aman pay", "أمان"), defaultBankByKind = "other"),
        BankAlias("opay", "OPay",
            listOf("opay", "أوباي", "اوباي"), defaultBankByKind = "other"),
        BankAlias("arab_bank", "Arab Bank",
            listOf("arab bank", "البنك العربي"), defaultBankByKind = "bank"),
        BankAlias("blom", "BLOM Bank Egypt",
            listOf("blom", "بلوم"), defaultBankByKind = "bank"),
        BankAlias("nbk", "NBK Egypt",
            listOf("nbk", "الوطني الكويتي"), defaultBankByKind = "bank"),
        BankAlias("ahli_united", "Ahli United Bank",
            listOf("ahli united", "الأهلي المتحد", "الاهلي المتحد"), defaultBankByKind = "bank"),
        BankAlias("bank_of_jordan", "Bank of Jordan",
            listOf("bank of jordan", "بنك الأردن"), defaultBankByKind = "bank"),
        BankAlias("khazna", "Khazna",
            listOf("khazna", "خزنة"), defaultBankByKind = "other"),
        BankAlias("lucky", "Lucky",
            listOf("lucky app", "لاكي"), defaultBankByKind = "other"),
        BankAlias("valu", "valU",
            listOf("valu", "فاليو"), defaultBankByKind = "other"),
        BankAlias("souhoola", "Souhoola",
            listOf("souhoola", "سهولة"), defaultBankByKind = "other"),
        BankAlias("contact", "Contact",
            listOf("contact financial", "كونتكت"), defaultBankByKind = "other"),
        BankAlias("meeza", "Meeza",
            listOf("meeza", "ميزة"), defaultBankByKind = "other"),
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
}
