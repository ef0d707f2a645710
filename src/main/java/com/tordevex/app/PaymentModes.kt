package com.tordevex.app

/** Payment modes offered by the add form; the same list the sheet's PaymentMode column accepts. */
object PaymentModes {
    val ALL: List<String> = SheetsApi.paymentModes

    /** Position of [mode] in [ALL], ignoring case; an unknown or blank mode gives "Other". */
    fun indexOf(mode: String): Int =
        ALL.indexOfFirst { it.equals(mode.trim(), ignoreCase = true) }
            .takeIf { it >= 0 } ?: ALL.indexOf("Other")

    /**
     * Mode named in lowercase SMS or spoken text. Wallet apps are checked before cards, cards
     * before the bank rails, and the rails before plain UPI, so "upi ... phonepe" gives PhonePe.
     */
    fun guess(lower: String): String {
        val rules = listOf(
            "phonepe" to "PhonePe",
            "paytm" to "Paytm",
            "google pay|gpay|g pay" to "Google Pay",
            "bhim" to "BHIM",
            "amazon ?pay" to "Amazon Pay",
            "whatsapp" to "WhatsApp Pay",
            "\\bcred\\b" to "CRED",
            "mobikwik" to "Mobikwik",
            "freecharge" to "Freecharge",
            "airtel payments" to "Airtel Payments Bank",
            "\\bnavi\\b" to "Navi",
            "super\\.money" to "Super.money",
            "pockets" to "ICICI Pockets",
            "yono" to "YONO SBI",
            "credit card|\\bcc\\b" to "Credit Card",
            "debit card|\\batm\\b|\\bpos\\b" to "Debit Card",
            "net ?banking" to "Net Banking",
            "\\bneft\\b" to "NEFT",
            "\\bimps\\b" to "IMPS",
            "\\brtgs\\b" to "RTGS",
            "\\bupi\\b|\\bvpa\\b" to "UPI",
            "wallet" to "Wallet",
            "cheque|\\bchq\\b" to "Cheque",
            "\\bcash\\b" to "Cash",
            "bank transfer|transferred|\\ba/c\\b" to "Bank Transfer",
        )
        return rules.firstOrNull { Regex(it.first).containsMatchIn(lower) }?.second ?: "Other"
    }
}
