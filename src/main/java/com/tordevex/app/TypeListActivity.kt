/*
 * Shows one kind of transaction, expenses or income, chosen by an intent extra, with a total, an
 * entry count and an empty-state message. onResume calls load, which either reuses ExpenseCache
 * when it holds an all-time fetch or asks NetworkHelper.fetchExpenses. Both routes end in
 * applyItems, which filters by type and fills the adapter. A tap opens a detail sheet, and a long
 * press opens an item menu that can start multi-select. While selecting, taps, toolbar navigation
 * and back act on the selection instead of opening or leaving. Deletes, detail-sheet changes and
 * pull-to-refresh all reload with force.
 */
package com.tordevex.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.tordevex.app.databinding.ActivityTypeListBinding
import java.text.NumberFormat
import java.util.Locale

/** Focused list: all expenses or all income. */
class TypeListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTypeListBinding
    private lateinit var type: String
    private val money = NumberFormat.getCurrencyInstance(Locale("en", "IN"))

    private val adapter = ExpenseAdapter(
        onItemClick = { openDetail(it) },
        onItemLongClick = { showItemActions(it) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate returns false, setup stops here, so nothing below runs.
        if (!LicenseGate.blockUnlessPaid(this)) return
        binding = ActivityTypeListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)

        // A missing extra defaults to "expense". Any value other than "income" gets the spending
        // title, but filtering still matches the exact string.
        type = intent.getStringExtra(EXTRA_TYPE) ?: "expense"
        val title = if (type == "income") "I got" else "I spent"

        setSupportActionBar(binding.toolbar)
        binding.toolbar.title = title
        binding.toolbar.setNavigationOnClickListener {
            // While selecting, the first press only leaves selection mode, and a second press
            // finishes the activity.
            if (adapter.selectionMode) adapter.exitSelection() else finish()
        }

        binding.transactionList.layoutManager = LinearLayoutManager(this)
        binding.transactionList.adapter = adapter
        // The callback receives the number of selected items.
        adapter.onSelectionChanged = { updateSelectionBar(it) }
        binding.selectionPanel.selectionCancelButton.setOnClickListener { adapter.exitSelection() }
        binding.selectionPanel.selectionSelectAllButton.setOnClickListener { adapter.selectAllVisible() }
        binding.selectionPanel.selectionDeleteButton.setOnClickListener {
            val selected = adapter.selectedItems()
            if (selected.isEmpty()) return@setOnClickListener
            // The callback clears the selection and then forces a reload, so deleted rows leave
            // the list.
            ExpenseListActions.confirmDeleteMany(this, selected) {
                adapter.exitSelection()
                load(force = true)
            }
        }
        ThemeFx.bindRefresh(binding.swipeRefresh) { load(force = true) }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * Without force, a cached list is shown and the network call is skipped when the cache holds a
     * full (all-time) fetch; a cache of one range only is fetched again. Force bypasses the cache
     * and is passed through to fetchExpenses.
     */
    private fun load(force: Boolean = false) {
        if (!force) {
            // covers(null, null) checks that the cache spans all dates. A cache from a single
            // range falls through to a fetch.
            ExpenseCache.recent()?.takeIf { ExpenseCache.covers(null, null) }?.let {
                applyItems(it)
                ThemeFx.setShimmer(binding.listShimmer.root, false, binding.transactionList, binding.emptyState)
                return
            }
        }
        ThemeFx.setShimmer(binding.listShimmer.root, true, binding.transactionList, binding.emptyState)
        NetworkHelper.fetchExpenses(
            this, null, null, force,
            object : NetworkHelper.ExpensesCallback {
                // Callbacks can arrive off the main thread, so view updates are posted with
                // runOnUiThread.
                override fun onSuccess(items: List<Expense>) = runOnUiThread {
                    applyItems(items)
                    ThemeFx.setShimmer(binding.listShimmer.root, false, binding.transactionList, binding.emptyState)
                }
                override fun onFailure(error: String) = runOnUiThread {
                    ThemeFx.setShimmer(binding.listShimmer.root, false, binding.transactionList, binding.emptyState)
                    AppToast.error(this@TypeListActivity, error)
                }
            }
        )
    }

    private fun applyItems(items: List<Expense>) {
        val filtered = items.filter { it.type == type }
        adapter.submit(filtered)
        // Total over the entries visible in the app.
        val total = ReviewQueue.visibleInApp(filtered).sumOf { it.amount }
        binding.totalText.text = "Total ${formatMoney(total)}"
        binding.countText.text = when (filtered.size) {
            0 -> "0 entries"
            1 -> "1 entry · all time"
            else -> "${filtered.size} entries · all time"
        }
        binding.emptyState.isVisible = filtered.isEmpty()
        binding.emptyState.text = if (type == "income") {
            "No money received yet"
        } else {
            "No spending yet"
        }
        ThemeFx.staggerList(binding.transactionList, filtered.isEmpty())
    }

    private fun openDetail(item: Expense) {
        if (adapter.selectionMode) {
            adapter.toggleSelection(item)
            return
        }
        // The sheet's callback reloads with force so any changes show at once.
        ExpenseDetailSheet.show(this, item) { load(force = true) }
    }

    private fun showItemActions(item: Expense) {
        ExpenseListActions.showItemMenu(
            activity = this,
            item = item,
            onEdit = { startActivity(AddExpenseActivity.intentForEdit(this, it)) },
            onDelete = { load(force = true) },
            onSelect = {
                adapter.enterSelection(it)
                updateSelectionBar(adapter.selectedItems().size)
            }
        )
    }

    /**
     * The panel follows adapter.selectionMode, not the count. With selection on and nothing
     * chosen, it shows "Select items" and disables delete.
     */
    private fun updateSelectionBar(count: Int) {
        val inMode = adapter.selectionMode
        binding.selectionPanel.root.isVisible = inMode
        binding.selectionPanel.selectionCountText.text = when (count) {
            0 -> "Select items"
            1 -> "1 selected"
            else -> "$count selected"
        }
        binding.selectionPanel.selectionDeleteButton.isEnabled = count > 0
    }

    @SuppressLint("GestureBackNavigation", "MissingSuperCall")
    override fun onBackPressed() {
        // Back leaves selection mode first. Only when not selecting does it fall through to the
        // default behaviour.
        if (adapter.selectionMode) { adapter.exitSelection(); return }
        super.onBackPressed()
    }

    /**
     * Whole amounts lose their zero paise, so 1234.0 formats as "₹1,234.00" and shows as "₹1,234".
     * 1234.5 keeps ".50".
     */
    private fun formatMoney(value: Double): String = money.format(value).replace(".00", "")

    companion object {
        private const val EXTRA_TYPE = "type"

        // Callers build the intent here so the extra always carries one of the two values load and
        // applyItems expect.
        fun intentSpent(context: Context) = Intent(context, TypeListActivity::class.java)
            .putExtra(EXTRA_TYPE, "expense")

        fun intentGot(context: Context) = Intent(context, TypeListActivity::class.java)
            .putExtra(EXTRA_TYPE, "income")
    }
}
