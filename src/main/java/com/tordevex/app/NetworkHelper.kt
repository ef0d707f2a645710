/*
 * Keeps the app's local settings in one private SharedPreferences file and sends every Google
 * Sheets operation through three gate helpers, which check the paid licence, get a Google access
 * token and then run the work on a two-thread executor. Expense writes and profile saves go
 * through withToken, which does a fresh licence check and a workspace lookup. Reads go through
 * withTokenRead, which uses the cached licence flag and the already linked sheet id. Workspace
 * setup goes through withTokenOnly. Results come back through small callback interfaces, and two
 * volatile fields hold shared state: the sheet whose structure was last prepared, and a flag that
 * allows only one dashboard load at a time.
 */
package com.tordevex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

object NetworkHelper {
    const val PREFS = "tordevex_prefs"
    private const val KEY_WEBAPP_URL = "webapp_url"
    private const val KEY_PERSON_NAME = "person_name"
    private const val KEY_UPI_ID = "upi_id"
    private const val KEY_SALARY_SOURCES = "salary_sources"
    /**
     * These two keys are public, unlike the other keys, and clearLocalSession removes them
     * together with the rest.
     */
    const val KEY_SPREADSHEET_ID = "spreadsheet_id"
    const val KEY_FOLDER_ID = "kharchi_folder_id"

    /**
     * This is the failure text given to callers whenever a licence gate rejects the call.
     */
    private const val LICENSE_FAIL = "Lifetime license required — pay at licence.example/pay"

    /**
     * Resets the prepared-sheet marker so the next read or append runs prepareSheetStructure
     * again, and empties both data caches and the SheetsApi metadata cache. The structure-ready
     * flag kept by SheetsApi is cleared only when a context is given and it resolves to a
     * non-blank sheet id; with a null context, DashboardCache.clear receives null.
     */
    fun clearSheetStructureCache(context: Context? = null) {
        sheetStructurePreparedFor = null
        DashboardCache.clear(context)
        ExpenseCache.clear()
        SheetsApi.invalidateMetaCache()
        val sheetId = context?.let { getSpreadsheetId(it) }
        if (!sheetId.isNullOrBlank() && context != null) {
            SheetsApi.clearStructureReady(context, sheetId)
        }
    }

    /**
     * Runs the structure setup at most once per sheet id until clearSheetStructureCache resets the
     * marker. The marker is set only after prepareSheetStructure returns, so if that call throws,
     * the next call tries again.
     */
    private fun prepareStructureOnce(context: Context, token: String, sheetId: String) {
        if (sheetStructurePreparedFor == sheetId) return
        SheetsApi.prepareSheetStructure(context, token, sheetId)
        sheetStructurePreparedFor = sheetId
    }

    fun getWebAppUrl(context: Context): String =
        prefs(context).getString(KEY_WEBAPP_URL, "") ?: ""

    fun setWebAppUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_WEBAPP_URL, url.trim()).apply()
    }

    fun getSpreadsheetId(context: Context): String =
        SheetsApi.getSpreadsheetId(context)

    fun isReady(context: Context): Boolean =
        GoogleAuthHelper.isSignedIn(context) && getSpreadsheetId(context).isNotBlank()

    fun getPersonName(context: Context): String =
        prefs(context).getString(KEY_PERSON_NAME, "") ?: ""

    fun setPersonName(context: Context, name: String) {
        prefs(context).edit().putString(KEY_PERSON_NAME, name.trim()).apply()
    }

    fun getUpiId(context: Context): String =
        prefs(context).getString(KEY_UPI_ID, "") ?: ""

    fun setUpiId(context: Context, upiId: String) {
        prefs(context).edit().putString(KEY_UPI_ID, upiId.trim()).apply()
    }

    /**
     * Splits the stored value on newlines, trims each entry, then drops blanks and duplicates in
     * order. For example, "A\n B \nA\n\n" gives [A, B].
     */
    fun getSalarySources(context: Context): List<String> {
        return (prefs(context).getString(KEY_SALARY_SOURCES, "").orEmpty())
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * The primary source is the first entry, or an empty string when nothing is stored.
     */
    fun getSalarySource(context: Context): String = getSalarySources(context).firstOrNull().orEmpty()

    /**
     * Stores a single trimmed name, so lists read back by getSalarySources after this call have at
     * most one entry.
     */
    fun setSalarySource(context: Context, name: String) {
        val value = name.trim()
        prefs(context).edit()
            .putString(KEY_SALARY_SOURCES, if (value.isBlank()) "" else value)
            .apply()
    }

    /**
     * Only the first name is kept: [A, B] stores "A", and an empty list stores an empty string.
     */
    fun setSalarySources(context: Context, names: List<String>) {
        setSalarySource(context, names.firstOrNull().orEmpty())
    }

    /**
     * Removes the profile and sheet keys but keeps the web app URL, then drops every cache tied to
     * the old sheet.
     */
    fun clearLocalSession(context: Context) {
        prefs(context).edit()
            .remove(KEY_PERSON_NAME)
            .remove(KEY_SALARY_SOURCES)
            .remove(KEY_UPI_ID)
            .remove(KEY_SPREADSHEET_ID)
            .remove(KEY_FOLDER_ID)
            .apply()
        clearSheetStructureCache(context)
    }

    /**
     * The match is a case-insensitive substring test. With the source "Pay", the body "PAYROLL
     * credited" returns "Pay", which is the stored value and not the text found in the body. A
     * blank source never matches.
     */
    fun matchesSalarySource(context: Context, body: String): String? {
        val source = getSalarySource(context)
        if (source.isBlank()) return null
        return if (body.lowercase().contains(source.lowercase())) source else null
    }

    interface ConfigCallback {
        fun onSuccess(config: RemoteConfig)
        fun onFailure(error: String)
    }

    interface ResultCallback {
        fun onSuccess(response: String)
        fun onFailure(error: String)
    }

    interface ExpensesCallback {
        fun onSuccess(items: List<Expense>)
        fun onFailure(error: String)
    }

    interface ListCallback {
        fun onSuccess(items: List<String>)
        fun onFailure(error: String)
    }

    interface CategoryListsCallback {
        fun onSuccess(expense: List<String>, income: List<String>)
        fun onFailure(error: String)
    }

    data class DashboardBundle(
        val expenses: List<Expense>,
        val expenseCategories: List<String>,
        val incomeCategories: List<String>,
        val people: List<String>
    )

    interface DashboardCallback {
        fun onSuccess(data: DashboardBundle)
        fun onFailure(error: String)
    }

    /**
     * Each RemoteConfig built in this object carries an empty people list; people are instead
     * derived in fetchDashboard.
     */
    data class RemoteConfig(
        val salarySource: String,
        val people: List<String>,
        val expenseCategories: List<String>,
        val incomeCategories: List<String>,
        val spreadsheetId: String = "",
        val upiId: String = ""
    )

    data class SheetChoice(
        val id: String,
        val name: String
    )

    interface SheetListCallback {
        fun onSuccess(items: List<SheetChoice>)
        fun onFailure(error: String)
    }

    /**
     * Two worker threads run every sheet block, so success and failure callbacks from inside a
     * block arrive off the main thread. Callers need to switch threads before touching Android
     * views.
     */
    private val sheetIo: ExecutorService = Executors.newFixedThreadPool(2)

    private fun reportFail(context: Context, step: String, error: String, onFail: (String) -> Unit) {
        AppLog.e(context, step, error)
        onFail(error)
    }

    /**
     * When the message is blank, the caller gets the throwable's message instead, or "Load failed"
     * if that is null too.
     */
    private fun reportFail(context: Context, step: String, error: String, err: Throwable?, onFail: (String) -> Unit) {
        AppLog.e(context, step, error, err)
        onFail(error.ifBlank { err?.message ?: "Load failed" })
    }

    /**
     * Takes the fast path when LicenseHelper already allows writes. Otherwise it asks
     * LicenseHelper.check for the signed-in email and continues only when the result says paid; a
     * check error is passed through unchanged.
     */
    private fun requireFreshPaid(context: Context, onFail: (String) -> Unit, onOk: () -> Unit) {
        if (LicenseHelper.isWriteAllowed(context)) {
            onOk()
            return
        }
        LicenseHelper.check(
            context,
            GoogleAuthHelper.signedInEmail(context),
            true,
            object : LicenseHelper.Callback {
                override fun onResult(paid: Boolean, plan: String) {
                    if (paid) onOk() else onFail(LICENSE_FAIL)
                }
                override fun onFailure(error: String) {
                    onFail(error)
                }
            }
        )
    }

    /** Token only (no workspace lookup). */
    private fun withTokenOnly(
        context: Context,
        onFail: (String) -> Unit,
        onRecoverable: ((Intent) -> Unit)? = null,
        block: (token: String) -> Unit
    ) {
        // This gate reads only the cached paid flag, with no network licence check. The logged
        // writeOk value is informational and does not affect the decision.
        val cached = LicenseHelper.isPaidCached(context)
        AppLog.i(context, "PAID", "gate before sheet write paidCached=$cached writeOk=${LicenseHelper.isWriteAllowed(context)}")
        if (!cached) {
            AppLog.w(context, "PAID", "blocked sheet write — lifetime plan required")
            onFail(LICENSE_FAIL)
            return
        }
        // A null or blank token fails the call before any work is queued.
        GoogleAuthHelper.getAccessToken(context, onRecoverable) { token ->
            if (token.isNullOrBlank()) {
                reportFail(context, "AUTH", "Sign in with Google and Allow when asked", onFail)
                return@getAccessToken
            }
            // The block runs on the executor, so its exceptions are caught here and not on the
            // token callback's thread.
            sheetIo.execute {
                try {
                    block(token)
                } catch (e: SheetsApi.AuthRequiredException) {
                    GoogleAuthHelper.clearToken(context, token)
                    handleAuthFailure(context, onFail, onRecoverable)
                } catch (e: Exception) {
                    if (isAuthFailure(e)) {
                        GoogleAuthHelper.clearToken(context, token)
                        handleAuthFailure(context, onFail, onRecoverable)
                    } else {
                        reportFail(context, "SHEET", e.message ?: "Sheet error", e, onFail)
                    }
                }
            }
        }
    }

    /**
     * Any message containing one of these markers counts as an auth failure. The first three
     * markers are case-sensitive; "Invalid Credentials" is matched ignoring case.
     */
    private fun isAuthFailure(e: Exception): Boolean {
        val msg = e.message ?: ""
        return "401" in msg || "AUTH_REQUIRED" in msg || "UNAUTHENTICATED" in msg ||
            msg.contains("Invalid Credentials", ignoreCase = true)
    }

    private fun handleAuthFailure(
        context: Context,
        onFail: (String) -> Unit,
        onRecoverable: ((Intent) -> Unit)?
    ) {
        // When the caller can show an intent, the reconnect intent is handed over first. A failure
        // is still reported afterwards so the pending callback always completes.
        if (onRecoverable != null) {
            GoogleAuthHelper.reconnectIntent(context) { intent ->
                onRecoverable(intent)
                reportFail(context, "AUTH", "Google access needed — tap Allow", onFail)
            }
        } else {
            reportFail(context, "AUTH", "Google sign-in expired — open Settings and sign in again", onFail)
        }
    }


    /**
     * Used for writes and profile saves. It runs a fresh licence check, then calls
     * ensureAppWorkspace on every call to get the sheet id before running the block.
     */
    private fun withToken(
        context: Context,
        onFail: (String) -> Unit,
        onRecoverable: ((Intent) -> Unit)? = null,
        block: (token: String, sheetId: String) -> Unit
    ) {
        AppLog.i(context, "PAID", "fresh license check before sheet write/workspace")
        requireFreshPaid(context, onFail) {
            AppLog.i(context, "PAID", "fresh check passed — continuing sheet op")
            GoogleAuthHelper.getAccessToken(context, onRecoverable) { token ->
                if (token.isNullOrBlank()) {
                    reportFail(context, "AUTH", "Sign in with Google and Allow when asked", onFail)
                    return@getAccessToken
                }
                sheetIo.execute {
                    try {
                        // The sheet id comes from ensureAppWorkspace and not from the saved link,
                        // so this step may find or create the workspace.
                        val sheetId = SheetsApi.ensureAppWorkspace(context, token)
                        block(token, sheetId)
                    } catch (e: SheetsApi.AuthRequiredException) {
                        GoogleAuthHelper.clearToken(context, token)
                        handleAuthFailure(context, onFail, onRecoverable)
                    } catch (e: Exception) {
                        if (isAuthFailure(e)) {
                            GoogleAuthHelper.clearToken(context, token)
                            handleAuthFailure(context, onFail, onRecoverable)
                        } else {
                            reportFail(context, "SHEET", e.message ?: "Sheet error", e, onFail)
                        }
                    }
                }
            }
        }
    }

    /** Reads — no folder creation. Requires saved sheet link. */
    private fun withTokenRead(
        context: Context,
        onFail: (String) -> Unit,
        block: (token: String, sheetId: String) -> Unit
    ) {
        // Reads use only the cached paid flag, so they avoid the slower fresh licence check.
        val cached = LicenseHelper.isPaidCached(context)
        AppLog.i(context, "PAID", "gate before sheet read paidCached=$cached (lifetime plan required for Sheets)")
        if (!cached) {
            AppLog.w(context, "PAID", "blocked sheet read — lifetime plan required")
            onFail(LICENSE_FAIL)
            return
        }
        // Passing null means no reconnect intent is offered; auth problems on reads end as plain
        // failures.
        GoogleAuthHelper.getAccessToken(context, null) { token ->
            if (token.isNullOrBlank()) {
                reportFail(context, "AUTH", "Sign in with Google and Allow when asked", onFail)
                return@getAccessToken
            }
            sheetIo.execute {
                try {
                    val sheetId = SheetsApi.linkedSpreadsheetId(context)
                    // With no linked sheet the call fails here without using the token, and no
                    // folder or sheet is created.
                    if (sheetId.isBlank()) {
                        onFail("Open Profile to connect your Kharch Log sheet")
                        return@execute
                    }
                    block(token, sheetId)
                } catch (e: Exception) {
                    if (isAuthFailure(e)) {
                        GoogleAuthHelper.clearToken(context, token)
                        // Unlike the write gates, this path does not go through handleAuthFailure,
                        // so no reconnect intent is requested.
                        reportFail(context, "AUTH", "Google sign-in expired — open Settings and sign in again", e, onFail)
                    } else {
                        reportFail(context, "SHEET", e.message ?: "Sheet error", e, onFail)
                    }
                }
            }
        }
    }

    /** Lists Drive spreadsheets, filtered by [query] when it is not blank. */
    fun listSpreadsheets(context: Context, query: String = "", callback: SheetListCallback, onRecoverable: ((Intent) -> Unit)? = null) {
        // A blank query is passed to SheetsApi as null, meaning no filter. The fresh licence check
        // runs first, and withTokenOnly then applies its own cached-flag gate.
        requireFreshPaid(context, {
            callback.onFailure(it)
        }) {
            withTokenOnly(
                context,
                onFail = { callback.onFailure(it) },
                onRecoverable = onRecoverable
            ) { token ->
                val raw = SheetsApi.listSpreadsheets(token, query.ifBlank { null })
                callback.onSuccess(raw.map { SheetChoice(it.id, it.name) })
            }
        }
    }

    /** Same as [ensureWorkspace]. */
    fun createNewSpreadsheet(
        context: Context,
        callback: ConfigCallback,
        onRecoverable: ((Intent) -> Unit)? = null
    ) {
        // Delegates entirely, so it does the same find-or-create work as ensureWorkspace.
        ensureWorkspace(context, callback, onRecoverable)
    }

    fun selectSpreadsheet(
        context: Context,
        sheetId: String,
        callback: ConfigCallback,
        onRecoverable: ((Intent) -> Unit)? = null
    ) {
        requireFreshPaid(context, {
            callback.onFailure(it)
        }) {
            withTokenOnly(
                context,
                onFail = { callback.onFailure(it) },
                onRecoverable = onRecoverable
            ) { token ->
                try {
                    // Only the linking call can fail this method. The salary, UPI and category
                    // reads after it each swallow their own errors and fall back to empty or local
                    // values.
                    val linked = SheetsApi.linkSpreadsheet(context, token, sheetId)
                    clearSheetStructureCache(context)
                    DashboardCache.clear(context)
                    ExpenseCache.clear()
                    // The local salary source is overwritten only when the sheet has a non-blank
                    // value. The config below reads back from prefs, so it falls back to the local
                    // value otherwise.
                    try {
                        val salary = SheetsApi.getSalarySource(token, linked).trim()
                        if (salary.isNotBlank()) setSalarySource(context, salary)
                    } catch (_: Exception) {
                    }
                    val upi = try {
                        SheetsApi.getUpiId(token, linked).trim()
                    } catch (_: Exception) {
                        ""
                    }
                    if (upi.isNotBlank()) setUpiId(context, upi)
                    val categories = try {
                        SheetsApi.fetchCategories(token, linked)
                    } catch (_: Exception) {
                        emptyList<String>() to emptyList()
                    }
                    callback.onSuccess(
                        RemoteConfig(
                            salarySource = getSalarySource(context),
                            people = emptyList(),
                            expenseCategories = categories.first,
                            incomeCategories = categories.second,
                            spreadsheetId = linked,
                            upiId = getUpiId(context)
                        )
                    )
                } catch (e: Exception) {
                    // Auth errors are rethrown so withTokenOnly's handler clears the token and
                    // offers reconnection; other errors are reported as link failures.
                    if (isAuthFailure(e)) throw e
                    reportFail(context, "LINK", e.message ?: "Could not link sheet", callback::onFailure)
                }
            }
        }
    }

    /**
     * Finds or creates the app workspace, then reconciles salary source and UPI id between the
     * sheet and local prefs before returning the config.
     */
    fun ensureWorkspace(
        context: Context,
        callback: ConfigCallback,
        onRecoverable: ((Intent) -> Unit)? = null
    ) {
        requireFreshPaid(context, {
            callback.onFailure(it)
        }) {
            withTokenOnly(
                context,
                onFail = { callback.onFailure(it) },
                onRecoverable = onRecoverable
            ) { token ->
                val sheetId = SheetsApi.ensureAppWorkspace(context, token)
                // ensureAppWorkspace runs just above, outside this try, so its failures go to
                // withTokenOnly's handlers. Any failure from here on still ends in onSuccess,
                // using local values and empty category lists.
                try {
                    val sheetSalary = SheetsApi.getSalarySource(token, sheetId).trim()
                    val localSalary = getSalarySource(context).trim()
                    // The sheet value wins and is copied locally. Otherwise the local value is
                    // pushed to the sheet, with write errors ignored. For example, sheet "" and
                    // local "Pay" saves "Pay" to the sheet and returns "Pay".
                    val salary = when {
                        sheetSalary.isNotBlank() -> {
                            setSalarySource(context, sheetSalary)
                            sheetSalary
                        }
                        localSalary.isNotBlank() -> {
                            try {
                                SheetsApi.saveSalarySource(token, sheetId, localSalary)
                            } catch (_: Exception) {
                            }
                            localSalary
                        }
                        else -> ""
                    }
                    // A failed UPI read is treated as blank, which lets the local UPI id be pushed
                    // to the sheet.
                    val sheetUpi = try {
                        SheetsApi.getUpiId(token, sheetId).trim()
                    } catch (_: Exception) {
                        ""
                    }
                    val localUpi = getUpiId(context).trim()
                    val upi = when {
                        sheetUpi.isNotBlank() -> {
                            setUpiId(context, sheetUpi)
                            sheetUpi
                        }
                        localUpi.isNotBlank() -> {
                            try {
                                SheetsApi.saveUpiId(token, sheetId, localUpi)
                            } catch (_: Exception) {
                            }
                            localUpi
                        }
                        else -> ""
                    }
                    // Unlike in selectSpreadsheet, a category fetch error here is not caught
                    // locally, so it moves to the fallback config below.
                    val categories = SheetsApi.fetchCategories(token, sheetId)
                    callback.onSuccess(
                        RemoteConfig(
                            salarySource = salary,
                            people = emptyList(),
                            expenseCategories = categories.first,
                            incomeCategories = categories.second,
                            spreadsheetId = sheetId,
                            upiId = upi
                        )
                    )
                } catch (e: Exception) {
                    // Fallback path: the call still succeeds with the sheet id, so the workspace
                    // is usable even when profile or category reads fail.
                    callback.onSuccess(
                        RemoteConfig(
                            salarySource = getSalarySource(context),
                            people = emptyList(),
                            expenseCategories = emptyList(),
                            incomeCategories = emptyList(),
                            spreadsheetId = sheetId,
                            upiId = getUpiId(context)
                        )
                    )
                }
            }
        }
    }

    fun bootstrap(context: Context, callback: ConfigCallback, onRecoverable: ((Intent) -> Unit)? = null) {
        ensureWorkspace(context, callback, onRecoverable)
    }

    /**
     * The url argument is ignored; the call goes through bootstrap without a reconnect callback.
     */
    @Suppress("UNUSED_PARAMETER")
    fun syncFromSheet(context: Context, url: String, callback: ConfigCallback) {
        bootstrap(context, callback)
    }

    fun fetchConfig(context: Context, @Suppress("UNUSED_PARAMETER") urlOverride: String? = null, callback: ConfigCallback) {
        bootstrap(context, callback)
    }

    fun saveSalarySourcesRemote(context: Context, names: List<String>, callback: ResultCallback) {
        // Uses the first non-blank trimmed name, so [" ", " Pay "] saves "Pay". The current local
        // UPI id is kept.
        val primary = names.map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
        saveProfileRemote(context, primary, getUpiId(context), callback)
    }

    fun saveProfileRemote(context: Context, salary: String, upiId: String, callback: ResultCallback) {
        val primary = salary.trim()
        // Local prefs are written before any remote step. They keep the new values even when the
        // licence gate or the sheet save fails. A blank UPI id is stored too, which clears it,
        // while a blank salary leaves the old one in place.
        if (primary.isNotBlank()) setSalarySource(context, primary)
        setUpiId(context, upiId)
        withToken(context, { callback.onFailure(it) }) { token, sheetId ->
            try {
                if (primary.isNotBlank()) SheetsApi.saveSalarySource(token, sheetId, primary)
                SheetsApi.saveUpiId(token, sheetId, upiId.trim())
                callback.onSuccess("""{"status":"success"}""")
            } catch (e: Exception) {
                if (isAuthFailure(e)) throw e
                reportFail(context, "SAVE", e.message ?: "Save failed", callback::onFailure)
            }
        }
    }

    fun sendExpense(
        context: Context, amount: Double, category: String, paymentMode: String,
        comment: String, source: String, type: String = "expense", rawSms: String = "",
        payee: String = "", upiRef: String = "",
        smsSender: String = "",
        smsDateMillis: Long = System.currentTimeMillis(),
        personOverride: String = "",
        approved: String = "Yes",
        callback: ResultCallback
    ) {
        // SMS-sourced calls also write progress to the SMS debug log.
        if (source == "sms") {
            SmsDebugLog.i(context, "SHEET", "sendExpense start ₹$amount type=$type")
        }
        withToken(context, { callback.onFailure(it) }) { token, sheetId ->
            try {
                // Duplicate check for SMS entries: rows from today and the two days before are
                // compared with this message, and a match skips the append.
                if (source == "sms" && rawSms.isNotBlank()) {
                    val today = Calendar.getInstance()
                    // Calendar.MONTH is zero-based, hence the +1; dates are formatted as
                    // yyyy-MM-dd using the US locale.
                    val todayStr = "%04d-%02d-%02d".format(
                        Locale.US, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)
                    )
                    // Calendar handles rollover, so on the 1st of a month the window reaches back
                    // into the previous month.
                    today.add(Calendar.DAY_OF_MONTH, -2)
                    val fromStr = "%04d-%02d-%02d".format(
                        Locale.US, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)
                    )
                    // Cached rows are used when any fall in the window; the sheet is read only
                    // when the cache filter is empty.
                    val onSheet = ExpenseCache.filter(fromStr, todayStr)
                        .ifEmpty { SheetsApi.fetchExpenseRows(token, sheetId, fromStr, todayStr) }
                    if (SmsMoneyHandler.matchesSheetDuplicate(
                            onSheet, smsSender, rawSms, smsDateMillis, amount, type, upiRef, payee
                        )
                    ) {
                        if (source == "sms") {
                            SmsDebugLog.i(context, "SHEET", "SKIP duplicate ref on sheet")
                        }
                        callback.onSuccess("""{"status":"duplicate"}""")
                        // Returns from the block after reporting "duplicate", so nothing is
                        // appended and no cache is cleared.
                        return@withToken
                    }
                }
                if (source == "sms") {
                    SmsDebugLog.i(context, "SHEET", "append… id=${sheetId.take(8)}")
                }
                prepareStructureOnce(context, token, sheetId)
                // A trimmed, non-blank personOverride is used as the person; otherwise the saved
                // person name is. The timestamp is the SMS time, which defaults to now, converted
                // to UTC ISO form.
                val id = SheetsApi.appendExpense(
                    token,
                    sheetId,
                    amount,
                    category,
                    paymentMode,
                    comment,
                    source,
                    type,
                    rawSms,
                    personOverride.trim().ifBlank { getPersonName(context) },
                    payee,
                    upiRef,
                    isoFromMillis(smsDateMillis),
                    approved
                )
                if (source == "sms") {
                    SmsDebugLog.i(context, "SHEET", "append OK row=$id")
                }
                // Both caches are cleared after a successful append, so the next read fetches the
                // new row.
                DashboardCache.clear(context)
                ExpenseCache.clear()
                callback.onSuccess(JSONObject().put("status", "success").put("id", id).toString())
            } catch (e: Exception) {
                // Auth errors are rethrown so withToken's handler clears the token and starts
                // reconnection; other errors are reported with an "append EX" prefix.
                if (isAuthFailure(e)) throw e
                reportFail(context, "SHEET", "append EX: ${e.message}", callback::onFailure)
            }
        }
    }

    /**
     * Writes the edited fields to the row with this id and clears both caches on success. The
     * approved value is passed to SheetsApi as given, including null.
     */
    fun updateExpense(
        context: Context,
        id: String,
        amount: Double,
        category: String,
        paymentMode: String,
        comment: String,
        type: String,
        payee: String,
        upiRef: String,
        approved: String? = null,
        callback: ResultCallback
    ) {
        withToken(context, { callback.onFailure(it) }) { token, sheetId ->
            try {
                SheetsApi.updateExpense(token, sheetId, id, amount, category, paymentMode, comment, type, payee, upiRef, approved)
                DashboardCache.clear(context)
                ExpenseCache.clear()
                callback.onSuccess("""{"status":"success"}""")
            } catch (e: Exception) {
                if (isAuthFailure(e)) throw e
                reportFail(context, "UPDATE", e.message ?: "Update failed", callback::onFailure)
            }
        }
    }

    /**
     * Removes the row with this id and clears both caches on success, like updateExpense.
     */
    fun deleteExpense(context: Context, id: String, callback: ResultCallback) {
        withToken(context, { callback.onFailure(it) }) { token, sheetId ->
            try {
                SheetsApi.deleteExpense(token, sheetId, id)
                DashboardCache.clear(context)
                ExpenseCache.clear()
                callback.onSuccess("""{"status":"success"}""")
            } catch (e: Exception) {
                if (isAuthFailure(e)) throw e
                reportFail(context, "DELETE", e.message ?: "Delete failed", callback::onFailure)
            }
        }
    }

    /**
     * No cache is cleared here, so a cached dashboard keeps its old category lists until it is
     * cleared elsewhere or a forced load runs.
     */
    fun addCategory(context: Context, category: String, type: String = "expense", callback: ResultCallback) {
        withToken(context, { callback.onFailure(it) }) { token, sheetId ->
            try {
                SheetsApi.addCategoryIfNew(token, sheetId, category, type)
                callback.onSuccess("""{"status":"success"}""")
            } catch (e: Exception) {
                if (isAuthFailure(e)) throw e
                reportFail(context, "CATEGORY", e.message ?: "Category save failed", callback::onFailure)
            }
        }
    }

    /**
     * Serves a cached bundle for the same range unless force is set. Otherwise it loads from the
     * linked sheet, derives the people list, and caches the result in both caches.
     */
    fun fetchDashboard(context: Context, from: String? = null, to: String? = null, force: Boolean = false, callback: DashboardCallback) {
        if (!force) {
            DashboardCache.get(context, from, to)?.let {
                callback.onSuccess(it)
                return
            }
        }
        // The check and the set happen under the object's lock, so two callers cannot both start a
        // load. The second one fails at once instead of waiting.
        synchronized(this) {
            if (dashFetchInFlight) {
                callback.onFailure("Already loading — please wait")
                return
            }
            dashFetchInFlight = true
        }
        withTokenRead(context, {
            // Gate failures never reach the block's finally clause, so the flag has to be cleared
            // here as well.
            dashFetchInFlight = false
            AppLog.e(context, "DASH", "token/read gate: $it")
            callback.onFailure(it)
        }) { token, sheetId ->
            try {
                AppLog.i(context, "DASH", "fetch start sheet=${sheetId.take(12)} from=$from to=$to")
                prepareStructureOnce(context, token, sheetId)
                val data = SheetsApi.fetchDashboard(token, sheetId, from, to)
                // Seeding ExpenseCache lets a later fetchExpenses for a covered range skip the
                // network.
                ExpenseCache.put(data.expenses, from, to, true)
                val me = getPersonName(context)
                // Builds the people list from the expense rows plus the saved name, dropping
                // blanks and duplicates, then sorting. For example, rows naming "B" and " " with
                // the saved name "A" give [A, B].
                val people = (data.expenses.map { it.person.trim() } + me)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sorted()
                AppLog.i(context, "DASH", "fetch OK rows=${data.expenses.size} cats=${data.expenseCategories.size}")
                val bundle = DashboardBundle(
                    expenses = data.expenses,
                    expenseCategories = data.expenseCategories,
                    incomeCategories = data.incomeCategories,
                    people = people
                )
                DashboardCache.put(context, from, to, bundle)
                callback.onSuccess(bundle)
            } catch (e: Exception) {
                if (isAuthFailure(e)) throw e
                reportFail(context, "DASH", e.message ?: "Load failed", e, callback::onFailure)
            } finally {
                // The flag is cleared even when the load throws, so later dashboard loads are not
                // blocked.
                dashFetchInFlight = false
            }
        }
    }

    /**
     * Loads expenses for a date range, from the cache when possible and otherwise from the linked
     * sheet.
     */
    fun fetchExpenses(context: Context, from: String? = null, to: String? = null, force: Boolean = false, callback: ExpensesCallback) {
        if (!force) {
            // The cache is used only when it covers the requested range, and its rows are filtered
            // to that range in local time.
            ExpenseCache.recent()?.takeIf { ExpenseCache.covers(from, to) }?.let { items ->
                callback.onSuccess(items.filter { DisplayTime.isWithinLocalRange(it.date, from, to) })
                return
            }
        }
        withTokenRead(context, {
            AppLog.e(context, "FETCH", "token/read gate: $it")
            callback.onFailure(it)
        }) { token, sheetId ->
            try {
                AppLog.i(context, "FETCH", "expenses start from=$from to=$to sheet=${sheetId.take(12)}")
                prepareStructureOnce(context, token, sheetId)
                val items = SheetsApi.fetchExpenses(token, sheetId, from, to)
                ExpenseCache.put(items, from, to, true)
                AppLog.i(context, "FETCH", "expenses OK rows=${items.size}")
                callback.onSuccess(items)
            } catch (e: Exception) {
                if (isAuthFailure(e)) throw e
                reportFail(context, "FETCH", e.message ?: "Load failed", e, callback::onFailure)
            }
        }
    }

    /**
     * Delivers the expense and income category lists from the pair returned by SheetsApi, first
     * and second in that order.
     */
    fun fetchCategories(context: Context, callback: CategoryListsCallback) {
        withTokenRead(context, { callback.onFailure(it) }) { token, sheetId ->
            try {
                val lists = SheetsApi.fetchCategories(token, sheetId)
                callback.onSuccess(lists.first, lists.second)
            } catch (e: Exception) {
                if (isAuthFailure(e)) throw e
                reportFail(context, "CATS", e.message ?: "Load failed", callback::onFailure)
            }
        }
    }

    fun fetchPeople(context: Context, callback: ListCallback) {
        withTokenRead(context, { callback.onFailure(it) }) { token, sheetId ->
            try {
                callback.onSuccess(SheetsApi.fetchPeople(token, sheetId))
            } catch (e: Exception) {
                if (isAuthFailure(e)) throw e
                reportFail(context, "PEOPLE", e.message ?: "Load failed", callback::onFailure)
            }
        }
    }

    /**
     * Every local setting in this object is stored in this one private preferences file.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Formats the time in UTC with milliseconds and a literal Z suffix, so a value 1500 ms after a
     * whole second ends in ":01.500Z". A new formatter is built on each call.
     */
    private fun isoFromMillis(ms: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date(ms))
    }

    /**
     * Set under the object's lock in fetchDashboard but cleared without it. It is volatile so the
     * pool threads see each other's writes.
     */
    @Volatile private var dashFetchInFlight = false
    /**
     * Holds the sheet id last prepared by prepareStructureOnce, or null after
     * clearSheetStructureCache resets it.
     */
    @Volatile private var sheetStructurePreparedFor: String? = null
}
