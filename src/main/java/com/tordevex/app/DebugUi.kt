package com.tordevex.app

import android.content.Context

object DebugUi {

    /** Logs the error, then shows it as an in-app toast. */
    fun toastError(context: Context, tag: String, message: String) {
        AppLog.e(context, tag, message)
        AppToast.error(context, message)
    }

    /** Logs the error with its cause, then shows it as an in-app toast. */
    fun toastError(context: Context, tag: String, message: String, err: Throwable?) {
        AppLog.e(context, tag, message, err)
        // A blank message falls back to the cause's message, then to "Error", so the toast is
        // never empty. The log still gets the original message.
        val text = message.ifBlank { err?.message ?: "Error" }
        AppToast.error(context, text)
    }
}
