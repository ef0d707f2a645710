/*
 * Keeps payee-to-category rules as a list that each change replaces whole, persists them as a JSON
 * array of payee/category objects, and hands matching to SheetsApi.matchPayeeCategory.
 */
package com.tordevex.app

import org.json.JSONArray
import org.json.JSONObject

/** In-memory payee→category rules; the most recently remembered rule comes first. */
object PayeeRulesCache {

    private var rules: List<Pair<String, String>> = emptyList()

    fun update(newRules: List<Pair<String, String>>) {
        rules = newRules
    }

    fun lookup(payee: String): String =
        SheetsApi.matchPayeeCategory(payee, rules)

    fun remember(payee: String, category: String) {
        val p = payee.trim()
        val c = category.trim()
        if (p.isBlank() || c.isBlank()) return
        rules = rules.toMutableList().apply {
            // Payees compare case-insensitively, so remembering "ACME" replaces an older "acme"
            // rule instead of adding a second one.
            removeAll { it.first.equals(p, ignoreCase = true) }
            add(0, p to c)
        }
    }

    fun toJson(): String {
        val arr = JSONArray()
        rules.forEach { (payee, cat) ->
            arr.put(JSONObject().put("payee", payee).put("category", cat))
        }
        return arr.toString()
    }

    fun loadFromJson(raw: String) {
        try {
            val arr = JSONArray(raw)
            // Entries whose payee or category is blank after trimming are dropped.
            rules = (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                val p = o.optString("payee").trim()
                val c = o.optString("category").trim()
                if (p.isNotBlank() && c.isNotBlank()) p to c else null
            }
        } catch (e: Exception) {
            // Any parse failure, including a non-object element, clears all rules rather than
            // keeping the earlier list.
            rules = emptyList()
        }
    }
}
