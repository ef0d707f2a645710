/*
 * Routes a long-press on an expense entry to edit, delete or select, using a saved preference or,
 * while that is ASK, a bottom sheet that can also save the choice. The preference is stored as a
 * string key in NetworkHelper's preferences and mapped back to LongPressAction, with ASK as the
 * fallback. Every delete passes through an AppSheets confirmation before
 * NetworkHelper.deleteExpense is called. Single deletes report each entry, while bulk deletes run
 * one request after another and report one summary. Toasts and the caller's lambdas run on the UI
 * thread.
 */
package com.tordevex.app

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tordevex.app.databinding.BottomSheetItemActionsBinding
import java.util.Locale

/** Shared long-press actions for entries, with confirm dialogs shown via AppSheets. */
object ExpenseListActions {

    /**
     * Preference key holding the chosen LongPressAction's key string, not its label.
     */
    private const val KEY_LONG_PRESS = "long_press_action"
    private const val DELETE_MESSAGE =
        "This removes the entry from your Google Sheet permanently. Once deleted, it cannot be recovered."

    private const val REJECT_MESSAGE =
        "Reject this entry? It will be deleted from your Google Sheet permanently and cannot be recovered."

    /**
     * The key is what gets persisted and the label is what toasts show, so renaming a key makes
     * already saved values fall back to ASK.
     */
    enum class LongPressAction(val key: String, val label: String) {
        ASK("ask", "Ask each time"),
        EDIT("edit", "Edit"),
        DELETE("delete", "Delete"),
        SELECT("select", "Select");

        companion object {
            /**
             * A null value (nothing stored) or any unrecognised string maps to ASK, so an unknown
             * value leads to the action sheet rather than to edit, delete or select.
             */
            fun fromKey(raw: String?): LongPressAction =
                entries.firstOrNull { it.key == raw } ?: ASK
        }
    }

    fun longPressAction(context: Context): LongPressAction {
        // The ASK key is the default when nothing is saved, and fromKey also covers a stored value
        // that no longer matches an entry.
        val raw = NetworkHelper.prefs(context).getString(KEY_LONG_PRESS, LongPressAction.ASK.key)
        return LongPressAction.fromKey(raw)
    }

    fun setLongPressAction(context: Context, action: LongPressAction) {
        NetworkHelper.prefs(context).edit().putString(KEY_LONG_PRESS, action.key).apply()
    }

    fun showItemMenu(
        activity: AppCompatActivity,
        item: Expense,
        onEdit: (Expense) -> Unit,
        onDelete: (Expense) -> Unit,
        onSelect: (Expense) -> Unit
    ) {
        // With DELETE saved, the long-press skips the sheet but still goes through
        // confirmDeleteOne, so nothing is removed without the confirmation sheet.
        when (longPressAction(activity)) {
            LongPressAction.EDIT -> onEdit(item)
            LongPressAction.DELETE -> confirmDeleteOne(activity, item, onDelete)
            LongPressAction.SELECT -> onSelect(item)
            LongPressAction.ASK -> showActionSheet(activity, item, onEdit, onDelete, onSelect)
        }
    }

    /** Preference picker, without a specific item. */
    fun showLongPressPreferencePicker(activity: AppCompatActivity, onChanged: (() -> Unit)? = null) {
        // Reuses the per-item action sheet layout, and the lines below repurpose its views for
        // choosing a preference.
        val binding = BottomSheetItemActionsBinding.inflate(activity.layoutInflater)
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(binding.root)

        binding.actionTitle.text = "Long-press action"
        binding.actionSubtitle.text = "What should happen when you hold an entry"
        // The remember checkbox and its hint are hidden because every button here saves directly,
        // while the Ask button, hidden in the per-item sheet, is shown so the user can switch back
        // to ASK.
        binding.actionRemember.visibility = View.GONE
        binding.actionRememberHint.visibility = View.GONE
        binding.actionAsk.visibility = View.VISIBLE
        binding.actionEdit.text = "Always Edit"
        binding.actionDelete.text = "Always Delete"
        binding.actionSelect.text = "Always Select"

        // Each button saves the action, closes the sheet, confirms with a toast and then lets the
        // caller refresh whatever shows the current setting.
        fun pick(action: LongPressAction) {
            setLongPressAction(activity, action)
            dialog.dismiss()
            AppToast.info(activity, "Long-press → ${action.label}")
            onChanged?.invoke()
        }
        binding.actionEdit.setOnClickListener { pick(LongPressAction.EDIT) }
        binding.actionDelete.setOnClickListener { pick(LongPressAction.DELETE) }
        binding.actionSelect.setOnClickListener { pick(LongPressAction.SELECT) }
        binding.actionAsk.setOnClickListener { pick(LongPressAction.ASK) }
        dialog.show()
    }

    private fun showActionSheet(
        activity: AppCompatActivity,
        item: Expense,
        onEdit: (Expense) -> Unit,
        onDelete: (Expense) -> Unit,
        onSelect: (Expense) -> Unit
    ) {
        val binding = BottomSheetItemActionsBinding.inflate(activity.layoutInflater)
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(binding.root)

        // The title falls back from payee to category to a fixed word. For example, a blank payee
        // with category "Food" gives "Food", and both blank on income gives "Money in".
        val title = when {
            item.payee.isNotBlank() -> item.payee
            item.category.isNotBlank() -> item.category
            item.isIncome -> "Money in"
            else -> "Expense"
        }
        binding.actionTitle.text = title
        binding.actionSubtitle.text = buildSubtitle(item)
        // Starts unchecked, so a preference is saved only when the user ticks the box in this
        // sheet.
        binding.actionRemember.isChecked = false
        binding.actionAsk.visibility = View.GONE
        binding.actionRemember.visibility = View.VISIBLE
        binding.actionRememberHint.visibility = View.VISIBLE

        // Each button reads the checkbox before dismissing and then runs the action. Delete still
        // opens the confirmation rather than deleting at once.
        binding.actionEdit.setOnClickListener {
            rememberIfChecked(binding, activity, LongPressAction.EDIT)
            dialog.dismiss()
            onEdit(item)
        }
        binding.actionDelete.setOnClickListener {
            rememberIfChecked(binding, activity, LongPressAction.DELETE)
            dialog.dismiss()
            confirmDeleteOne(activity, item, onDelete)
        }
        binding.actionSelect.setOnClickListener {
            rememberIfChecked(binding, activity, LongPressAction.SELECT)
            dialog.dismiss()
            onSelect(item)
        }
        dialog.show()
    }

    private fun rememberIfChecked(
        binding: BottomSheetItemActionsBinding,
        activity: AppCompatActivity,
        action: LongPressAction
    ) {
        // The label is lowercased with Locale.US for the toast, so DELETE shows "Long-press will
        // delete".
        if (binding.actionRemember.isChecked) {
            setLongPressAction(activity, action)
            AppToast.info(activity, "Long-press will ${action.label.lowercase(Locale.US)}")
        }
    }

    private fun buildSubtitle(item: Expense): String {
        val parts = mutableListOf<String>()
        // The amount is shown with no decimals, and %.0f rounds, so 249.6 becomes "₹250".
        parts.add(String.format(Locale.US, "₹%.0f", item.amount))
        // The category is skipped when it equals the payee, which the title already shows. For
        // example, amount 120, payee "Cafe", category "Food" and mode "UPI" give "₹120 · Food ·
        // UPI".
        if (item.category.isNotBlank() && item.category != item.payee) parts.add(item.category)
        if (item.paymentMode.isNotBlank()) parts.add(item.paymentMode)
        return parts.joinToString(" · ")
    }

    fun confirmDeleteOne(activity: AppCompatActivity, item: Expense, onDeleted: (Expense) -> Unit) {
        AppSheets.confirm(
            activity,
            title = "Delete entry?",
            message = DELETE_MESSAGE,
            positiveLabel = "Delete",
            destructive = true
        ) { done ->
            deleteExpense(activity, item, {
                // done() is called on both the success and the failure path, while onDeleted runs
                // only after a successful delete.
                done()
                onDeleted(it)
            }, { done() })
        }
    }

    /** Same confirm UI as delete. */
    fun confirmRejectOne(activity: AppCompatActivity, item: Expense, onDeleted: (Expense) -> Unit = {}) {
        AppSheets.confirm(
            activity,
            title = "Reject entry?",
            message = REJECT_MESSAGE,
            positiveLabel = "Reject & delete",
            destructive = true
        ) { done ->
            deleteExpense(activity, item, {
                done()
                onDeleted(it)
            }, { done() })
        }
    }

    private fun deleteExpense(
        activity: AppCompatActivity,
        item: Expense,
        onDeleted: (Expense) -> Unit,
        onFail: () -> Unit = {}
    ) {
        // Both callbacks move to the UI thread through runOnUiThread before showing a toast or
        // calling a lambda. The code does not assume which thread NetworkHelper calls back on.
        NetworkHelper.deleteExpense(activity, item.id, object : NetworkHelper.ResultCallback {
            override fun onSuccess(response: String) {
                activity.runOnUiThread {
                    AppToast.success(activity, "Deleted")
                    onDeleted(item)
                }
            }

            override fun onFailure(error: String) {
                activity.runOnUiThread {
                    AppToast.error(activity, error)
                    onFail()
                }
            }
        })
    }

    fun confirmDeleteMany(activity: AppCompatActivity, items: List<Expense>, onDone: () -> Unit) {
        // An empty list returns without showing a sheet and without calling onDone.
        if (items.isEmpty()) return
        val count = items.size
        AppSheets.confirm(
            activity,
            title = "Delete $count entr${if (count == 1) "y" else "ies"}?",
            message = DELETE_MESSAGE,
            positiveLabel = "Delete",
            destructive = true
        ) { done ->
            deleteSequential(activity, items, 0, 0) {
                done()
                onDone()
            }
        }
    }

    /**
     * Chains deletes one at a time. Each network callback calls this again with the next index and
     * carries the failure count along, so one failure does not stop the rest.
     */
    private fun deleteSequential(
        activity: AppCompatActivity,
        items: List<Expense>,
        index: Int,
        failed: Int,
        onDone: () -> Unit
    ) {
        if (index >= items.size) {
            activity.runOnUiThread {
                // For example, 5 items with 2 failures give ok 3 and "Deleted 3 · 2 failed" as an
                // error toast, while 5 failures give "Couldn't delete".
                val ok = items.size - failed
                val message = when {
                    failed == 0 -> "Deleted $ok"
                    ok == 0 -> "Couldn't delete"
                    else -> "Deleted $ok · $failed failed"
                }
                if (failed == 0) AppToast.success(activity, message) else AppToast.error(activity, message)
                onDone()
            }
            return
        }
        NetworkHelper.deleteExpense(activity, items[index].id, object : NetworkHelper.ResultCallback {
            // Success and failure both move to the next index, and only failure adds to the count.
            // The next item's request starts only after this one has answered.
            override fun onSuccess(response: String) {
                deleteSequential(activity, items, index + 1, failed, onDone)
            }

            override fun onFailure(error: String) {
                deleteSequential(activity, items, index + 1, failed + 1, onDone)
            }
        })
    }
}
