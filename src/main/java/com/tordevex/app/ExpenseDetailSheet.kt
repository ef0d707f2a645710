/*
 * Builds and shows a bottom-sheet dialog describing one Expense, fills its views from the item,
 * and wires its buttons to share, invoice, edit, approve, reject, delete and close. Each call to
 * show creates a fresh dialog, view binding and currency formatter, and the click listeners
 * capture them. Approve, reject and delete dismiss the sheet and then call onChanged so the caller
 * can refresh. Edit, share, invoice and close never call onChanged.
 */
package com.tordevex.app

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tordevex.app.databinding.DialogExpenseDetailBinding
import java.text.NumberFormat
import java.util.Locale

object ExpenseDetailSheet {

    fun show(activity: AppCompatActivity, item: Expense, onChanged: () -> Unit = {}) {
        // Uses the English-India locale, so amounts get that locale's currency symbol and digit
        // grouping.
        val currency = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
        val dialog = BottomSheetDialog(activity)
        val binding = DialogExpenseDetailBinding.inflate(activity.layoutInflater)
        dialog.setContentView(binding.root)
        ThemeFx.expandSheet(dialog)

        val income = item.isIncome
        // Only the sign depends on isIncome; the amount itself is formatted unchanged, so an
        // income of 250.0 shows as "+", the currency symbol and "250".
        binding.detailAmount.text =
            "${if (income) "+" else "-"}${formatMoney(currency, item.amount)}"
        binding.detailAmount.setTextColor(
            activity.getColor(if (income) R.color.income else R.color.expense)
        )
        binding.detailCategoryDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(CategoryColors.of(item.category, income))
        }
        binding.detailTypeBadge.text = if (income) "I got" else "I spent"
        // Falls back from payee, to category, to a fixed label chosen by direction.
        binding.detailTitle.text = when {
            item.payee.isNotBlank() -> item.payee
            item.category.isNotBlank() -> item.category
            income -> "Money in"
            else -> "Expense"
        }
        binding.detailDate.text = DisplayTime.formatDetail(item.date)
        // Blank values here show a dash, unlike the rows passed to setDetailField, which are
        // hidden.
        binding.detailCategory.text = item.category.ifBlank { "—" }
        binding.detailPayment.text = item.paymentMode.ifBlank { "—" }
        binding.detailPerson.text = item.person.ifBlank { "—" }
        // Known source codes map to readable labels, and any other non-blank code is shown as it
        // is.
        binding.detailSource.text = when (item.source) {
            "sms" -> "SMS auto-detect"
            "manual" -> "Manual entry"
            "web" -> "Web dashboard"
            else -> item.source.ifBlank { "—" }
        }

        setDetailField(binding.detailPayeeLabel, binding.detailPayee, item.payee)
        setDetailField(binding.detailUpiLabel, binding.detailUpi, item.upiRef)
        setDetailField(binding.detailCommentLabel, binding.detailComment, item.comment)
        setDetailField(binding.detailSmsLabel, binding.detailSms, item.rawSms)

        // The approve and reject buttons are shown only while ReviewQueue says the item still
        // needs approval, so they can only be tapped then.
        if (ReviewQueue.needsApproval(activity, item)) {
            binding.detailUnapprovedBanner.visibility = View.VISIBLE
            binding.detailReviewActions.visibility = View.VISIBLE
            ThemeFx.styleGlowButton(binding.detailApproveButton)
        } else {
            binding.detailUnapprovedBanner.visibility = View.GONE
            binding.detailReviewActions.visibility = View.GONE
        }

        ThemeFx.tapScale(
            binding.detailEditButton,
            binding.detailShareButton,
            binding.detailInvoiceButton,
            binding.detailDeleteButton,
            binding.detailApproveButton,
            binding.detailRejectButton,
        )

        binding.detailShareButton.setOnClickListener {
            ExpenseShareHelper.shareTransaction(activity, item)
        }
        binding.detailInvoiceButton.setOnClickListener {
            ExpenseShareHelper.saveInvoicePdf(activity, item)
        }
        binding.detailEditButton.setOnClickListener {
            // The sheet is dismissed before the editor opens, and onChanged is not called on this
            // path.
            dialog.dismiss()
            activity.startActivity(AddExpenseActivity.intentForEdit(activity, item))
        }
        binding.detailApproveButton.setOnClickListener {
            // If beginBusy returns false, the tap does nothing, so a second tap cannot start
            // another approval while one is running.
            if (!ThemeFx.beginBusy(binding.detailApproveButton)) return@setOnClickListener
            ExpenseReviewActions.approve(
                activity,
                item,
                onDone = {
                    ThemeFx.endBusy(binding.detailApproveButton, success = true)
                    // Let the success animation play before closing the sheet
                    binding.detailApproveButton.postDelayed({
                        // onChanged also waits for the 320 ms delay, so the caller refreshes only
                        // after the sheet has closed.
                        dialog.dismiss()
                        onChanged()
                    }, 320)
                },
                onFail = { message ->
                    ThemeFx.setButtonBusy(binding.detailApproveButton, false)
                    AppToast.error(activity, message)
                },
            )
        }
        binding.detailRejectButton.setOnClickListener {
            ExpenseReviewActions.reject(activity, item) {
                dialog.dismiss()
                onChanged()
            }
        }
        binding.detailDeleteButton.setOnClickListener {
            // dismiss and onChanged run only inside the callback passed to confirmDeleteOne.
            ExpenseListActions.confirmDeleteOne(activity, item) {
                dialog.dismiss()
                onChanged()
            }
        }
        binding.detailCloseButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Every literal ".00" in the formatted text is removed, so 1200.0 becomes "1,200", while 12.5
     * keeps "12.50".
     */
    private fun formatMoney(format: NumberFormat, amount: Double): String =
        format.format(amount).replace(".00", "")

    /**
     * Shows or hides a label and its value together; a blank or whitespace-only value hides both,
     * and the text is set only when the value is shown.
     */
    private fun setDetailField(
        labelView: View,
        valueView: TextView,
        value: String,
    ) {
        if (value.isBlank()) {
            labelView.visibility = View.GONE
            valueView.visibility = View.GONE
        } else {
            labelView.visibility = View.VISIBLE
            valueView.visibility = View.VISIBLE
            valueView.text = value
        }
    }
}
