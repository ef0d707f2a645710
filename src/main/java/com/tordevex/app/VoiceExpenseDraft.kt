/*
 * Holds the fields taken from a spoken expense, with empty defaults and type "expense" until
 * filled.
 */
package com.tordevex.app

data class VoiceExpenseDraft(
    val amount: Double? = null,
    val category: String = "",
    val paymentMode: String = "",
    val person: String = "",
    val note: String = "",
    val type: String = "expense",
    val rawQuery: String = ""
) {
    fun isReady(): Boolean = amount != null && amount > 0.0
}
