/*
 * Converts date strings from many formats, including spreadsheet serial numbers, into Dates, and
 * turns them into display text or local yyyy-MM-dd day keys. parse() first tries the serial
 * reading and then tries each fixed pattern in order, taking the first that succeeds. Callers that
 * get no Date fall back to the raw text or to a date prefix found inside it. Day keys are
 * zero-padded, so comparing them as plain strings matches calendar order, which is what the range
 * check depends on.
 */
package com.tordevex.app

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object DisplayTime {

    /**
     * The order here matters, because a parse that stops early still succeeds. If "yyyy-MM-dd"
     * came first, "2024-05-10 10:30 AM" would match it and lose its time, so that pattern is kept
     * last.
     */
    private val isoParsers: List<SimpleDateFormat> = listOf(
        parser("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC")),
        parser("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC")),
        parser("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getDefault()),
        parser("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault()),
        parser("yyyy-MM-dd h:mm:ss a", TimeZone.getDefault()),
        parser("yyyy-MM-dd hh:mm:ss a", TimeZone.getDefault()),
        parser("yyyy-MM-dd h:mm a", TimeZone.getDefault()),
        parser("yyyy-MM-dd hh:mm a", TimeZone.getDefault()),
        parser("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()),
        parser("dd/MM/yyyy hh:mm:ss a", TimeZone.getDefault()),
        parser("dd/MM/yyyy HH:mm:ss", TimeZone.getDefault()),
        parser("dd/MM/yyyy", TimeZone.getDefault()),
        parser("M/d/yyyy h:mm:ss a", TimeZone.getDefault()),
        parser("M/d/yyyy H:mm:ss", TimeZone.getDefault()),
        parser("M/d/yyyy", TimeZone.getDefault()),
        parser("dd MMM yyyy, hh:mm a", TimeZone.getDefault()),
        parser("yyyy-MM-dd", TimeZone.getDefault()),
    )

    private fun parser(pattern: String, tz: TimeZone): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = tz
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over into a later date.
            isLenient = false
        }

    private fun outFormat(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, locale).apply {
            timeZone = TimeZone.getDefault()
        }

    fun parse(raw: String): Date? {
        val s = raw.trim()
        if (s.isBlank()) return null
        parseSheetsSerial(s)?.let { return it }
        for (p in isoParsers) {
            try {
                return p.parse(s)
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** Google Sheets / Excel serial date (days since 1899-12-30). */
    private fun parseSheetsSerial(raw: String): Date? {
        val n = raw.replace(",", "").toDoubleOrNull() ?: return null
        // Only numbers from 20000 to 80000 are read as serials, so a plain value like 500 falls
        // through to the patterns.
        if (n < 20000.0 || n > 80000.0) return null
        // 25569 is the serial of 1970-01-01. For example, n = 25570.5 gives 1.5 days, which is
        // 129,600,000 ms, or 1970-01-02 12:00 UTC.
        val ms = ((n - 25569.0) * TimeUnit.DAYS.toMillis(1)).toLong()
        if (ms < 0L) return null
        return Date(ms)
    }

    /** Standard list format: 10 May, 10:30 AM */
    fun formatList(raw: String): String {
        // Text that cannot be parsed is cut to 16 characters to fit list rows.
        val d = parse(raw) ?: return raw.take(16)
        return outFormat("dd MMM, hh:mm a").format(d)
    }

    fun formatDetail(raw: String): String {
        if (raw.isBlank()) return "—"
        val d = parse(raw) ?: return raw
        return outFormat("dd MMM yyyy, hh:mm a").format(d)
    }

    /** Calendar day key in device local time (yyyy-MM-dd). */
    fun localDayKey(raw: String): String {
        val d = parse(raw)
        if (d != null) {
            // The key follows the device zone. For example, "2024-05-10T20:00:00Z" on a UTC+5:30
            // device gives the key 2024-05-11.
            val cal = Calendar.getInstance().apply { time = d }
            return ymd(cal)
        }
        return ymdPrefix(raw) ?: raw.take(10)
    }

    fun todayLocalKey(): String = ymd(Calendar.getInstance())

    fun dayKeyFromMillis(ms: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        return ymd(cal)
    }

    fun isWithinLocalRange(raw: String, from: String?, to: String?): Boolean {
        if (from.isNullOrBlank() && to.isNullOrBlank()) return true
        val d = parse(raw)
        val key = if (d != null) {
            val cal = Calendar.getInstance().apply { time = d }
            ymd(cal)
        } else {
            // A value that neither parses nor contains a yyyy-MM-dd run returns false whenever a
            // bound is set.
            ymdPrefix(raw)
        } ?: return false
        // Both bounds are inclusive. from and to must already be yyyy-MM-dd for the string
        // comparison to give date order.
        val afterFrom = from.isNullOrBlank() || key >= from
        val beforeTo = to.isNullOrBlank() || key <= to
        return afterFrom && beforeTo
    }

    private fun ymdPrefix(raw: String): String? {
        val m = Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(raw.trim()) ?: return null
        return m.value
    }

    private fun ymd(cal: Calendar): String =
        "%04d-%02d-%02d".format(
            Locale.US,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )

    private val locale = Locale("en", "IN")

    /**
     * Date-time pattern aligned with spreadsheet custom date-time (lowercase mm = minutes).
     */
    const val SHEET_DATE_TIME_PATTERN = "yyyy-mm-dd hh:mm AM/PM"
}
