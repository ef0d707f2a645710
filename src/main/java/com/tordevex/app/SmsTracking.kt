package com.tordevex.app

import android.content.Context

/**
 * "Capture only from now" — on first start, note the timestamp.
 * SMS from before that moment (less a grace period) are not live.
 */
object SmsTracking {

    private const val KEY_SINCE = "sms_tracking_since_ms"

    fun ensureStarted(context: Context) {
        val p = NetworkHelper.prefs(context)
        // Written only once; later calls keep the first timestamp and leave the review queue
        // alone.
        if (!p.contains(KEY_SINCE)) {
            p.edit().putLong(KEY_SINCE, System.currentTimeMillis()).apply()
            // Fresh tracking start — clear skipped review entries.
            ReviewQueue.clearSkipped(context)
        }
    }

    fun sinceMs(context: Context): Long =
        NetworkHelper.prefs(context).getLong(KEY_SINCE, 0L)

    /** True if this SMS was sent at or after tracking started (with grace). */
    fun isLiveSms(context: Context, dateMillis: Long): Boolean {
        val since = sinceMs(context)
        // A value of 0 means tracking never started, so every SMS counts as live.
        if (since <= 0L) return true
        // 5 min grace
        return dateMillis >= since - 5 * 60 * 1000L
    }

    fun isLiveExpense(context: Context, expense: Expense): Boolean {
        val since = sinceMs(context)
        if (since <= 0L) return true
        // An expense whose date cannot be parsed counts as not live.
        val ms = DisplayTime.parse(expense.date)?.time ?: return false
        return ms >= since - 5 * 60 * 1000L
    }
}
