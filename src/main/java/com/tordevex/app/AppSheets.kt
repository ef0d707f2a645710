/*
 * Builds and shows a modal bottom sheet from a title, an optional message and a list of actions,
 * each drawn as a full-width button styled by its flags. A tap either closes the sheet at once and
 * then runs the action, or, for waiting actions, locks the sheet in a busy state until the action
 * calls its done function. confirm wraps show for a single waiting action.
 */
package com.tordevex.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.tordevex.app.databinding.BottomSheetAppBinding

/** Themed bottom sheets on BottomSheetDialog. */
object AppSheets {

    /**
     * Describes one sheet button. onClick always receives a done callback, but that callback only
     * does something when wait is true.
     */
    data class Action(
        val label: String,
        val danger: Boolean = false,
        val primary: Boolean = false,
        /** Show busy + disable dismiss until [onClick] calls its done callback. */
        val wait: Boolean = false,
        val onClick: (done: () -> Unit) -> Unit,
    )

    fun show(
        activity: Activity,
        title: String,
        message: String? = null,
        actions: List<Action>,
        cancelLabel: String = "Cancel",
        onDismiss: (() -> Unit)? = null,
    ) {
        /**
         * If the activity is finishing, no sheet is built and onDismiss is never called.
         */
        if (activity.isFinishing) return
        val binding = BottomSheetAppBinding.inflate(activity.layoutInflater)
        val sheet = BottomSheetDialog(activity)
        sheet.setContentView(binding.root)
        /**
         * This listener fires whenever the sheet closes, whether through the cancel button, an
         * action's done callback, or a back press or outside tap while the sheet can still be
         * cancelled.
         */
        sheet.setOnDismissListener { onDismiss?.invoke() }
        binding.sheetTitle.text = title
        if (!message.isNullOrBlank()) {
            binding.sheetMessage.visibility = View.VISIBLE
            binding.sheetMessage.text = message
        } else {
            binding.sheetMessage.visibility = View.GONE
        }

        val inflater = LayoutInflater.from(activity)
        /**
         * This is 10dp converted to pixels and truncated; at density 2.75 it gives 27 px.
         */
        val gap = (10f * activity.resources.displayMetrics.density).toInt()

        binding.sheetActions.removeAllViews()
        actions.forEachIndexed { index, action ->
            val layoutRes = when {
                action.danger -> R.layout.include_sheet_btn_danger
                action.primary -> R.layout.include_sheet_btn_primary
                else -> R.layout.include_sheet_btn_outlined
            }
            val btn = inflater.inflate(layoutRes, binding.sheetActions, false) as MaterialButton
            btn.text = action.label
            btn.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                // The gap goes only between buttons, so the first button has no top margin.
                if (index > 0) topMargin = gap
            }
            btn.setOnClickListener {
                // A button already marked busy ignores further taps, so a waiting action cannot
                // start twice.
                if (ThemeFx.isButtonBusy(btn)) return@setOnClickListener
                if (action.wait) {
                    ThemeFx.setButtonBusy(btn, true)
                    // While the action runs, back presses, outside taps and the cancel button are
                    // all blocked, so only done can close the sheet.
                    sheet.setCancelable(false)
                    binding.sheetCancel.isEnabled = false
                    action.onClick { ThemeFx.endBusy(btn, true); sheet.dismiss() }
                } else {
                    // Non-waiting actions close the sheet first and get a no-op done, so calling
                    // it does nothing.
                    sheet.dismiss()
                    action.onClick { }
                }
            }
            binding.sheetActions.addView(btn)
        }
        binding.sheetCancel.text = cancelLabel
        binding.sheetCancel.setOnClickListener { sheet.dismiss() }

        sheet.show()
    }

    /**
     * Single-action sheet with wait always on, so onConfirm must call done to close it. It uses
     * the primary style unless destructive is set.
     */
    fun confirm(
        activity: Activity,
        title: String,
        message: String,
        positiveLabel: String = "Confirm",
        destructive: Boolean = false,
        onConfirm: (done: () -> Unit) -> Unit,
    ) {
        show(
            activity = activity,
            title = title,
            message = message,
            actions = listOf(
                Action(
                    label = positiveLabel,
                    danger = destructive,
                    primary = !destructive,
                    wait = true,
                    onClick = onConfirm,
                ),
            ),
        )
    }
}
