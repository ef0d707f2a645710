/*
 * Keeps a Google Sign-In session that has `drive.file` permission and fetches OAuth access tokens
 * for two scope strings, one for Drive and one for license checks. Sign-in tries a silent sign-in
 * first and returns a picker Intent only when needed; `handleSignInResult` finishes the
 * interactive path, and both paths store the email in `NetworkHelper` prefs. Tokens come from
 * `GoogleAuthUtil` on a background pool and are reused from volatile fields for four minutes.
 * Recovery Intents are posted to the main looper. Sign-out and revoke clear the token cache, local
 * session, license cache and stored email before the asynchronous client call.
 */
package com.tordevex.app

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import java.util.concurrent.Executors

/**
 * Google sign-in with Drive `drive.file` access, plus cached OAuth tokens for Drive and license checks.
 */
object GoogleAuthHelper {
    const val SCOPE_DRIVE_FILE = "https://www.googleapis.com/auth/drive.file"
    const val SCOPE_USERINFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email"

    /**
     * The `oauth2:` prefix followed by space-separated scopes is the format
     * `GoogleAuthUtil.getToken` accepts, so the Drive token covers both email and `drive.file`.
     */
    private const val SCOPE_DRIVE =
        "oauth2:$SCOPE_USERINFO_EMAIL $SCOPE_DRIVE_FILE"
    private const val SCOPE_LICENSE = "oauth2:$SCOPE_USERINFO_EMAIL"

    private const val KEY_EMAIL = "google_email"
    /**
     * 4 * 60,000 = 240,000 ms; a cached token younger than this is handed out without a network
     * call.
     */
    private const val TOKEN_CACHE_MS = 4 * 60_000L

    /**
     * Volatile because pool threads write these fields while other threads read them; a token and
     * its timestamp are written as two separate assignments.
     */
    @Volatile private var driveToken: String? = null
    @Volatile private var driveTokenAt: Long = 0L
    @Volatile private var licenseToken: String? = null
    @Volatile private var licenseTokenAt: Long = 0L

    /**
     * `getToken` blocks, so each token fetch runs on this pool rather than on the caller's thread.
     */
    private val io = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    fun client(context: Context): GoogleSignInClient {
        val drive = Scope(SCOPE_DRIVE_FILE)
        val email = Scope(SCOPE_USERINFO_EMAIL)
        // Requests the two scopes on top of the default sign-in; the options are rebuilt on every
        // call.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(drive, email)
            .build()
        // Uses the application context so the client does not hold on to an Activity.
        return GoogleSignIn.getClient(context.applicationContext, gso)
    }

    fun signInIntent(context: Context): Intent = client(context).signInIntent

    /**
     * Silent sign-in first — no Google account picker if the user already signed in with Drive permission.
     * Falls back to [onNeedUi] only when sign-in or consent UI is required.
     */
    fun startSignIn(
        context: Context,
        onSilentSuccess: (GoogleSignInAccount) -> Unit,
        onNeedUi: (Intent) -> Unit,
    ) {
        val c = client(context)
        c.silentSignIn()
            .addOnSuccessListener { account ->
                if (account != null && GoogleSignIn.hasPermissions(account, Scope(SCOPE_DRIVE_FILE))) {
                    // Reached only when a cached account already has the `drive.file` grant; a
                    // null email is stored as an empty string.
                    rememberEmail(context, account.email ?: "")
                    onSilentSuccess(account)
                } else {
                    // A signed-in account without the Drive grant still goes through the
                    // interactive flow so consent can be asked.
                    onNeedUi(c.signInIntent)
                }
            }
            .addOnFailureListener {
                onNeedUi(c.signInIntent)
            }
    }

    fun lastAccount(context: Context): GoogleSignInAccount? =
        GoogleSignIn.getLastSignedInAccount(context)

    fun isSignedIn(context: Context): Boolean {
        val account = lastAccount(context) ?: return false
        // An account without the Drive scope still counts as signed in if an email was stored
        // earlier.
        return GoogleSignIn.hasPermissions(account, Scope(SCOPE_DRIVE_FILE)) ||
            NetworkHelper.prefs(context).getString(KEY_EMAIL, "").orEmpty().isNotBlank()
    }

    /**
     * Falls back to the stored email and returns "" when neither source has one.
     */
    fun signedInEmail(context: Context): String =
        lastAccount(context)?.email
            ?: NetworkHelper.prefs(context).getString(KEY_EMAIL, "").orEmpty()

    fun handleSignInResult(context: Context, data: Intent?): Result<GoogleSignInAccount> {
        return try {
            // `getResult` throws `ApiException` when sign-in failed or was cancelled; the catch
            // below turns it into a failure Result.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            // The user can finish sign-in but decline Drive consent, and this case is reported as
            // a failure.
            if (!GoogleSignIn.hasPermissions(account, Scope(SCOPE_DRIVE_FILE))) {
                Result.failure(IllegalStateException("Allow Drive access when Google asks (app files only)"))
            } else {
                rememberEmail(context, account.email ?: "")
                Result.success(account)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun rememberEmail(context: Context, email: String) {
        // Trimmed before storing; callers passing "" overwrite any previously stored email.
        NetworkHelper.prefs(context).edit().putString(KEY_EMAIL, email.trim()).apply()
    }

    fun signOut(context: Context, done: () -> Unit) {
        // Local state is cleared before the asynchronous client sign-out, and `done` runs when
        // that call completes, whether it succeeded or failed.
        clearCachedTokens()
        NetworkHelper.clearLocalSession(context)
        LicenseHelper.clearCache(context)
        NetworkHelper.prefs(context).edit().remove(KEY_EMAIL).apply()
        client(context).signOut().addOnCompleteListener { done() }
    }

    fun revokeAndSignOut(context: Context, done: () -> Unit) {
        clearCachedTokens()
        NetworkHelper.clearLocalSession(context)
        LicenseHelper.clearCache(context)
        NetworkHelper.prefs(context).edit().remove(KEY_EMAIL).apply()
        val c = client(context)
        // Revokes first and signs out only after revocation completes; `done` fires after both
        // complete, whatever their outcome.
        c.revokeAccess().addOnCompleteListener {
            c.signOut().addOnCompleteListener { done() }
        }
    }

    /** Picker / consent flow when token fetch needs the user. */
    fun reconnectIntent(context: Context, onReady: (Intent) -> Unit) {
        // Signs out first so the Intent handed to `onReady` starts a fresh sign-in rather than
        // reusing the current session.
        client(context).signOut().addOnCompleteListener {
            onReady(signInIntent(context))
        }
    }

    fun getAccessToken(context: Context, onRecoverable: ((Intent) -> Unit)? = null, callback: (String?) -> Unit) {
        // With no `onRecoverable` handler, any failure just delivers null to `callback`.
        getTokenCached(context, scope = SCOPE_DRIVE, isLicense = false, onRecoverable = onRecoverable, callback = callback)
    }

    fun getLicenseAccessToken(
        context: Context,
        onRecoverable: ((Intent) -> Unit)? = null,
        callback: (String?) -> Unit,
    ) {
        getTokenCached(context, scope = SCOPE_LICENSE, isLicense = true, onRecoverable = onRecoverable, callback = callback)
    }

    private fun getTokenCached(
        context: Context,
        scope: String,
        isLicense: Boolean,
        onRecoverable: ((Intent) -> Unit)?,
        callback: (String?) -> Unit,
    ) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val cached = if (isLicense) licenseToken else driveToken
        val cachedAt = if (isLicense) licenseTokenAt else driveTokenAt
        // Example: a token cached at 1,000,000 ms is reused at 1,239,999 (age 239,999 < 240,000)
        // but refetched at 1,240,000.
        if (!cached.isNullOrBlank() && now - cachedAt < TOKEN_CACHE_MS) {
            // Even a cache hit is delivered on the pool, so the callback never runs inside the
            // caller's stack.
            io.execute { callback(cached) }
            return
        }

        io.execute {
            // Needs the Android `Account` of the last signed-in user; without one the callback
            // gets null and no prompt is shown.
            val signedIn = lastAccount(app)
            val account = signedIn?.account
            if (signedIn == null || account == null) {
                callback(null)
                return@execute
            }
            try {
                val fresh = fetchToken(app, account, scope, invalidate = false)
                // Refreshes the stored email on every successful fetch.
                rememberEmail(app, signedIn.email ?: "")
                cacheToken(isLicense, fresh)
                callback(fresh)
            } catch (e: UserRecoverableAuthException) {
                handleRecoverable(app, e, onRecoverable, callback)
            } catch (e: GoogleAuthException) {
                // Retry once with the cached token invalidated.
                try {
                    val fresh = fetchToken(app, account, scope, invalidate = true)
                    rememberEmail(app, signedIn.email ?: "")
                    cacheToken(isLicense, fresh)
                    callback(fresh)
                } catch (retry: UserRecoverableAuthException) {
                    handleRecoverable(app, retry, onRecoverable, callback)
                } catch (ignored: Exception) {
                    // Any failure on the retry other than a recoverable one falls through to the
                    // reconnect prompt.
                    promptReconnect(app, onRecoverable, callback)
                }
            } catch (e: Exception) {
                promptReconnect(app, onRecoverable, callback)
            }
        }
    }

    private fun cacheToken(isLicense: Boolean, token: String) {
        if (isLicense) {
            licenseToken = token
            licenseTokenAt = System.currentTimeMillis()
        } else {
            driveToken = token
            driveTokenAt = System.currentTimeMillis()
        }
    }

    private fun fetchToken(app: Context, account: Account, scope: String, invalidate: Boolean): String =
        GoogleAuthUtil.getToken(app, account, if (invalidate) "$scope invalidate" else scope)

    private fun handleRecoverable(
        app: Context,
        e: UserRecoverableAuthException,
        onRecoverable: ((Intent) -> Unit)?,
        callback: (String?) -> Unit,
    ) {
        // Posts the exception's own consent Intent to the main thread for the UI, then completes
        // the request with null right away.
        val intent = e.intent
        if (intent != null && onRecoverable != null) {
            main.post { onRecoverable(intent) }
            callback(null)
        } else {
            promptReconnect(app, onRecoverable, callback)
        }
    }

    private fun promptReconnect(
        app: Context,
        onRecoverable: ((Intent) -> Unit)?,
        callback: (String?) -> Unit,
    ) {
        if (onRecoverable != null) {
            // `reconnectIntent` signs the client out, so asking to reconnect drops the current
            // session before the Intent is delivered.
            reconnectIntent(app) { intent ->
                main.post { onRecoverable(intent) }
                callback(null)
            }
        } else {
            callback(null)
        }
    }

    /**
     * Exceptions from `GoogleAuthUtil.clearToken` are swallowed; the in-memory slot is cleared for
     * whichever cache holds this exact string.
     */
    fun clearToken(context: Context, token: String) {
        try {
            GoogleAuthUtil.clearToken(context.applicationContext, token)
        } catch (e: Exception) {
        }
        if (driveToken == token) {
            driveToken = null
            driveTokenAt = 0L
        }
        if (licenseToken == token) {
            licenseToken = null
            licenseTokenAt = 0L
        }
    }

    /**
     * Resetting timestamps to 0 also makes the age check fail for any token assigned later without
     * a timestamp.
     */
    fun clearCachedTokens() {
        driveToken = null
        driveTokenAt = 0L
        licenseToken = null
        licenseTokenAt = 0L
    }
}
