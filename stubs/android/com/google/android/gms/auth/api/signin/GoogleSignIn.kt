/*
 * Stand-in for Google's sign-in (play-services-auth), which needs Play services on the device.
 * The sign-in intent is Android's account picker; its activity result carries the picked account
 * name (AccountManager.KEY_ACCOUNT_NAME), which becomes the signed-in account with the scopes the
 * client asked for. The last account and its scopes are kept in the stand-in's own prefs; sign-out
 * and revoke forget them. Task, Scope and ApiException are the real play-services classes.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount internal constructor(val email: String?, val grantedScopes: Set<Scope>) {
    val account: Account? get() = email?.let { Account(it, "com.google") }
}

class GoogleSignInOptions private constructor(val scopes: Set<Scope>) {
    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf(Scope("openid"), Scope("profile")))
    }

    class Builder(options: GoogleSignInOptions) {
        private val scopes = LinkedHashSet(options.scopes)
        fun requestEmail(): Builder = apply { scopes.add(Scope("email")) }
        fun requestScopes(scope: Scope, vararg more: Scope): Builder = apply {
            scopes.add(scope)
            scopes.addAll(more)
        }
        fun build(): GoogleSignInOptions = GoogleSignInOptions(scopes)
    }
}

class GoogleSignInClient internal constructor(private val app: Context, private val options: GoogleSignInOptions) {

    /** Android's account picker; the scopes to grant wait for its result. */
    val signInIntent: Intent
        get() {
            GoogleSignIn.store(app).edit()
                .putStringSet(GoogleSignIn.KEY_PENDING, options.scopes.map { it.scopeUri }.toSet()).apply()
            return AccountManager.newChooseAccountIntent(
                null, null, arrayOf("com.google"), null, null, null, null,
            )
        }

    /** The last account, when it already holds every scope this client asks for. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        val last = GoogleSignIn.getLastSignedInAccount(app)
        return if (last != null && last.grantedScopes.containsAll(options.scopes)) {
            Tasks.forResult(last)
        } else {
            Tasks.forException(ApiException(Status(GoogleSignIn.SIGN_IN_REQUIRED)))
        }
    }

    fun signOut(): Task<Void> = forget()

    fun revokeAccess(): Task<Void> = forget()

    private fun forget(): Task<Void> {
        GoogleSignIn.store(app).edit().clear().apply()
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    internal const val KEY_EMAIL = "email"
    internal const val KEY_SCOPES = "scopes"
    internal const val KEY_PENDING = "pending_scopes"
    internal const val SIGN_IN_REQUIRED = 4
    private const val SIGN_IN_CANCELLED = 12501

    @Volatile private var app: Context? = null

    internal fun store(context: Context) =
        context.getSharedPreferences("standin_google_signin", Context.MODE_PRIVATE)

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient {
        app = context.applicationContext
        return GoogleSignInClient(context.applicationContext, options)
    }

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        app = context.applicationContext
        val prefs = store(context)
        val email = prefs.getString(KEY_EMAIL, null) ?: return null
        return GoogleSignInAccount(email, prefs.getStringSet(KEY_SCOPES, emptySet()).orEmpty().map { Scope(it) }.toSet())
    }

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean =
        account != null && account.grantedScopes.containsAll(scopes.toList())

    /** The picker's result: the picked account is signed in with the scopes its client asked for. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        val context = app
        if (email.isNullOrBlank() || context == null) {
            return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        }
        val prefs = store(context)
        val scopes = prefs.getStringSet(KEY_PENDING, emptySet()).orEmpty()
        prefs.edit().putString(KEY_EMAIL, email).putStringSet(KEY_SCOPES, scopes).remove(KEY_PENDING).apply()
        return Tasks.forResult(GoogleSignInAccount(email, scopes.map { Scope(it) }.toSet()))
    }
}
