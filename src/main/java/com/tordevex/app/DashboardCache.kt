package com.tordevex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared "all data" cache for Dashboard + Expenses + Categories.
 *
 * One bundle is kept for a single from/to window and served to every caller
 * whose window matches exactly.
 *
 * When a Context is supplied, the window + bundle are also persisted in
 * SharedPreferences and restored on cold start.
 */
object DashboardCache {
    private const val CACHE_MS = 24 * 60 * 60 * 1000L
    private const val PREF_KEY = "dashboard_cache_v1"

    private var from: String? = null
    private var to: String? = null
    private var bundle: NetworkHelper.DashboardBundle? = null
    private var fetchedAt = 0L

    /**
     * Returns data only when [from]/[to] match the loaded window and age is within
     * [maxAgeMs]. A date-range mismatch never returns stale data. When the
     * in-memory cache misses and [context] is non-null, the persisted window is
     * restored — returning it only if it still matches the caller's window and
     * is within [maxAgeMs].
     */
    fun get(context: Context? = null, from: String?, to: String?, maxAgeMs: Long = CACHE_MS): NetworkHelper.DashboardBundle? {
        // Memory is checked first, and disk is read only on a memory miss.
        memGet(from, to, maxAgeMs)?.let { return it }
        val app = context?.applicationContext ?: return null
        val restored = diskGet(app, from, to, maxAgeMs) ?: return null
        this.from = from
        this.to = to
        bundle = restored
        // Age is read from the separate "_at" long that put writes next to the JSON. If that long
        // is missing, fetchedAt is 0 and the next memory lookup misses.
        fetchedAt = NetworkHelper.prefs(app).getLong("${PREF_KEY}_at", 0)
        // Restored expenses are pushed into ExpenseCache the same way put does, keeping both
        // caches on one window.
        ExpenseCache.put(restored.expenses, from, to, true)
        return restored
    }

    /** Same-window lookup without disk restore. */
    fun get(from: String?, to: String?, maxAgeMs: Long = CACHE_MS): NetworkHelper.DashboardBundle? =
        memGet(from, to, maxAgeMs)

    private fun memGet(from: String?, to: String?, maxAgeMs: Long): NetworkHelper.DashboardBundle? {
        val b = bundle ?: return null
        // This is an exact match, and null matches only null. On disk, null and "" are stored
        // alike.
        if (this.from != from || this.to != to) return null
        if (System.currentTimeMillis() - fetchedAt > maxAgeMs) return null
        return b
    }

    fun put(from: String?, to: String?, data: NetworkHelper.DashboardBundle) = put(null, from, to, data)

    fun put(context: Context?, from: String?, to: String?, data: NetworkHelper.DashboardBundle) {
        this.from = from
        this.to = to
        bundle = data
        // Memory is updated before persistence, so a failed disk write still leaves this window
        // served from memory.
        fetchedAt = System.currentTimeMillis()
        // Keep ExpenseCache in sync.
        ExpenseCache.put(data.expenses, from, to, true)
        val app = context?.applicationContext ?: return
        try {
            // Any JSON or prefs error is swallowed, so persistence is best-effort.
            val obj = JSONObject()
                .put("from", from ?: "")
                .put("to", to ?: "")
                .put("at", fetchedAt)
                .put("expenseCategories", JSONArray(data.expenseCategories))
                .put("incomeCategories", JSONArray(data.incomeCategories))
                .put("people", JSONArray(data.people))
                .put("expenses", expensesToJson(data.expenses))
            // apply() writes asynchronously, and the in-memory copy is already current.
            NetworkHelper.prefs(app).edit()
                .putString(PREF_KEY, obj.toString())
                .putLong("${PREF_KEY}_at", fetchedAt)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Without a context only memory is cleared, and a later get with a context can restore the
     * persisted window.
     */
    fun clear(context: Context? = null) {
        from = null
        to = null
        bundle = null
        fetchedAt = 0L
        val app = context?.applicationContext ?: return
        NetworkHelper.prefs(app).edit().remove(PREF_KEY).remove("${PREF_KEY}_at").apply()
    }

    /**
     * Restore a disk-persisted window only if its (from/to/at) still match
     * what the caller asked for — same staleness rule as [get], so the disk
     * layer can't smuggle in data the in-memory layer would have rejected.
     */
    private fun diskGet(app: Context, from: String?, to: String?, maxAgeMs: Long): NetworkHelper.DashboardBundle? {
        // A corrupt or partial entry (bad JSON, missing array) reads as a miss instead of
        // throwing.
        return try {
            val raw = NetworkHelper.prefs(app).getString(PREF_KEY, null) ?: return null
            val obj = JSONObject(raw)
            val at = obj.optLong("at", 0L)
            // A missing or zero timestamp counts as stale.
            if (at <= 0L || System.currentTimeMillis() - at > maxAgeMs) return null
            if (obj.optString("from") != (from ?: "") || obj.optString("to") != (to ?: "")) return null
            NetworkHelper.DashboardBundle(
                expenses = expensesFromJson(obj.getJSONArray("expenses")),
                expenseCategories = stringList(obj.getJSONArray("expenseCategories")),
                incomeCategories = stringList(obj.getJSONArray("incomeCategories")),
                people = stringList(obj.getJSONArray("people"))
            )
        } catch (_: Exception) { null }
    }

    private fun stringList(arr: JSONArray): List<String> = (0 until arr.length()).map { arr.getString(it) }

    // Plain JSONObject persistence for [Expense].
    private fun expensesToJson(expenses: List<Expense>): JSONArray {
        val arr = JSONArray()
        expenses.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id).put("date", it.date).put("amount", it.amount)
                    .put("category", it.category).put("paymentMode", it.paymentMode)
                    .put("comment", it.comment).put("source", it.source)
                    .put("rawSms", it.rawSms).put("person", it.person)
                    .put("type", it.type).put("payee", it.payee)
                    .put("upiRef", it.upiRef).put("sheetTab", it.sheetTab)
                    .put("approved", it.approved)
            )
        }
        return arr
    }

    private fun expensesFromJson(arr: JSONArray): List<Expense> {
        val out = ArrayList<Expense>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Fields absent from the stored object come back as "", and a missing amount comes
            // back as 0.0.
            out.add(
                Expense(
                    id = o.optString("id"),
                    date = o.optString("date"),
                    amount = o.optDouble("amount", 0.0),
                    category = o.optString("category"),
                    paymentMode = o.optString("paymentMode"),
                    comment = o.optString("comment"),
                    source = o.optString("source"),
                    rawSms = o.optString("rawSms"),
                    person = o.optString("person"),
                    type = o.optString("type"),
                    payee = o.optString("payee"),
                    upiRef = o.optString("upiRef"),
                    sheetTab = o.optString("sheetTab"),
                    approved = o.optString("approved")
                )
            )
        }
        return out
    }
}
