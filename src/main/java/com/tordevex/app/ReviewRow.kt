/*
 * Turns pending expenses and skipped SMS into one flat list of typed rows and shows them in a
 * single RecyclerView. Each group gets a header only when it is non-empty. getItemViewType maps
 * each row kind to a number, onCreateViewHolder picks a view by that number, and onBindViewHolder
 * fills the view and wires its buttons to the constructor callbacks. submit must be called to show
 * anything, because rows start empty.
 */
package com.tordevex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tordevex.app.databinding.ItemReviewExpenseBinding
import com.tordevex.app.databinding.ItemReviewSkippedBinding

/**
 * A closed set of row kinds, so the when in getItemViewType must cover all three cases and needs
 * no else branch.
 */
private sealed class ReviewRow {
    data class Header(val title: String) : ReviewRow()
    data class ExpenseRow(val expense: Expense) : ReviewRow()
    data class SkippedRow(val skipped: SkippedSms) : ReviewRow()
}

/**
 * Rows of the review screen: entries awaiting approval under one header, skipped SMS under
 * another. Each button hands its view along so the caller can show it busy.
 */
class ReviewAdapter(
    private val onApprove: (Expense, View) -> Unit,
    private val onEdit: (Expense) -> Unit,
    private val onReject: (Expense) -> Unit,
    private val onRowTap: (Expense) -> Unit,
    private val onApproveSkipped: (SkippedSms, View) -> Unit,
    private val onEditSkipped: (SkippedSms) -> Unit,
    private val onRejectSkipped: (SkippedSms) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by each submit call; adapter positions index straight into it.
     */
    private var rows: List<ReviewRow> = emptyList()

    /**
     * Rows come in a fixed order: pending header and entries first, then skipped header and
     * entries. For example, 2 pending and 0 skipped gives 3 rows (one header and two expense
     * rows), and two empty lists give 0 rows.
     */
    fun submit(pending: List<Expense>, skipped: List<SkippedSms>) {
        rows = buildList {
            if (pending.isNotEmpty()) {
                add(ReviewRow.Header("Needs approval"))
                pending.forEach { add(ReviewRow.ExpenseRow(it)) }
            }
            if (skipped.isNotEmpty()) {
                add(ReviewRow.Header("Skipped SMS"))
                skipped.forEach { add(ReviewRow.SkippedRow(it)) }
            }
        }
        // The whole list is rebuilt with no per-item diff, so a full refresh is used.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * These numbers must match onCreateViewHolder, where 1 and 2 pick the inflated layouts and any
     * other value, here 0, builds the header TextView.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is ReviewRow.Header -> 0
        is ReviewRow.ExpenseRow -> 1
        is ReviewRow.SkippedRow -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = when (viewType) {
            1 -> ItemReviewExpenseBinding.inflate(inflater, parent, false).root
            2 -> ItemReviewSkippedBinding.inflate(inflater, parent, false).root
            else -> TextView(parent.context).apply {
                setTextAppearance(R.style.TextAppearance_TordeVex_Subtitle)
                val pad = (8 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad * 2, pad, pad)
            }
        }
        // The holder keeps no references; each bind recreates the binding from itemView.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is ReviewRow.Header -> (holder.itemView as TextView).text = row.title
            is ReviewRow.ExpenseRow -> {
                val b = ItemReviewExpenseBinding.bind(holder.itemView)
                // Pending rows reuse ExpenseAdapter's binding logic, and a tap on the row passes
                // the expense to onRowTap.
                ExpenseAdapter.bindItem(b, row.expense) { onRowTap(it) }
                // Listeners are set again on every bind because a recycled view may have shown a
                // different entry before.
                b.approveButton.setOnClickListener { onApprove(row.expense, it) }
                b.editButton.setOnClickListener { onEdit(row.expense) }
                b.deleteButton.setOnClickListener { onReject(row.expense) }
            }
            is ReviewRow.SkippedRow -> {
                val b = ItemReviewSkippedBinding.bind(holder.itemView)
                val sms = row.skipped
                // Sender and day key are joined by a middle dot.
                b.skippedSender.text = "${sms.sender} · ${DisplayTime.dayKeyFromMillis(sms.dateMillis)}"
                b.skippedReason.text = sms.reason
                b.skippedBody.text = sms.body
                b.approveButton.setOnClickListener { onApproveSkipped(sms, it) }
                b.editButton.setOnClickListener { onEditSkipped(sms) }
                b.dismissButton.setOnClickListener { onRejectSkipped(sms) }
            }
        }
    }
}
