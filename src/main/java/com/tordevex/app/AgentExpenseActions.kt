/*
 * Checks an assistant's expense request, normalizes its type, category and payment mode, then
 * saves it through NetworkHelper.sendExpense and reports the outcome as an AddExpenseResult
 * instead of throwing. addExpense runs on the IO dispatcher and checks, in order, a positive
 * amount, Google sign-in and NetworkHelper readiness before any network call; the first failing
 * check returns its message. sendSuspend turns the callback-based send into a suspend call, and a
 * failure callback becomes an exception that addExpense catches and turns into a failed result
 * carrying the error text.
 */
package com.tordevex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.json.JSONObject

/** Saves expenses to the linked spreadsheet on behalf of the assistant. */
object AgentExpenseActions {

    suspend fun addExpense(
        context: Context,
        amount: Double,
        category: String,
        description: String,
        paymentMethod: String,
        type: String = "expense",
        person: String = "",
        payee: String = ""
    ): AddExpenseResult = withContext(Dispatchers.IO) {
        // Zero and negative amounts are both rejected here, before sign-in or network state is
        // looked at.
        if (amount <= 0) return@withContext AddExpenseResult(false, null, "amount must be greater than 0")

        val app = context.applicationContext
        if (!GoogleAuthHelper.isSignedIn(app)) {
            return@withContext AddExpenseResult(false, null, "Sign in to Google in Kharch Log Profile first")
        }
        if (!NetworkHelper.isReady(app)) {
            return@withContext AddExpenseResult(false, null, "Link your Kharch Log spreadsheet in Profile first")
        }

        // Any type other than a trimmed, case-insensitive "income" is saved as "expense",
        // including blank or misspelt values.
        val safeType = if (type.trim().equals("income", ignoreCase = true)) "income" else "expense"
        // The blank-category default depends on the type: "Others" for income, "Other" for
        // expense.
        val cat = category.trim().ifBlank { if (safeType == "income") "Others" else "Other" }
        // Known modes match case-insensitively; otherwise guess, keeping the raw text if no guess fits.
        val pm = paymentMethod.trim().ifBlank { "Cash" }.let { mode ->
            PaymentModes.ALL.find { it.equals(mode, ignoreCase = true) }
                ?: if (mode.equals("cash", ignoreCase = true)) "Cash"
                else PaymentModes.guess(mode.lowercase()).let { g ->
                    if (g == "Other") mode else g
                }
        }

        try {
            val response = sendSuspend(
                app = app,
                amount = amount,
                category = cat,
                paymentMode = pm,
                comment = description.trim(),
                type = safeType,
                person = person.trim(),
                payee = payee.trim()
            )
            // A response that is not JSON or has no "id" still counts as a successful save, with
            // an empty id.
            val id = try {
                JSONObject(response).optString("id", "")
            } catch (_: Exception) {
                ""
            }
            // The amount goes through Double's string form, so 250 shows as "₹250.0".
            AddExpenseResult(true, id, "Saved ₹$amount to Kharch Log")
        } catch (e: Exception) {
            // This also catches the IllegalStateException raised by onFailure, so the caller sees
            // the server's error text as the message.
            AddExpenseResult(false, null, e.message ?: "Save failed")
        }
    }

    /**
     * Suspends until NetworkHelper calls back exactly once; the success body is returned as a raw
     * string for addExpense to parse.
     */
    private suspend fun sendSuspend(
        app: Context,
        amount: Double,
        category: String,
        paymentMode: String,
        comment: String,
        type: String,
        person: String,
        payee: String
    ): String = suspendCancellableCoroutine { cont ->
        NetworkHelper.sendExpense(
            context = app,
            amount = amount,
            category = category,
            paymentMode = paymentMode,
            comment = comment,
            source = "assistant",
            type = type,
            personOverride = person,
            payee = payee,
            callback = object : NetworkHelper.ResultCallback {
                override fun onSuccess(response: String) {
                    // The isActive check drops a callback that arrives after cancellation or after
                    // an earlier resume, because resuming a continuation twice throws.
                    if (cont.isActive) cont.resume(response)
                }

                override fun onFailure(error: String) {
                    if (cont.isActive) cont.resumeWithException(IllegalStateException(error))
                }
            }
        )
    }
}
