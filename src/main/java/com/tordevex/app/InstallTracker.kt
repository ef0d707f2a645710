/*
 * Posts a JSON sign-in report to a URL read from string resources, authorized with a bearer token
 * from `GoogleAuthHelper.getLicenseAccessToken`. `reportSignIn` validates the URL and email on the
 * caller's thread. The HTTP call is then handed from the token callback to a single-thread
 * executor, so reports are sent one at a time. After a successful response the lowercased email is
 * stored, and that value only feeds the `isNewAccount` flag written to the log.
 */
package com.tordevex.app

import android.content.Context
import android.util.Log
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Reports Google sign-ins to the install tracker URL, authorized with the user's Google token.
 */
object InstallTracker {
    private const val TAG = "InstallTracker"
    /**
     * Holds the lowercased email of the last report that got a successful response.
     */
    private const val KEY_LAST_REPORTED_EMAIL = "install_tracker_last_email"
    private val io = Executors.newSingleThreadExecutor()
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    fun reportSignIn(context: Context, email: String?, displayName: String?) {
        val app = context.applicationContext
        // Trailing slashes are stripped; a blank value or one still containing `PASTE_` disables
        // reporting.
        val url = app.getString(R.string.install_tracker_url).trim().trimEnd('/')
        if (url.isBlank() || url.contains("PASTE_")) {
            Log.d(TAG, "tracker URL not set — skip")
            return
        }
        val emailClean = email?.trim().orEmpty()
        if (emailClean.isBlank()) return
        // A blank display name falls back to `NetworkHelper.getPersonName`.
        val name = displayName?.trim().orEmpty().ifBlank { NetworkHelper.getPersonName(app) }
        val version = try {
            // The version is "" when the package lookup throws or `versionName` is null.
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }

        val prefs = NetworkHelper.prefs(app)
        val lastEmail = prefs.getString(KEY_LAST_REPORTED_EMAIL, "").orEmpty()
        val isNewAccount = lastEmail != emailClean.lowercase(Locale.ROOT)
        val action = "signIn"

        // With no recovery handler, a missing token prompts no UI and the report is skipped; the
        // token may come from the four-minute cache.
        GoogleAuthHelper.getLicenseAccessToken(app, null) { token ->
            if (token.isNullOrBlank()) {
                Log.w(TAG, "no Google token — skip report")
                return@getLicenseAccessToken
            }
            io.execute {
                try {
                    val payload = JSONObject()
                        .put("action", action)
                        .put("email", emailClean.lowercase(Locale.ROOT))
                        .put("name", name)
                        .put("version", version)
                        .put("platform", "Android")
                        .toString()
                    val body = payload.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url(url)
                        .post(body)
                        .header("Authorization", "Bearer $token")
                        .header("Content-Type", "application/json")
                        .build()
                    // `use` closes the response; the body is read and discarded.
                    client.newCall(request).execute().use { response ->
                        response.body?.string()
                        if (response.isSuccessful) {
                            // The email is stored only on a 2xx response, so failed reports leave
                            // the previous value.
                            prefs.edit().putString(KEY_LAST_REPORTED_EMAIL, emailClean.lowercase(Locale.ROOT)).apply()
                            Log.d(TAG, "reported ok force=$isNewAccount")
                        } else {
                            Log.w(TAG, "report failed ${response.code}")
                        }
                    }
                } catch (e: Exception) {
                    // Network and parsing errors are only logged, and the report is not retried.
                    Log.w(TAG, "report error: ${e.message}")
                }
            }
        }
    }
}
