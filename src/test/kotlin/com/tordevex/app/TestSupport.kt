package com.tordevex.app

import android.accounts.AccountManager
import android.app.Application
import android.content.Intent
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import okhttp3.RequestBody.Companion.toRequestBody
import standin.StandInServer

/**
 * Runs tests in Robolectric with the stand-in server's classes shared with the JVM, so one
 * server answers every test and a test can see what it recorded.
 */
class StandInTestRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("standin")
            .build()
}

/** What a user does before a job: sign in, pay (tests only), link a sheet. */
object Session {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in server and forgets what an earlier test left in the app's memory. */
    fun fresh(): StandInServer {
        val server = StandInServer.start()
        GoogleAuthHelper.clearCachedTokens()
        DashboardCache.clear()
        ExpenseCache.clear()
        NetworkHelper.clearSheetStructureCache()
        return server
    }

    /** The sign-in stand-in's picker answering with [email]. */
    fun signIn(email: String) {
        GoogleAuthHelper.signInIntent(app)
        GoogleAuthHelper.handleSignInResult(app, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)).getOrThrow()
    }

    /** Tests (only) start behind the licence check. */
    fun pay() {
        NetworkHelper.prefs(app).edit().putBoolean("license_paid", true)
            .putLong("license_checked_at", System.currentTimeMillis()).commit()
    }

    /** Signed in, paid, and a sheet found or created on the Sheets stand-in. */
    fun ready(email: String): String {
        signIn(email)
        pay()
        var result: Result<NetworkHelper.RemoteConfig>? = null
        NetworkHelper.createNewSpreadsheet(app, object : NetworkHelper.ConfigCallback {
            override fun onSuccess(config: NetworkHelper.RemoteConfig) { result = Result.success(config) }
            override fun onFailure(error: String) { result = Result.failure(IllegalStateException(error)) }
        })
        waitFor(120) { result != null }
        return result!!.getOrThrow().spreadsheetId
    }

    /** Saves a row through the app and returns its id. */
    fun save(
        amount: Double, category: String, payee: String, type: String = "expense", approved: String = "Yes",
        source: String = "manual", rawSms: String = "", dateMillis: Long = System.currentTimeMillis(),
    ): String {
        var result: Result<String>? = null
        NetworkHelper.sendExpense(
            app, amount, category, "UPI", comment = "", source = source, type = type, rawSms = rawSms,
            payee = payee, smsDateMillis = dateMillis, approved = approved,
            callback = object : NetworkHelper.ResultCallback {
                override fun onSuccess(response: String) { result = Result.success(response) }
                override fun onFailure(error: String) { result = Result.failure(IllegalStateException(error)) }
            },
        )
        waitFor(60) { result != null }
        return org.json.JSONObject(result!!.getOrThrow()).getString("id")
    }

    fun token(): String {
        var token: String? = null
        GoogleAuthHelper.getAccessToken(app) { token = it ?: "" }
        waitFor(10) { token != null }
        return token!!
    }

    /** Tab titles of [sheetId] as the Sheets stand-in holds them. */
    fun tabs(sheetId: String): List<String> {
        val request = okhttp3.Request.Builder()
            .url("https://sheets.googleapis.com/v4/spreadsheets/$sheetId?fields=sheets.properties")
            .header("Authorization", "Bearer ${token()}").build()
        val body = okhttp3.OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        val sheets = org.json.JSONObject(body).getJSONArray("sheets")
        return (0 until sheets.length()).map { sheets.getJSONObject(it).getJSONObject("properties").getString("title") }
    }

    /** A spreadsheet the user made in Drive themselves, on the stand-in. */
    fun driveSpreadsheet(title: String): String {
        val request = okhttp3.Request.Builder().url("https://sheets.googleapis.com/v4/spreadsheets")
            .header("Authorization", "Bearer ${token()}")
            .post("""{"properties":{"title":"$title"}}""".toRequestBody())
            .build()
        val body = okhttp3.OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        return org.json.JSONObject(body).getString("spreadsheetId")
    }

    /** Every row of the signed-in account's sheet, read back from the stand-in by the app's SheetsApi. */
    fun rows(): List<Expense> = SheetsApi.fetchExpenses(token(), NetworkHelper.getSpreadsheetId(app), null, null)
}

/** Runs the main looper (and its clock) until [done] holds, letting background threads work meanwhile. */
fun waitFor(seconds: Long, done: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        assertTrue("timed out", System.nanoTime() < end)
        Thread.sleep(20)
    }
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The message of the app's toast card on screen, or "". */
fun Activity.toast(): String =
    window.decorView.findViewWithTag<View>("kharch_app_toast")?.findViewById<TextView>(R.id.snackbarMessage)?.text?.toString().orEmpty()

/** The content of the bottom sheet or dialog on top. */
fun topDialog(): View = ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content)
