/*
 * Approving an expense resends all its fields through NetworkHelper.updateExpense with the review
 * value "Yes", filling in fallbacks for a blank category or payment mode. The result is then
 * reported on the UI thread. Rejecting hands the item and onDone to
 * ExpenseListActions.confirmRejectOne.
 */
package com.tordevex.app

import androidx.appcompat.app.AppCompatActivity

/** Approve or reject expenses pending review. */
object ExpenseReviewActions {

    fun approve(
        activity: AppCompatActivity,
        item: Expense,
        onDone: () -> Unit = {},
        onFail: ((String) -> Unit)? = null
    ) {
        // A blank category becomes "Others" for income and "Other" for an expense, and the same
        // value is both sent and shown in the success toast.
        val cat = if (item.isIncome) {
            item.category.ifBlank { "Others" }
        } else {
            item.category.ifBlank { "Other" }
        }
        NetworkHelper.updateExpense(
            activity,
            item.id,
            item.amount,
            cat,
            item.paymentMode.ifBlank { "Other" },
            item.comment,
            item.type,
            item.payee,
            item.upiRef,
            "Yes",
            object : NetworkHelper.ResultCallback {
                override fun onSuccess(response: String) {
                    // Toasts and caller callbacks are posted to the UI thread, whatever thread the
                    // network result arrives on.
                    activity.runOnUiThread {
                        AppToast.success(activity, "Approved · $cat")
                        onDone()
                    }
                }

                override fun onFailure(error: String) {
                    activity.runOnUiThread {
                        // A caller-supplied onFail replaces the default error toast.
                        if (onFail != null) onFail(error) else AppToast.error(activity, error)
                    }
                }
            }
        )
    }

    fun reject(activity: AppCompatActivity, item: Expense, onDone: () -> Unit = {}) {
        ExpenseListActions.confirmRejectOne(activity, item) { onDone() }
    }
}
