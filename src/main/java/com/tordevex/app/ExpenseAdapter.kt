/*
 * Shows expenses in a RecyclerView with an optional multi-select mode, and shares its row-binding
 * code with a second review row layout. submit replaces the rows, and items together with
 * selectedIds decide what each Holder draws. selectionMode switches row taps from the click
 * callback to toggling membership in selectedIds. Each selection change notifies the RecyclerView
 * and then reports the new count through onSelectionChanged. The companion bindRow fills the
 * title, meta line, amount and alert icon from one Expense for either layout.
 */
package com.tordevex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.tordevex.app.databinding.ItemExpenseBinding
import com.tordevex.app.databinding.ItemReviewExpenseBinding
import java.text.NumberFormat
import java.util.Locale

/**
 * onItemClick runs on taps outside selection mode; onItemLongClick runs on long presses outside it
 * and does nothing by default.
 */
class ExpenseAdapter(
    private val onItemClick: (Expense) -> Unit,
    private val onItemLongClick: (Expense) -> Unit = {},
) : RecyclerView.Adapter<ExpenseAdapter.Holder>() {

    private val items = mutableListOf<Expense>()
    // Holds ids rather than Expense objects, so a selection can outlive a submit that brings new
    // instances of the same rows.
    private val selectedIds = linkedSetOf<String>()

    // Receives the number of selected ids after each change; exitSelection reports 0.
    var onSelectionChanged: ((Int) -> Unit)? = null
    var selectionMode = false
        private set

    fun submit(list: List<Expense>) {
        items.clear()
        items.addAll(list)
        // Drops selections whose ids are missing from the new list, so a row removed by a refresh
        // is not still counted; the callback then reports the reduced count.
        selectedIds.retainAll(list.map { it.id }.toSet())
        notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedIds.size)
    }

    fun currentItems(): List<Expense> = items.toList()

    // Returns selections in list order, not in the order they were picked.
    fun selectedItems(): List<Expense> = items.filter { selectedIds.contains(it.id) }

    // Starts a fresh selection and discards any earlier one, optionally with seed already
    // selected, such as a long-pressed row.
    fun enterSelection(seed: Expense? = null) {
        selectionMode = true
        selectedIds.clear()
        seed?.id?.let { selectedIds.add(it) }
        notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedIds.size)
    }

    fun exitSelection() {
        // Returns early when there is nothing to clear, avoiding a full rebind and a repeated 0
        // callback.
        if (!selectionMode && selectedIds.isEmpty()) return
        selectionMode = false
        selectedIds.clear()
        notifyDataSetChanged()
        onSelectionChanged?.invoke(0)
    }

    fun toggleSelection(item: Expense) {
        // Flips membership and leaves selectionMode as it is.
        if (selectedIds.contains(item.id)) selectedIds.remove(item.id) else selectedIds.add(item.id)
        // Rebind only the toggled row when it is in the list; otherwise refresh everything.
        val index = items.indexOfFirst { it.id == item.id }
        if (index >= 0) notifyItemChanged(index) else notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedIds.size)
    }

    // Enters selection mode and selects every row currently held, so 12 rows give a count of 12; a
    // later submit keeps only the ids still present.
    fun selectAllVisible() {
        selectionMode = true
        selectedIds.clear()
        selectedIds.addAll(items.map { it.id })
        notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedIds.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemExpenseBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    // Declared inner so the holder can read selectionMode and selectedIds and call toggleSelection
    // on the adapter.
    inner class Holder(private val binding: ItemExpenseBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Expense) {
            // Taps go through the click listener that bindRow sets; in selection mode they toggle
            // the row instead of opening it.
            bindItem(binding, item) { clicked ->
                if (selectionMode) toggleSelection(clicked) else onItemClick(clicked)
            }

            // Holders are recycled, so both branches set the checkbox and alpha, and a reused view
            // never keeps the previous row's state.
            val selected = selectedIds.contains(item.id)
            if (selectionMode) {
                binding.selectCheck.visibility = View.VISIBLE
                binding.selectCheck.isChecked = selected
                // Unselected rows are dimmed slightly while selecting.
                binding.root.alpha = if (selected) 1f else 0.92f
            } else {
                binding.selectCheck.visibility = View.GONE
                binding.selectCheck.isChecked = false
                binding.root.alpha = 1f
            }

            // Returning true consumes the long press, so no ordinary click follows it.
            binding.root.setOnLongClickListener {
                if (selectionMode) {
                    toggleSelection(item)
                } else {
                    onItemLongClick(item)
                }
                true
            }
        }
    }

    // Both bindItem overloads unpack their binding's views and pass them to bindRow, so the two
    // layouts share one set of display rules.
    companion object {
        /**
         * Bind an expense row into [ItemExpenseBinding].
         */
        fun bindItem(binding: ItemExpenseBinding, item: Expense, onClick: (Expense) -> Unit) {
            bindRow(
                binding.titleText,
                binding.metaText,
                binding.amountText,
                binding.alertIcon,
                binding.root,
                item,
                onClick,
            )
        }

        /** Bind an expense row into [ItemReviewExpenseBinding]. */
        fun bindItem(binding: ItemReviewExpenseBinding, item: Expense, onClick: (Expense) -> Unit) {
            bindRow(
                binding.titleText,
                binding.metaText,
                binding.amountText,
                binding.alertIcon,
                binding.root,
                item,
                onClick,
            )
        }

        private fun bindRow(
            titleText: TextView,
            metaText: TextView,
            amountText: TextView,
            alertIcon: ImageView,
            root: View,
            item: Expense,
            onClick: (Expense) -> Unit,
        ) {
            val context = root.context
            // Amounts use the en-IN currency format with the sign added in front, so an expense
            // shows "-" before the formatted amount and income shows "+", each with its own color
            // and background.
            val formatter = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
            val income = item.isIncome
            val sign = if (income) "+" else "-"
            amountText.text = "$sign${formatter.format(item.amount)}"
            amountText.setTextColor(ContextCompat.getColor(context, if (income) R.color.income else R.color.expense))
            amountText.setBackgroundResource(if (income) R.drawable.bg_amount_income else R.drawable.bg_amount_expense)

            // The title falls back from payee to category to a fixed label; a blank payee with
            // category "Food" gives "Food".
            val displayTitle = item.payee.takeIf { it.isNotBlank() }
                ?: item.category.takeIf { it.isNotBlank() }
                ?: if (income) "Money in" else "Expense"

            titleText.text = displayTitle

            // Rows flagged by the shared review predicates show the alert icon and a warning line.
            val isFlagged = ReviewQueue.flaggedUnapproved(item) || ReviewQueue.needsApproval(context, item)
            alertIcon.visibility = if (isFlagged) View.VISIBLE else View.GONE

            if (isFlagged) {
                metaText.visibility = View.VISIBLE
                metaText.text = "Needs attention"
                metaText.setTextColor(ContextCompat.getColor(context, R.color.review_warn))
                // A flagged row's warning replaces the usual meta text rather than adding to it.
                metaText.setTypeface(metaText.typeface, android.graphics.Typeface.BOLD)
            } else {
                // Resetting the typeface and color is needed because a recycled view may still be
                // bold and warning-colored from a flagged row.
                metaText.setTypeface(null, android.graphics.Typeface.NORMAL)
                metaText.setTextColor(ContextCompat.getColor(context, R.color.hint))
                val dateLabel = DisplayTime.formatList(item.date)
                val meta = buildList {
                    // Category is left out when it already serves as the title, so it is not shown
                    // twice; category "Food" and mode "Card" join as "Food · Card".
                    if (item.category.isNotBlank() && item.category != displayTitle) add(item.category)
                    if (item.paymentMode.isNotBlank()) add(item.paymentMode)
                    if (dateLabel.isNotBlank()) add(dateLabel)
                }
                // With no parts the meta line is hidden rather than left empty.
                if (meta.isEmpty()) {
                    metaText.visibility = View.GONE
                } else {
                    metaText.visibility = View.VISIBLE
                    metaText.text = meta.joinToString(" · ")
                }
            }
            // A rebind replaces the earlier listener, so the tap always reports the row's current
            // item.
            root.setOnClickListener { onClick(item) }
        }
    }
}
