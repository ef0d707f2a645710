package com.tordevex.app

import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.CancellationSignal
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.zip.DeflaterOutputStream
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowDialog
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

    /** Sheets this JVM already linked, by account: sheet id and Drive folder id. */
    private val linked = HashMap<String, Pair<String, String>>()

    /**
     * Signed in, paid, and a sheet found or created on the Sheets stand-in through the app. An
     * account linked by an earlier test gets its sheet back in the prefs, as after a restart,
     * which spares the slow first-time preparation of its tabs.
     */
    fun ready(email: String): String {
        signIn(email)
        pay()
        linked[email]?.let { (sheet, folder) ->
            NetworkHelper.prefs(app).edit().putString(NetworkHelper.KEY_SPREADSHEET_ID, sheet)
                .putString(NetworkHelper.KEY_FOLDER_ID, folder).putBoolean("sheet_structure_ready_$sheet", true).commit()
            return sheet
        }
        var result: Result<NetworkHelper.RemoteConfig>? = null
        NetworkHelper.createNewSpreadsheet(app, object : NetworkHelper.ConfigCallback {
            override fun onSuccess(config: NetworkHelper.RemoteConfig) { result = Result.success(config) }
            override fun onFailure(error: String) { result = Result.failure(IllegalStateException(error)) }
        })
        waitFor(120) { result != null }
        val sheet = result!!.getOrThrow().spreadsheetId
        linked[email] = sheet to SheetsApi.getFolderId(app)
        return sheet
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

    /** The cached access token as it stands once Google has let it expire: the server refuses it. */
    fun expireToken() {
        for ((field, value) in listOf("driveToken" to "expired-token", "driveTokenAt" to System.currentTimeMillis())) {
            GoogleAuthHelper::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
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

/** Home, started as the launcher starts it. */
fun launchHome(): Activity {
    val launch = Session.app.packageManager.getLaunchIntentForPackage(Session.app.packageName)!!
    return org.robolectric.Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

/**
 * The host's part of job 17: creates TordeVexAppFunctionService through Robolectric's service
 * controller and sends it an addExpense request, as Android's app-function manager would.
 */
fun callAddExpense(amount: Double, category: String, description: String, paymentMethod: String): ExecuteAppFunctionResponse {
    val service = org.robolectric.Robolectric.buildService(TordeVexAppFunctionService::class.java).create().get()
    val parameters = AppFunctionData.Builder("")
        .setDouble("amount", amount).setString("category", category).setString("description", description)
        .setString("paymentMethod", paymentMethod).setString("type", "expense").setString("person", "")
        .build()
    var response: ExecuteAppFunctionResponse? = null
    service.onExecuteFunction(
        ExecuteAppFunctionRequest(Session.app.packageName, TordeVexAppFunctionService.FUNCTION_ID_ADD_EXPENSE, parameters),
        CancellationSignal(),
    ) { response = it }
    waitFor(60) { response != null }
    return response!!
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

/** The text of a view in the latest dialog or sheet, if one is shown. */
fun dialogText(id: Int): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

fun Activity.list(id: Int = R.id.transactionList): RecyclerView = findViewById(id)

/** Home with its recent rows loaded; the position of the row with [id]. */
fun homeAt(id: String): Pair<Activity, Int> {
    val home = launchHome()
    waitFor(60) { (home.list().adapter as ExpenseAdapter).currentItems().any { it.id == id } }
    return home to (home.list().adapter as ExpenseAdapter).currentItems().indexOfFirst { it.id == id }
}

/** The screen [from] just started, brought up. */
fun <T : Activity> next(from: Activity, type: Class<T>): T =
    org.robolectric.Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

/** Lays the list out if it hasn't been, and gives the row at [position]. */
fun Activity.row(listId: Int, position: Int): View {
    val list = findViewById<RecyclerView>(listId)
    if (list.findViewHolderForAdapterPosition(position) == null) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
    }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Taps the action of the AppSheets sheet on top that reads [label]. */
fun sheetAction(label: String) {
    val actions = topDialog().findViewById<LinearLayout>(R.id.sheetActions)
    (0 until actions.childCount).map { actions.getChildAt(it) as TextView }.first { it.text == label }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Robolectric has no native PDF renderer: the host's part, a plain stand-in that draws each page
 * on a bitmap and writes them as a PDF of one image per page.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private var current: Bitmap? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val page = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        current = page
        val make = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        make.isAccessible = true
        return make.newInstance(Canvas(page), info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages.add(current!!)
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val objects = mutableListOf<ByteArray>()
        val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        objects.add("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>".toByteArray())
        pages.forEachIndexed { i, page ->
            val (w, h, n) = Triple(page.width, page.height, 3 + i * 3)
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>".toByteArray())
            val draw = "q $w 0 0 $h 0 0 cm /Im0 Do Q"
            objects.add("<< /Length ${draw.length} >>\nstream\n$draw\nendstream".toByteArray())
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { z ->
                for (y in 0 until h) for (x in 0 until w) page.getPixel(x, y).let { z.write(Color.red(it)); z.write(Color.green(it)); z.write(Color.blue(it)) }
            }
            objects.add(("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 " +
                "/Filter /FlateDecode /Length ${rgb.size()} >>\nstream\n").toByteArray() + rgb.toByteArray() + "\nendstream".toByteArray())
        }
        val pdf = ByteArrayOutputStream()
        pdf.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, body ->
            pdf.size().also { pdf.write("${i + 1} 0 obj\n".toByteArray() + body + "\nendobj\n".toByteArray()) }
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {
    }

    companion object {
        /** Every page finished, for a test to look at. */
        val pages = mutableListOf<Bitmap>()
    }
}
