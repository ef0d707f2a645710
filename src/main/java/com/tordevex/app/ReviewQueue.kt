package com.tordevex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * What waits for the user's review: SMS rows saved on the sheet with Approved "No", and bank SMS
 * that could not be read well enough to save (kept in the app's prefs, not on the sheet).
 */
object ReviewQueue {

    private const val KEY_SKIPPED = "review_skipped_sms"

    /** Approved value for a new SMS row: mandate, NACH and autopay messages wait for the user. */
    @Suppress("UNUSED_PARAMETER")
    fun approvedForSms(body: String, type: String, category: String): String =
        if (SmsMoneyHandler.needsManualReview(body)) "No" else "Yes"

    /** Marked "No" on the sheet; such rows are left out of totals and sorted first in lists. */
    fun flaggedUnapproved(item: Expense): Boolean =
        item.approved.trim().equals("No", ignoreCase = true)

    /** An SMS row not yet approved, captured since SMS tracking started on this device. */
    fun needsApproval(context: Context, item: Expense): Boolean =
        item.source == "sms" && !item.approved.trim().equals("Yes", ignoreCase = true) &&
            SmsTracking.isLiveExpense(context, item)

    /** Entries that count in totals and charts. */
    fun visibleInApp(items: List<Expense>): List<Expense> =
        items.filterNot { flaggedUnapproved(it) }

    fun pendingOnSheet(context: Context, items: List<Expense>): List<Expense> =
        items.filter { needsApproval(context, it) }

    /** Rows awaiting approval plus every skipped SMS. */
    fun pendingCount(context: Context, items: List<Expense>): Int =
        pendingOnSheet(context, items).size + skipped(context).size

    /** Skipped SMS received on a local day within [from, to] (either bound may be open), newest first. */
    fun skippedInRange(context: Context, from: String?, to: String?): List<SkippedSms> =
        skipped(context).filter {
            val day = DisplayTime.dayKeyFromMillis(it.dateMillis)
            (from.isNullOrBlank() || day >= from) && (to.isNullOrBlank() || day <= to)
        }

    /** The same sender and body are kept once. */
    fun addSkipped(context: Context, sender: String, body: String, reason: String, dateMillis: Long) {
        val id = SmsMoneyHandler.smsBodyHash(sender + "\n" + body)
        val list = skipped(context).filterNot { it.id == id } +
            SkippedSms(id, sender, body, reason, dateMillis)
        save(context, list)
    }

    fun dismissSkipped(context: Context, id: String) {
        save(context, skipped(context).filterNot { it.id == id })
    }

    fun clearSkipped(context: Context) {
        NetworkHelper.prefs(context).edit().remove(KEY_SKIPPED).apply()
    }

    private fun skipped(context: Context): List<SkippedSms> {
        val raw = NetworkHelper.prefs(context).getString(KEY_SKIPPED, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                SkippedSms(
                    id = o.getString("id"),
                    sender = o.optString("sender"),
                    body = o.optString("body"),
                    reason = o.optString("reason"),
                    dateMillis = o.optLong("date"),
                )
            }.sortedByDescending { it.dateMillis }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun save(context: Context, list: List<SkippedSms>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("sender", it.sender).put("body", it.body)
                    .put("reason", it.reason).put("date", it.dateMillis)
            )
        }
        NetworkHelper.prefs(context).edit().putString(KEY_SKIPPED, arr.toString()).apply()
    }
}
