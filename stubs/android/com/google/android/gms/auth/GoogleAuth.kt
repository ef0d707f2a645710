/*
 * Stand-in for Google's sign-in (play-services-auth), which needs Play services on the device:
 * tokens for the account signed in through the stand-in picker of api/signin/GoogleSignIn.kt.
 * A token names its account ("standin-token:<email>"); the stand-in server of stubs/server
 * accepts it for that account's Sheets, Drive, licence and tracker calls.
 */
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context
import android.content.Intent

open class GoogleAuthException(message: String) : Exception(message)

class UserRecoverableAuthException(message: String, val intent: Intent?) : GoogleAuthException(message)

object GoogleAuthUtil {
    private const val TOKEN_PREFIX = "standin-token:"

    /** [scope] is "oauth2:" and the scopes; the stand-in's token depends on the account only. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getToken(context: Context, account: Account, scope: String): String {
        if (account.name.isNullOrBlank()) throw GoogleAuthException("No account")
        return TOKEN_PREFIX + account.name
    }

    /** Stand-in tokens never expire, so there is nothing to drop. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun clearToken(context: Context, token: String) {
    }
}
