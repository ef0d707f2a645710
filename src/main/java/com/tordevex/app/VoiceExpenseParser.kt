/*
 * Turns a launch intent, a deep-link URI or a spoken sentence into a VoiceExpenseDraft of amount,
 * category, payment mode, person, note and type. fromIntent prefers the URI data, then named
 * extras, and falls back to parseFreeform on the raw text. In that fallback, any extras that were
 * given override the fields parsed from the text. parseFreeform strips phrases out of the working
 * string step by step, so each later regex only sees what earlier steps left behind. The private
 * helpers normalise amounts, payment names, types and spacing for every path.
 */
package com.tordevex.app

import android.content.Intent
import android.net.Uri
import java.util.Locale

object VoiceExpenseParser {

    fun fromIntent(intent: Intent?): VoiceExpenseDraft {
        if (intent == null) return VoiceExpenseDraft()

        val data = intent.data
        if (data != null) {
            val fromUri = fromUri(data)
            // A URI that carries free text is returned even when not ready, so a spoken query in
            // the link wins over intent extras.
            if (fromUri.isReady() || !fromUri.rawQuery.isNullOrBlank()) return fromUri
        }

        // A numeric "amount" extra is used only when no string extra exists and it is above zero;
        // -1.0 marks it as absent.
        var amount = parseAmount(
            intent.getStringExtra("amount")
                ?: intent.getStringExtra("expense.amount")
                ?: intent.getDoubleExtra("amount", -1.0).takeIf { it > 0 }?.toString(),
        )
        var category = clean(
            intent.getStringExtra("category")
                ?: intent.getStringExtra("expense.category")
                ?: "",
        )
        var payment = normalizePayment(
            intent.getStringExtra("payment")
                ?: intent.getStringExtra("paymentMode")
                ?: intent.getStringExtra("expense.payment")
                ?: "",
        )
        var person = clean(
            intent.getStringExtra("person")
                ?: intent.getStringExtra("paid_by")
                ?: intent.getStringExtra("expense.person")
                ?: "",
        )
        var note = clean(
            intent.getStringExtra("note")
                ?: intent.getStringExtra("comment")
                ?: intent.getStringExtra("expense.note")
                ?: "",
        )
        var type = normalizeType(
            intent.getStringExtra("type")
                ?: intent.getStringExtra("expense.type")
                ?: "expense",
        )
        val rawQuery = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.getStringExtra("query")
            ?: intent.getStringExtra("q")
            ?: ""

        val structured = VoiceExpenseDraft(
            amount = amount,
            category = category,
            paymentMode = payment,
            person = person,
            note = note,
            type = type,
            rawQuery = rawQuery,
        )
        // Free-text parsing runs only when the extras alone aren't ready and there is text to
        // parse.
        if (structured.isReady() || rawQuery.isNullOrBlank()) return structured

        val free = parseFreeform(rawQuery)
        // Explicit extras win field by field. Because the default type is "expense", an explicit
        // "expense" can't be told apart from a missing one, so the parsed type is kept in that
        // case.
        return free.copy(
            amount = amount ?: free.amount,
            category = category.ifBlank { free.category },
            paymentMode = payment.ifBlank { free.paymentMode },
            person = person.ifBlank { free.person },
            note = note.ifBlank { free.note },
            type = if (type != "expense") type else free.type,
        )
    }

    fun fromUri(uri: Uri): VoiceExpenseDraft {
        val query = uri.getQueryParameter("q")
            ?: uri.getQueryParameter("query")
            ?: uri.getQueryParameter("text")
            ?: ""
        // An "amount" parameter forces structured parsing even when free text is present; the text
        // is then only stored as rawQuery.
        if (query.isNotBlank() && uri.getQueryParameter("amount").isNullOrBlank()) {
            return parseFreeform(query)
        }
        return VoiceExpenseDraft(
            amount = parseAmount(uri.getQueryParameter("amount")),
            category = clean(uri.getQueryParameter("category") ?: ""),
            paymentMode = normalizePayment(uri.getQueryParameter("payment") ?: ""),
            person = clean(uri.getQueryParameter("person") ?: uri.getQueryParameter("paid_by") ?: ""),
            note = clean(uri.getQueryParameter("note") ?: uri.getQueryParameter("comment") ?: ""),
            type = normalizeType(uri.getQueryParameter("type") ?: "expense"),
            rawQuery = query,
        )
    }

    fun parseFreeform(text: String): VoiceExpenseDraft {
        var s = text.trim()

        // Removes the trailing "in kharch log" phrase so it can't be taken as a note or category.
        s = s.replace(Regex("\\bin\\s+kharch\\s*log\\b", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\bin\\s+kharchlog\\b", RegexOption.IGNORE_CASE), "")
            .trim()

        val lower = s.lowercase()
        // Income needs an income word and no expense word: "received 500" gives income, "spent 200
        // on income tax" gives expense. Matching is by substring, not by whole word.
        val type = if (
            containsAny(lower, listOf("income", "money in", "i got", "received", "credit")) &&
            !containsAny(lower, listOf("expense", "spent", "spend", "money out", "debit"))
        ) {
            "income"
        } else {
            "expense"
        }

        // Searches the whole sentence, so the first number found wins, e.g. "spent ₹1,250 on tea"
        // gives 1250.0.
        val amount = parseAmount(s)

        val paidByMatch = Regex(
            "\\b(?:paid|spent|spend)\\s+by\\s+([a-zA-Z][a-zA-Z .']{0,40}?)(?=\\s+for\\b|\\s*$|,)",
            RegexOption.IGNORE_CASE,
        ).find(s)
        // The lazy group stops at " for", a comma or the end, so "paid by Amit for lunch" gives
        // the person "Amit".
        val person = paidByMatch?.groupValues?.get(1)?.let { clean(it) }.orEmpty()
        // The matched text is cut out so that "for" and payment detection don't see the person's
        // name.
        if (paidByMatch != null) s = s.replace(paidByMatch.value, " ")

        val forMatch = Regex(
            "\\bfor\\s+([a-zA-Z0-9][\\w &.'-]{0,40})\\s*$",
            RegexOption.IGNORE_CASE,
        ).find(s)
        var note = forMatch?.groupValues?.get(1)?.let { clean(it) }.orEmpty()
        if (forMatch != null) {
            // A single trailing "for <category word>" is left in place for category detection
            val notePart = note
            val categoryWords = setOf(
                "expense", "income", "cash", "upi", "food", "groceries", "transport",
                "fuel", "shopping", "rent", "salary",
            )
            // Example: in "spent 300 for groceries" the note is cleared and the phrase stays for
            // the category regex below, while "spent 300 for dinner with Amit" becomes the note
            // "Dinner With Amit" and is removed from s.
            val hasOtherFor = Regex("\\bfor\\b", RegexOption.IGNORE_CASE).findAll(s).count() >= 2
            if (!hasOtherFor && person.isBlank() && notePart.lowercase() in categoryWords) {
                note = ""
            } else {
                note = titleCase(notePart)
                s = s.replace(forMatch.value, " ")
            }
        }

        val lowerRest = s.lowercase()
        var payment = ""
        for (mode in PaymentModes.ALL) {
            // Entries of one or two characters are skipped so they can't match as fragments of
            // unrelated words.
            if (mode.length < 3) continue
            if (lowerRest.contains(mode.lowercase())) { payment = mode; break }
        }
        if (payment.isBlank()) {
            if (Regex("\\bcash\\b").containsMatchIn(lowerRest)) payment = "Cash"
            else PaymentModes.guess(lowerRest).takeIf { it != "Other" }?.let { payment = it }
        }

        var category = ""
        val forCategory = Regex(
            "\\b(?:expense|income|spent|spend|got)?\\s*for\\s+([a-zA-Z][\\w &]{0,40})",
            RegexOption.IGNORE_CASE,
        ).find(s)
        // Reads from s after removals, so a trailing note already cut out can't become the
        // category.
        if (forCategory != null) {
            category = titleCase(clean(forCategory.groupValues[1]))
        }
        if (category.isBlank()) {
            // The note is appended because it may have been removed from s, e.g. the note "Dinner
            // With Amit" still yields "Food".
            category = guessCategory((s + " " + note).lowercase(), type)
        }
        // Reached when a note exists but no keyword matched, so the category falls back to
        // "Others" for income or "Other" for expense.
        if (category.isBlank() && note.isNotBlank()) {
            category = guessCategory(note.lowercase(), type).ifBlank {
                if (type == "income") "Others" else "Other"
            }
        }

        return VoiceExpenseDraft(
            amount = amount,
            category = category,
            paymentMode = payment,
            person = person,
            note = note,
            type = type,
            rawQuery = text.trim(),
        )
    }

    /**
     * Matches by substring in list order, so the first keyword found decides: "fuel for travel"
     * gives "Fuel". For expenses, food words are checked before the other lists.
     */
    private fun guessCategory(lower: String, type: String): String {
        if (type != "income") {
            val eatWords = listOf(
                "tea", "chai", "coffee", "lunch", "dinner", "breakfast", "snack",
                "food", "meal", "pizza", "burger", "restaurant", "cafe",
            )
            if (eatWords.any { lower.contains(it) }) return "Food"
        }
        return when {
            type == "income" -> listOf("salary", "personal", "others")
            else -> listOf(
                "groceries", "transport", "fuel", "shopping", "rent",
                "entertainment", "health", "travel", "education", "investment", "bills",
            )
        }.firstOrNull { lower.contains(it) }?.let {
            if (it == "bills") "Bills & Utilities" else titleCase(it)
        } ?: ""
    }

    private fun parseAmount(raw: String?): Double? {
        if (raw.isNullOrBlank()) return null
        // A plain number is returned directly and is not retried with the regex, so "-50" or "0"
        // gives null.
        raw.toDoubleOrNull()?.let { return it.takeIf { a -> a > 0 } }
        // Commas are removed before matching, so "Rs. 1,250.50" reads as 1250.5.
        val match = Regex("""(?:₹|rs\.?|inr)?\s*([0-9]+(?:,[0-9]{3})*(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE)
            .find(raw.replace(",", ""))
            ?: Regex("""([0-9]+(?:\.[0-9]{1,2})?)""").find(raw.replace(",", ""))
        val value = match?.groupValues?.get(1)?.toDoubleOrNull() ?: return null
        return value.takeIf { it > 0 }
    }

    private fun normalizePayment(raw: String): String {
        val c = clean(raw)
        if (c.isBlank()) return ""
        // An exact case-insensitive match returns the name as spelled in PaymentModes.ALL. Unknown
        // names that guess can't place are kept as cleaned text.
        PaymentModes.ALL.firstOrNull { it.equals(c, true) }?.let { return it }
        if (c.equals("cash", true)) return "Cash"
        val g = PaymentModes.guess(c.lowercase())
        return if (g != "Other") g else c
    }

    private fun normalizeType(raw: String): String {
        val l = raw.lowercase()
        return when {
            // Blank or unknown input, including "out", maps to "expense".
            l.contains("income") || l == "in" || l.contains("got") -> "income"
            else -> "expense"
        }
    }

    private fun clean(s: String): String =
        s.trim().trim(',', '.', ' ').replace(Regex("\\s+"), " ")

    private fun titleCase(s: String): String =
        s.split(" ").filter { it.isNotBlank() }.joinToString(" ") { w ->
            w.replaceFirstChar { it.titlecase(Locale.ROOT) }
        }

    private fun containsAny(lower: String, words: List<String>): Boolean =
        words.any { lower.contains(it) }
}
