/*
 * Shows how expenses and income split by category over a date range held as two yyyy-MM-dd
 * strings, which start at the first of the current month and end today. The date pickers and swipe
 * refresh call load with refresh=true, while onResume calls it with false so that cached rows are
 * used when there are any. load fills allItems from ExpenseCache or from NetworkHelper and then
 * calls render. render filters, groups and totals those items and hands the results to the two
 * donut charts and the category list adapter. Setup past the license check runs only when
 * LicenseGate.blockUnlessPaid returns true.
 */
package com.tordevex.app

import android.app.DatePickerDialog
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tordevex.app.databinding.ActivityReportBinding
import com.tordevex.app.databinding.ItemReportCategoryBinding
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

class ReportActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReportBinding
    /**
     * Rupee format for the en-IN locale; formatMoney strips ".00" from its output.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
    private var allItems: List<Expense> = emptyList()
    /**
     * The dates are zero-padded yyyy-MM-dd, so plain string comparison orders them by date, which
     * the range-ordering checks in the click listeners depend on.
     */
    private var fromDate: String = ""
    private var toDate: String = ""

    private val adapter = CategoryAdapter()

    /**
     * One category and the summed amount of its items, as produced by groupByCategory.
     */
    private data class NamedAmount(val name: String, val amount: Double)
    /**
     * One list row: the category's amount, its share of the expense total in percent, and its
     * chart color.
     */
    data class CategoryRow(val name: String, val amount: Double, val percent: Double, val color: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When blockUnlessPaid returns false, no layout, listeners or data load are set up.
        if (!LicenseGate.blockUnlessPaid(this)) {
            return
        }
        binding = ActivityReportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.reportHeader, 12f, true)
        ThemeFx.fadeIn(binding.root)
        initCurrentMonthRange()
        updateDateLabels()

        binding.backButton.setOnClickListener { finish() }

        // Keep the range ordered: moving one end past the other drags the other along.
        binding.fromDateButton.setOnClickListener {
            pickDate(fromDate) { picked ->
                fromDate = picked
                if (toDate < fromDate) toDate = fromDate
                updateDateLabels()
                load(refresh = true)
            }
        }
        binding.toDateButton.setOnClickListener {
            pickDate(toDate) { picked ->
                toDate = picked
                if (fromDate > toDate) fromDate = toDate
                updateDateLabels()
                load(refresh = true)
            }
        }

        binding.categoryList.layoutManager = LinearLayoutManager(this)
        binding.categoryList.adapter = adapter

        // A swipe always forces a network fetch, bypassing the cache check in load.
        ThemeFx.bindRefresh(binding.swipeRefresh) { load(refresh = true) }
    }

    override fun onResume() {
        super.onResume()
        load(refresh = false)
    }

    private fun initCurrentMonthRange() {
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so one is added to get the 1-based month used in the
        // string.
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // The range runs from day 01 of the current month to today.
        fromDate = String.format(Locale.US, "%04d-%02d-01", year, month)
        toDate = String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
    }

    private fun updateDateLabels() {
        binding.fromDateButton.text = formatDisplayDate(fromDate)
        binding.toDateButton.text = formatDisplayDate(toDate)
    }

    private fun pickDate(current: String, onPicked: (String) -> Unit) {
        // Parts that are missing or not numbers fall back to the current year, January or day 1.
        // The month is made zero-based for the dialog, and the callback adds one back.
        val parts = current.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.YEAR)
        val month = (parts.getOrNull(1)?.toIntOrNull() ?: 1) - 1
        val day = parts.getOrNull(2)?.toIntOrNull() ?: 1
        DatePickerDialog(
            this,
            { _, y, m, d ->
                onPicked(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d))
            },
            year,
            month,
            day
        ).show()
    }

    // yyyy-MM-dd -> dd/MM/yyyy
    private fun formatDisplayDate(ymd: String): String {
        val parts = ymd.split("-")
        // Input that does not split into exactly three parts is shown unchanged.
        if (parts.size != 3) return ymd
        return "${parts[2]}/${parts[1]}/${parts[0]}"
    }

    private fun load(refresh: Boolean) {
        // This restores the default month range if either end is blank, so the cache filter and
        // the fetch always get both dates.
        if (fromDate.isBlank() || toDate.isBlank()) {
            initCurrentMonthRange()
            updateDateLabels()
        }
        // Without a forced refresh, cached rows for the range are shown if there are any.
        if (!refresh) {
            // An empty cache result falls through to the network fetch below, just as a forced
            // refresh does.
            val cached = ExpenseCache.filter(fromDate, toDate)
            if (cached.isNotEmpty()) {
                allItems = cached
                render()
                ThemeFx.setShimmer(binding.reportShimmer.root, false, binding.swipeRefresh)
                return
            }
        }
        ThemeFx.setShimmer(binding.reportShimmer.root, true, binding.swipeRefresh)
        AppLog.i(this, "REPORT", "load force=$refresh from=$fromDate to=$toDate")
        // Both callbacks switch to the UI thread before touching views or allItems.
        NetworkHelper.fetchExpenses(this, fromDate, toDate, refresh, object : NetworkHelper.ExpensesCallback {
            override fun onSuccess(items: List<Expense>) {
                runOnUiThread {
                    AppLog.i(this@ReportActivity, "REPORT", "ok rows=${items.size}")
                    allItems = items
                    ThemeFx.setShimmer(binding.reportShimmer.root, false, binding.swipeRefresh)
                    render()
                }
            }
            // On failure allItems is left as it was, so the last rendered report stays on screen.
            override fun onFailure(error: String) {
                runOnUiThread {
                    ThemeFx.setShimmer(binding.reportShimmer.root, false, binding.swipeRefresh)
                    AppLog.e(this@ReportActivity, "REPORT", error)
                    DebugUi.toastError(this@ReportActivity, "REPORT", error)
                }
            }
        })
    }

    private fun render() {
        if (fromDate.isBlank() || toDate.isBlank()) return

        // Only items that ReviewQueue.visibleInApp keeps and whose date falls in the range, as
        // judged by DisplayTime, are counted.
        val base = ReviewQueue.visibleInApp(allItems)
            .filter { DisplayTime.isWithinLocalRange(it.date, fromDate, toDate) }

        val expenses = base.filter { !it.isIncome }
        val incomes = base.filter { it.isIncome }

        val expenseGroups = groupByCategory(expenses)
        val incomeGroups = groupByCategory(incomes)

        val expenseTotal = expenses.sumOf { it.amount }
        val incomeTotal = incomes.sumOf { it.amount }

        ThemeFx.countTo(binding.expenseTotalText, expenseTotal) { formatMoney(it) }
        ThemeFx.countTo(binding.incomeTotalText, incomeTotal) { formatMoney(it) }

        binding.expenseChart.setData(
            expenseGroups.map { DonutChartView.Slice(it.name, it.amount, CategoryColors.of(it.name, false)) },
            "Spent",
            shortMoney(expenseTotal)
        )
        binding.incomeChart.setData(
            incomeGroups.map { DonutChartView.Slice(it.name, it.amount, CategoryColors.of(it.name, true)) },
            "Got",
            shortMoney(incomeTotal)
        )

        // Only expense categories decide whether the list or the empty message shows; the income
        // chart is filled either way.
        val hasData = expenseGroups.isNotEmpty()
        binding.categoryEmpty.visibility = if (hasData) View.GONE else View.VISIBLE
        binding.categoryEmpty.text = "No expenses in this range"
        binding.categoryList.visibility = if (hasData) View.VISIBLE else View.GONE

        adapter.submit(expenseGroups.map { g ->
            val pct = if (expenseTotal > 0) (g.amount / expenseTotal) * 100.0 else 0.0
            CategoryRow(g.name, g.amount, pct, CategoryColors.of(g.name, false))
        })

        if (hasData) {
            binding.categoryList.scheduleLayoutAnimation()
        }
    }

    // Sums per category (blank ones as "Other"), largest first.
    private fun groupByCategory(items: List<Expense>): List<NamedAmount> =
        items
            .groupBy { it.category.ifBlank { "Other" } }
            .map { (name, group) -> NamedAmount(name, group.sumOf { it.amount }) }
            .sortedByDescending { it.amount }

    /**
     * Whole amounts lose their decimals, for example "₹1,500.00" becomes "₹1,500".
     */
    private fun formatMoney(value: Double): String =
        money.format(value).replace(".00", "")

    // Compact form: lakhs (L) and thousands (k).
    private fun shortMoney(value: Double): String = when {
        // 250000 gives "₹2.5L" and 4500 gives "₹4.5k"; values under 1000 use the full formatMoney
        // form.
        value >= 100000 -> "\u20b9%.1fL".format(value / 100000)
        value >= 1000 -> "\u20b9%.1fk".format(value / 1000)
        else -> formatMoney(value)
    }

    private inner class CategoryAdapter : RecyclerView.Adapter<CategoryAdapter.Holder>() {
        private var rows: List<CategoryRow> = emptyList()

        /**
         * The whole list is replaced and every row is rebound; no diffing is done.
         */
        fun submit(list: List<CategoryRow>) {
            rows = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemReportCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(rows[position])
        }

        override fun getItemCount(): Int = rows.size

        inner class Holder(private val b: ItemReportCategoryBinding) : RecyclerView.ViewHolder(b.root) {
            fun bind(row: CategoryRow) {
                b.categoryName.text = row.name
                b.categoryAmount.text = formatMoney(row.amount)
                b.categoryMeta.text = "%.1f%% of total".format(row.percent)
                // The percent is truncated and clamped to 0..100, so 33.7 shows a bar at 33.
                b.categoryBar.progress = row.percent.toInt().coerceIn(0, 100)
                b.categoryBar.progressTintList = ColorStateList.valueOf(row.color)
                // A new oval drawable in the category color is built on each bind and set as the
                // dot's background.
                val dotBg = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(row.color)
                }
                b.colorDot.background = dotBg
            }
        }
    }
}
