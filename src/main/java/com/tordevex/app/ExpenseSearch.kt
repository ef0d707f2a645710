/*
 * Matches an expense against a free-text query by joining its fields, direction words and three
 * forms of the amount into one lowercase, single-spaced text. It then tries three tests in turn:
 * the whole phrase, every query word of two or more characters, and, for a single word, any
 * alphanumeric token containing it. A blank query matches everything.
 */
package com.tordevex.app

import java.text.NumberFormat
import java.util.Locale

/** Client-side text search. Supports multi-word "find anything" including natural phrasing. */
object ExpenseSearch {

    private val money = NumberFormat.getCurrencyInstance(Locale("en", "IN"))

    fun matches(item: Expense, query: String): Boolean {
        val q = query.lowercase(Locale.ROOT).trim()
        if (q.isEmpty()) return true

        // These fixed phrases let queries such as "i spent" or "income received" match by money
        // direction, even though no field holds those words.
        val intent = if (item.isIncome) "i got income received credit" else "i spent expense debit"
        val amountPlain = item.amount.toString()
        // For 150.75 the text gets "150.75" and the truncated "150", so either can be typed.
        val amountRupee = item.amount.toInt().toString()
        // If formatting throws, this form of the amount is left out and the item can still match
        // on its other fields.
        val amountMoney = try {
            formatMoney(item.amount).lowercase(Locale.ROOT)
        } catch (e: Exception) {
            ""
        }

        // Whitespace runs are collapsed to one space so that phrases from multi-line SMS text
        // still match a query typed with single spaces.
        val blob = buildString {
            append(item.payee); append(' ')
            append(item.category); append(' ')
            append(item.comment); append(' ')
            append(item.paymentMode); append(' ')
            append(item.person); append(' ')
            append(item.source); append(' ')
            append(item.type); append(' ')
            append(intent); append(' ')
            append(item.date); append(' ')
            append(item.upiRef); append(' ')
            append(item.rawSms); append(' ')
            append(item.id); append(' ')
            append(amountPlain); append(' ')
            append(amountRupee); append(' ')
            append(amountMoney)
        }.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")

        if (blob.contains(q)) return true

        // Every word must appear (AND) — e.g. "i spent physics chai"
        val words = q.split(Regex("\\s+")).filter { it.length >= 2 }
        // Words shorter than two characters are dropped, so "i spent chai" needs only "spent" and
        // "chai", in any order.
        if (words.isNotEmpty() && words.all { blob.contains(it) }) return true

        // Single word / partial token
        if (words.size == 1) {
            val token = words[0]
            val split = blob.split(Regex("[^a-z0-9]+"))
            if (split.any { it.contains(token) }) return true
        }

        return false
    }

    /**
     * Uses Indian grouping, and drops ".00" so that a whole amount such as 1500.0 reads as "1,500"
     * after the currency sign.
     */
    private fun formatMoney(amount: Double): String =
        money.format(amount).replace(".00", "")
}
