/*
 * Forwards each logging, device-state, read and clear call unchanged to the matching AppLog
 * method, returning whatever AppLog returns, so this object adds no behaviour of its own.
 */
package com.tordevex.app

import android.content.Context

object SmsDebugLog {
    /**
     * The detail text defaults to an empty string when a step needs no extra text.
     */
    fun i(context: Context, step: String, detail: String = "") = AppLog.i(context, step, detail)
    fun e(context: Context, step: String, detail: String = "") = AppLog.e(context, step, detail)
    /**
     * Unlike i and e, this one declares its String result from AppLog.logError explicitly.
     */
    fun logError(context: Context, step: String, detail: String): String =
        AppLog.logError(context, step, detail)
    fun deviceState(context: Context) = AppLog.deviceState(context)
    fun readAll(context: Context) = AppLog.readAll(context)
    fun clear(context: Context) = AppLog.clear(context)
}
