/*
 * Keeps a rolling diagnostic log: each entry is timestamped, tagged with a level and step, written
 * to logcat under one tag, and appended to a single newline-joined string in private
 * SharedPreferences. The level methods all funnel into append, which shortens long detail,
 * flattens newlines so each entry stays one stored line, and drops the oldest lines past MAX_LINES
 * while holding a lock. readAll returns the stored text followed by a deviceState summary of
 * sign-in, license, spreadsheet, permission and battery status, and clear removes the stored text.
 */
package com.tordevex.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lightweight on-device diagnostic log.
 * Mirrors entries to logcat; keeps only the most recent [MAX_LINES].
 */
object AppLog {
    private const val PREFS = "app_debug_log"
    private const val KEY_LINES = "lines"
    private const val MAX_LINES = 800
    private const val MAX_DETAIL = 1200
    private const val TAG = "TordeVex"
    private val timeFmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Guards the read-modify-write of the stored lines, so concurrent appends in this process
     * cannot overwrite each other's additions.
     */
    private val lock = Any()

    fun d(context: Context, step: String, detail: String = "") = append(context, "D", step, detail)
    fun i(context: Context, step: String, detail: String = "") = append(context, "I", step, detail)
    fun w(context: Context, step: String, detail: String = "") = append(context, "W", step, detail)
    fun e(context: Context, step: String, detail: String = "") = append(context, "E", step, detail)

    /** Error with exception class, message and the top of its stack trace. */
    fun e(context: Context, step: String, detail: String, err: Throwable?) {
        // With err null the result is just detail; otherwise " · " is added only after non-blank
        // detail, followed by the class name, the message and at most six stack frames.
        val full = buildString {
            append(detail)
            if (err != null) {
                if (detail.isNotBlank()) append(" · ")
                append(err.javaClass.simpleName)
                append(": ")
                append(err.message ?: "(no message)")
                err.stackTrace.take(6).forEach { append(" ¦ at ").append(it.toString()) }
            }
        }
        append(context, "E", step, full)
    }

    /** Logs [detail] as an error and returns it. */
    fun logError(context: Context, step: String, detail: String): String {
        e(context, step, detail)
        return detail
    }

    fun deviceState(context: Context): String {
        val batt = PermissionSetupHelper.isBatteryUnrestricted(context)
        val sms = PermissionSetupHelper.hasSmsPermissions(context)
        val signed = GoogleAuthHelper.lastAccount(context) != null
        val email = GoogleAuthHelper.signedInEmail(context)
        val paid = LicenseHelper.isPaidCached(context)
        // Only the first 10 characters of the spreadsheet id are shown, and the output adds "…"
        // after it even when it is "(none)".
        val sheet = NetworkHelper.getSpreadsheetId(context).take(10)
        val ver = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) {
            "?"
        }
        return "v=$ver paid=$paid email=${email.ifBlank { "(none)" }} sheet=${sheet.ifBlank { "(none)" }}…" +
                " battOk=$batt smsOk=$sms signedIn=$signed"
    }

    fun readAll(context: Context): String {
        val raw = prefs(context).getString(KEY_LINES, "") ?: ""
        // With nothing stored, a usage hint is shown instead, still followed by the device state.
        if (raw.isBlank()) {
            return "No logs yet.\n\nUse the app (home refresh, Reports, Profile sync),\nthen Refresh here.\n\n" +
                    deviceState(context)
        }
        return raw + "\n\n—\n" + deviceState(context)
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_LINES).apply()
    }

    private fun append(context: Context, level: String, step: String, detail: String) {
        // A 1500-character detail keeps its first 1200 characters plus "…(+300 chars)".
        val msg = if (detail.length > MAX_DETAIL) detail.take(MAX_DETAIL) + "…(+${detail.length - MAX_DETAIL} chars)" else detail
        // SimpleDateFormat is not thread-safe, and logging comes from several threads.
        val line = "${synchronized(timeFmt) { timeFmt.format(Date()) }} [$level/$step] $msg"
        when (level) {
            "E" -> Log.e(TAG, line)
            "W" -> Log.w(TAG, line)
            "D" -> Log.d(TAG, line)
            else -> Log.i(TAG, line)
        }
        val appCtx = context.applicationContext
        synchronized(lock) {
            val p = prefs(appCtx)
            // The stored text is re-read on every append, and blank lines are dropped, so the list
            // holds only real entries.
            val list = p.getString(KEY_LINES, "")
                ?.lineSequence()
                ?.filter { it.isNotBlank() }
                ?.toMutableList()
                ?: mutableListOf()
            // Flattening newlines makes each entry count as one line toward MAX_LINES; otherwise
            // the next read would split it into several.
            list.add(line.replace("\n", " ¦ "))
            // Oldest entries go first: with 801 lines, only the first one is removed.
            while (list.size > MAX_LINES) list.removeAt(0)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next append reads this line.
            p.edit().putString(KEY_LINES, list.joinToString("\n")).apply()
        }
    }

    /**
     * Always uses the application context, so every caller reads and writes the same preference
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
