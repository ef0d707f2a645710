/*
 * Decides whether the signed-in user has paid by keeping one license result in shared preferences
 * and refreshing it with a POST to the tracker's /license endpoint. check() answers from a fresh
 * cache at once; otherwise it registers the caller as a waiter, passes a client-side rate limit
 * (retrying on the main looper when refused), gets a bearer token and hands off to postLicense,
 * which runs the request on a background thread and writes the cache. finishInFlight gives the
 * single outcome to every waiter and clears the in-flight state that check(), the token callbacks
 * and the network thread share. isWriteAllowed reads only the cache, while ensureWriteAllowed
 * blocks on a forced check.
 */
package com.tordevex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Product license check against the tracker backend (POST /license with a Bearer token).
 * Results are cached locally for 24h.
 */
object LicenseHelper {

    private const val TAG = "LicenseHelper"
    private const val KEY_PAID = "license_paid"
    private const val KEY_PLAN = "license_plan"
    /**
     * Holds the wall-clock millis of the last successful network check; a missing or zero value
     * means no check has ever succeeded.
     */
    private const val KEY_CHECKED_AT = "license_checked_at"
    /** Paid-read cache fresh window (24h). */
    private const val CACHE_MS = 86_400_000L
    /** Write gate cache window (24h). */
    private const val WRITE_CACHE_MS = 86_400_000L
    /** Client-side rate limit: max 1 license check per 2s globally. */
    private const val MIN_GAP_MS = 2_000L
    private const val MAX_CHECKS_PER_MIN = 10
    const val LIFETIME_PRICE_INR = 149
    const val PAY_URL = "https://shop.example/pay/"

    /**
     * Zero means no check has passed the limiter yet, which turns off the two-second gap test.
     */
    @Volatile private var lastNetworkCheckAt = 0L
    @Volatile private var checksInWindow = 0
    @Volatile private var windowStartAt = 0L
    /**
     * Guarded by lock; names the email whose request is running and is null when none is.
     */
    private var inFlightEmail: String? = null
    /**
     * Every waiter registered for the in-flight email receives the same outcome from
     * finishInFlight.
     */
    private val inFlightWaiters = mutableListOf<Callback>()
    private val lock = Any()
    /**
     * Counts delayed throttle retries; it is reset to zero on success or when retries are given
     * up.
     */
    private var throttleRetries = 0
    private const val MAX_THROTTLE_RETRIES = 4

    /**
     * One thread, so license POSTs run one at a time in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * callTimeout caps the whole call, redirects included, at 7 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(7, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    interface Callback {
        fun onResult(paid: Boolean, plan: String)
        // The default does nothing, so a caller that does not override it hears nothing when a
        // check fails without a usable cached result.
        fun onFailure(error: String) {}
    }

    /** @return null if OK to call /license, else user-facing throttle message. */
    private fun clientRateLimitMessage(): String? {
        // Locks the object itself, which is a different monitor from lock.
        synchronized(this) {
            val now = System.currentTimeMillis()
            // The minute window restarts once more than 60s have passed since it began; the first
            // call always restarts it because windowStartAt starts at zero.
            if (now - windowStartAt > 60_000L) {
                windowStartAt = now
                checksInWindow = 0
            }
            if (checksInWindow >= MAX_CHECKS_PER_MIN) {
                // With 10 checks made and the window started 45.3s ago, (60000 − 45300) / 1000
                // gives 14, so the message says 14 seconds; coerceAtLeast keeps it at 1 when under
                // a second remains.
                val waitSec = ((60_000L - (now - windowStartAt)) / 1000L).coerceAtLeast(1)
                return "too many requests, please wait $waitSec seconds"
            }
            // With the last check 1.5s ago, (2000 − 1500) / 1000 is 0, which coerceAtLeast raises
            // to 1.
            if (lastNetworkCheckAt > 0 && (now - lastNetworkCheckAt) < MIN_GAP_MS) {
                val waitSec = ((MIN_GAP_MS - (now - lastNetworkCheckAt)) / 1000L)
                    .coerceAtLeast(1)
                return "too many requests, please wait $waitSec seconds"
            }
            // Only calls that pass are recorded, so refused calls use up none of the gap or the
            // per-minute quota.
            lastNetworkCheckAt = now
            checksInWindow++
            return null
        }
    }

    /**
     * Ignores age: a paid result from days ago still reads true here.
     */
    fun isPaidCached(context: Context): Boolean =
        NetworkHelper.prefs(context).getBoolean(KEY_PAID, false)

    fun isCacheFresh(context: Context): Boolean {
        val at = NetworkHelper.prefs(context).getLong(KEY_CHECKED_AT, 0)
        if (at <= 0) return false
        // The 24h boundary is inclusive here, while check() only treats an age strictly under
        // CACHE_MS as a hit.
        return System.currentTimeMillis() - at <= CACHE_MS
    }

    fun cacheAgeMs(context: Context): Long {
        val at = NetworkHelper.prefs(context).getLong(KEY_CHECKED_AT, 0)
        // Long.MAX_VALUE stands for never checked, so any age comparison treats it as stale.
        if (at <= 0) return Long.MAX_VALUE
        return System.currentTimeMillis() - at
    }

    /**
     * Synchronous write gate — cached license result only.
     * Fast disk read; refresh cache via check().
     */
    fun isWriteAllowed(context: Context): Boolean {
        // Both paid and within the window are needed; a stale paid result denies writes until
        // check() refreshes it.
        if (!isPaidCached(context)) return false
        val at = NetworkHelper.prefs(context).getLong(KEY_CHECKED_AT, 0)
        if (at <= 0) return false
        return System.currentTimeMillis() - at <= WRITE_CACHE_MS
    }

    /**
     * After clearing, check() always goes to the network and isWriteAllowed returns false.
     */
    fun clearCache(context: Context) {
        NetworkHelper.prefs(context).edit()
            .remove(KEY_PAID)
            .remove(KEY_PLAN)
            .remove(KEY_CHECKED_AT)
            .apply()
    }

    fun payUrl(email: String): String {
        val e = email.trim()
        if (e.isBlank()) return "https://shop.example/pay/"
        val enc = URLEncoder.encode(e, Charsets.UTF_8.name())
        return "https://shop.example/pay/?email=$enc"
    }

    fun openPayPage(context: Context, email: String) {
        val url = payUrl(email)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // Needed so a non-Activity context, such as the application context, can start the
            // browser.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * POST /license + Bearer — fresh cached result returned immediately.
     * Concurrent checks for the same email share one request.
     */
    fun check(
        context: Context,
        email: String?,
        force: Boolean = false,
        callback: Callback,
    ) {
        // The application context is what the async steps keep, not the caller's Activity.
        val app = context.applicationContext
        val cleanEmail = email?.trim().orEmpty().lowercase()
        if (cleanEmail.isBlank()) {
            // A blank email reports unpaid synchronously on the caller's thread, without reading
            // the cache or the network.
            callback.onResult(false, "")
            return
        }

        val prefs = NetworkHelper.prefs(app)
        val cachedAt = prefs.getLong(KEY_CHECKED_AT, 0)
        val cachedPaid = prefs.getBoolean(KEY_PAID, false)
        val cachedPlan = prefs.getString(KEY_PLAN, "") ?: ""
        val ageMs = if (cachedAt <= 0) Long.MAX_VALUE else System.currentTimeMillis() - cachedAt

        // The cache holds one result not keyed by email, so a hit answers for whatever email is
        // passed; force skips this step.
        if (!force && cachedAt > 0 && ageMs < CACHE_MS) {
            AppLog.d(app, "LICENSE", "cache hit ageMs=$ageMs paid=$cachedPaid")
            callback.onResult(cachedPaid, cachedPlan)
            return
        }

        synchronized(lock) {
            // A second caller for the same email joins the running request instead of sending
            // another.
            if (inFlightEmail == cleanEmail) {
                inFlightWaiters.add(callback)
                AppLog.d(app, "LICENSE", "coalesce waiters email=$cleanEmail")
                return
            }
            inFlightEmail = cleanEmail
            inFlightWaiters.clear()
            inFlightWaiters.add(callback)
        }

        AppLog.i(app, "LICENSE", "check force=$force email=$cleanEmail")
        // The limit is checked after registering, so a throttle outcome reaches every waiter
        // through finishInFlight.
        val throttleMsg = clientRateLimitMessage()
        if (throttleMsg != null) {
            AppLog.w(app, "LICENSE", "throttled: $throttleMsg")
            if (throttleRetries < MAX_THROTTLE_RETRIES) {
                throttleRetries++
                val delay = (MIN_GAP_MS + 250L).coerceAtLeast(500L)
                Log.d(TAG, "throttled — retry in ${delay}ms ($throttleMsg)")
                // The delay is 2000 + 250 = 2250ms; after it the limiter is asked again before
                // fetching.
                main.postDelayed({
                    val again = clientRateLimitMessage()
                    if (again == null) {
                        fetchBearerThenPost(app, cleanEmail, prefs, cachedPaid, cachedPlan)
                    } else if (throttleRetries < MAX_THROTTLE_RETRIES) {
                        throttleRetries++
                        main.postDelayed({
                            // This second delayed fetch goes ahead without asking the limiter
                            // again.
                            fetchBearerThenPost(app, cleanEmail, prefs, cachedPaid, cachedPlan)
                        }, delay)
                    } else {
                        throttleRetries = 0
                        // A cached paid result is delivered as a normal result instead of the
                        // throttle error; an unpaid cache gives onFailure.
                        finishInFlight(
                            paid = null, plan = null,
                            error = again,
                            softCache = if (cachedPaid) cachedPaid to cachedPlan else null,
                        )
                    }
                }, delay)
                return
            }
            throttleRetries = 0
            finishInFlight(
                paid = null, plan = null,
                error = throttleMsg,
                softCache = if (cachedPaid) cachedPaid to cachedPlan else null,
            )
            return
        }

        fetchBearerThenPost(app, cleanEmail, prefs, cachedPaid, cachedPlan)
    }

    private fun fetchBearerThenPost(
        app: Context,
        cleanEmail: String,
        prefs: SharedPreferences,
        cachedPaid: Boolean,
        cachedPlan: String,
    ) {
        val url = app.getString(R.string.install_tracker_url).trim().trimEnd('/')
        if (url.isBlank() || url.contains("PASTE_")) {
            Log.w(TAG, "tracker URL not set — treating as unpaid")
            // Reports unpaid to all waiters without touching the cached values.
            finishInFlight(paid = false, plan = "", error = null, softCache = null)
            return
        }

        // The license token is tried first; only a null or blank one falls back to the general
        // access token.
        GoogleAuthHelper.getLicenseAccessToken(app) { licenseToken ->
            if (!licenseToken.isNullOrBlank()) {
                postLicense(app, url, cleanEmail, licenseToken, prefs)
                return@getLicenseAccessToken
            }
            GoogleAuthHelper.getAccessToken(app) { readsheetToken ->
                if (!readsheetToken.isNullOrBlank()) {
                    postLicense(app, url, cleanEmail, readsheetToken, prefs)
                    return@getAccessToken
                }
                // With no token at all, a cached paid result still counts as paid.
                finishInFlight(
                    paid = null, plan = null,
                    error = "Sign in required for license check",
                    softCache = if (cachedPaid) cachedPaid to cachedPlan else null,
                )
            }
        }
    }

    private fun postLicense(
        app: Context,
        baseUrl: String,
        cleanEmail: String,
        token: String,
        prefs: SharedPreferences,
    ) {
        // The request runs off the caller's thread, so finishInFlight and the waiters' callbacks
        // run on this executor thread too.
        io.execute {
            try {
                // A failed package lookup sends an empty version instead of aborting the check.
                val version = try {
                    app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
                } catch (_: Exception) { "" }

                val body = JSONObject()
                    .put("action", "license")
                    .put("email", cleanEmail)
                    .put("version", version)
                    .put("platform", "Android")
                    .toString()

                val request = Request.Builder()
                    .url("$baseUrl/license")
                    .post(body.toRequestBody(JSON))
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/json")
                    .build()

                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // retryAfter comes from the JSON body, defaults to 60 when missing or
                    // unparsable and is raised to at least 1, so {"retryAfter":0} reads 1 second.
                    if (resp.code == 429) {
                        val retryAfter = (try {
                            JSONObject(text).optInt("retryAfter", 60)
                        } catch (_: Exception) { 60 }).coerceAtLeast(1)
                        finishInFlight(
                            paid = null, plan = null,
                            error = "too many requests, please wait $retryAfter seconds",
                            softCache = null,
                        )
                        return@use
                    }
                    // Server errors pass no soft cache, so even a cached paid user gets onFailure
                    // here.
                    if (!resp.isSuccessful) {
                        AppLog.w(app, "LICENSE", "HTTP ${resp.code} body=${text.take(200)}")
                        finishInFlight(
                            paid = null, plan = null,
                            error = "License check failed (${resp.code})",
                            softCache = null,
                        )
                        return@use
                    }
                    // A non-JSON body throws here and is reported through the catch below with the
                    // exception message.
                    val json = JSONObject(text)
                    // A missing ok field counts as false.
                    if (!json.optBoolean("ok", false)) {
                        finishInFlight(
                            paid = null, plan = null,
                            error = json.optString("error", "check failed"),
                            softCache = null,
                        )
                        return@use
                    }
                    // For {"ok":true,"hasTordevex":false,"paid":true} the result is unpaid,
                    // because hasTordevex takes precedence.
                    val products = json.optJSONObject("products")
                    val kt = products?.optJSONObject("tordevex")
                    // The precedence is top-level hasTordevex, then products.tordevex.active,
                    // then paid. When none of them is present, the result is unpaid.
                    val paid = when {
                        json.has("hasTordevex") -> json.optBoolean("hasTordevex", false)
                        kt != null && kt.has("active") -> kt.optBoolean("active", false)
                        else -> json.optBoolean("paid", false)
                    }
                    // With products.tordevex.plan empty and top-level plan "lifetime", the plan is
                    // "lifetime".
                    val plan = when {
                        kt != null && kt.optString("plan").isNotBlank() ->
                            kt.optString("plan", "")
                        else -> json.optString("plan", "")
                    }
                    // commit() writes synchronously, so the new values are on disk before any
                    // waiter is told.
                    prefs.edit()
                        .putBoolean(KEY_PAID, paid)
                        .putString(KEY_PLAN, plan)
                        .putLong(KEY_CHECKED_AT, System.currentTimeMillis())
                        .commit()
                    throttleRetries = 0
                    AppLog.i(app, "LICENSE", "ok paid=$paid plan=$plan hasTordevex=${json.opt("hasTordevex")}")
                    finishInFlight(paid = paid, plan = plan, error = null, softCache = null)
                }
            } catch (e: Exception) {
                Log.w(TAG, "license error: ${e.message}")
                AppLog.e(app, "LICENSE", "network", e)
                // The message falls back to "network error" when the exception carries none.
                finishInFlight(
                    paid = null, plan = null,
                    error = e.message ?: "network error",
                    softCache = null,
                )
            }
        }
    }

    private fun finishInFlight(
        paid: Boolean?,
        plan: String?,
        error: String?,
        softCache: Pair<Boolean, String>?,
    ) {
        val waiters: List<Callback>
        // The waiters are copied and the state cleared under lock, and the callbacks run outside
        // it, so a callback can call check() again and start a new request.
        synchronized(lock) {
            waiters = inFlightWaiters.toList()
            inFlightWaiters.clear()
            inFlightEmail = null
        }
        waiters.forEach { cb ->
            when {
                // A definite result wins over the soft cache, and the soft cache wins over an
                // error.
                paid != null -> cb.onResult(paid, plan.orEmpty())
                softCache != null -> cb.onResult(softCache.first, softCache.second)
                error != null -> cb.onFailure(error)
            }
        }
    }

    /** Blocking write gate — forces a license check and waits up to 12s for the result. */
    @Throws(InterruptedException::class)
    fun ensureWriteAllowed(context: Context): Boolean {
        if (isWriteAllowed(context)) return true
        val latch = CountDownLatch(1)
        val result = AtomicReference(false)
        // force bypasses the cache hit so a stale or unpaid cache is rechecked.
        check(context, GoogleAuthHelper.signedInEmail(context), force = true,
            object : Callback {
                override fun onResult(paid: Boolean, plan: String) {
                    result.set(paid)
                    latch.countDown()
                }
                override fun onFailure(error: String) {
                    result.set(false)
                    latch.countDown()
                }
            })
        // On timeout the result stays false, so writes are denied; throttle retries are posted to
        // the main looper and can only finish within this wait when the caller is not the main
        // thread.
        latch.await(12_000, TimeUnit.MILLISECONDS)
        return result.get()
    }
}
