/*
 * Shows a list of transactions for a chosen period, loading them from a cache or the network and
 * then filtering, searching and sorting them on the device. Control runs from onResume or a
 * refresh into load, which fills allItems, then into applyFilters, which builds the visible list
 * and hands it to the adapter. The filter fields are shared state: the bottom sheet writes them
 * only on Apply or Reset, and applyFilters reads them each time it runs. A committed search query
 * overrides the advanced filters and also widens the fetch to every date. A selection mode on the
 * adapter supports bulk delete, and the back button leaves that mode before it closes the screen.
 */
package com.tordevex.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tordevex.app.databinding.ActivityTransactionsBinding
import com.tordevex.app.databinding.DialogFilterBinding
import java.util.Calendar
import java.util.Locale

/**
 * All transactions for a period.
 *
 * Search: debounced (400ms typing pause or Enter), matched locally.
 * Filters: local on loaded dataset.
 */
class TransactionsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTransactionsBinding
    /**
     * The adapter is built with openDetail and showItemActions as its two item callbacks, so every
     * tap and action on a row comes back into this activity.
     */
    private val adapter = ExpenseAdapter(::openDetail, ::showItemActions)

    // --- Search ---
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending debounced search so that each keystroke, the search key and onPause can
     * cancel it before it runs.
     */
    private var searchRunnable: Runnable? = null
    /**
     * This is the committed, trimmed query. When it is non-blank, load fetches without date bounds
     * and applyFilters uses only ExpenseSearch, ignoring every advanced filter.
     */
    private var searchQuery = ""

    // --- Data ---
    private var allItems: List<Expense> = emptyList()
    /**
     * These lists are only refreshed from the DashboardCache bundle in load. They feed the
     * category and person spinners in the filter sheet.
     */
    private var expenseCategories: List<String> = emptyList()
    private var incomeCategories: List<String> = emptyList()
    private var people: List<String> = emptyList()

    // --- Period ---
    enum class Period { TODAY, WEEK, MONTH, YEAR, ALL, CUSTOM }
    /**
     * The order of the enum constants matches periodOptions in the sheet, because the spinner
     * position and Period.ordinal are converted into each other. Reordering either list would pick
     * the wrong period.
     */
    private var period: Period = Period.MONTH
    /**
     * Both custom dates stay null until Apply is pressed with Custom selected. dateRange returns
     * them as they are, so a null here means an open bound.
     */
    private var customFromDate: String? = null // "yyyy-MM-dd"
    private var customToDate: String? = null

    // --- Advanced filters (local) ---
    private var personFilter = ""
    /**
     * Compared to e.type exactly, with case counting, unlike the person, category and payment
     * filters.
     */
    private var typeFilter = ""        // "", "expense", "income"
    private var categoryFilter = ""
    /**
     * With a null amountValue, every amount operator lets all items pass in applyFilters. Apply
     * refuses to store any operator other than ANY without a value.
     */
    private var amountOp: AmountOp = AmountOp.ANY
    private var amountValue: Double? = null
    private var payeeContains = ""     // also matches category
    private var commentContains = ""   // also matches raw SMS
    private var paymentFilter = ""     // "", or one of PaymentModes

    /**
     * The ordinals line up with amountOptions in the sheet: Any, From (min), Up to (max), Equals.
     */
    enum class AmountOp { ANY, FROM, UP_TO, EQUALS }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate returns false, onCreate stops before the binding is inflated, so none of
        // the setup below runs.
        if (!LicenseGate.blockUnlessPaid(this)) return
        binding = ActivityTransactionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)

        binding.backButton.setOnClickListener { finish() }
        binding.transactionList.layoutManager = LinearLayoutManager(this)
        binding.transactionList.adapter = adapter

        adapter.onSelectionChanged = { updateSelectionBar(it) }
        binding.selectionPanel.selectionCancelButton.setOnClickListener { adapter.exitSelection() }
        binding.selectionPanel.selectionSelectAllButton.setOnClickListener { adapter.selectAllVisible() }
        // Does nothing with an empty selection. After the delete is confirmed, it leaves selection
        // mode and forces a reload so the list drops the deleted rows.
        binding.selectionPanel.selectionDeleteButton.setOnClickListener {
            val picked = adapter.selectedItems()
            if (picked.isEmpty()) return@setOnClickListener
            ExpenseListActions.confirmDeleteMany(this, picked) {
                adapter.exitSelection()
                load(force = true)
            }
        }

        binding.filterButton.setOnClickListener { openFilterSheet() }

        // Pull-to-refresh always forces a network fetch, whatever the cache holds.
        ThemeFx.bindRefresh(binding.swipeRefresh) { load(force = true) }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Cancelling the previous runnable first means only the last pause of 400 ms after
                // typing fires a search.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                val raw = s?.toString().orEmpty()
                val len = raw.trim().length
                // Clearing the box applies at once, with no delay, and it only refilters when a
                // query had been committed before.
                if (len == 0) {
                    if (searchQuery.isNotEmpty()) {
                        searchQuery = ""
                        applyFilters()
                    }
                    return
                }
                // The runnable reads the field text when it fires rather than the captured raw
                // value, so it always searches the latest text.
                searchRunnable = Runnable {
                    searchQuery = binding.searchInput.text.toString().trim()
                    applyFilters()
                }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The keyboard's search action commits the query at once and cancels any pending debounce.
        binding.searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchQuery = binding.searchInput.text.toString().trim()
                applyFilters()
                true
            } else {
                false
            }
        }

        // A missing or unknown extra, including "month", falls to MONTH. CUSTOM can only be set
        // from the filter sheet.
        period = when (intent.getStringExtra(EXTRA_PERIOD)) {
            "today" -> Period.TODAY
            "week" -> Period.WEEK
            "all" -> Period.ALL
            "year" -> Period.YEAR
            else -> Period.MONTH
        }
        // The title is set only here, from the period the screen was launched with.
        binding.titleText.text = when (period) {
            Period.TODAY -> "Today"
            Period.WEEK -> "This week"
            Period.MONTH -> "This month"
            Period.YEAR -> "This year"
            Period.ALL -> "All transactions"
            Period.CUSTOM -> "Custom"
        }
    }

    override fun onResume() {
        super.onResume()
        // A non-forced load reuses cached data when it covers the range, so coming back from the
        // edit or detail screens is cheap.
        load(force = false)
    }

    override fun onPause() {
        super.onPause()
        // Cancels a pending search so it does not fire while the activity is paused.
        searchRunnable?.let { searchHandler.removeCallbacks(it) }
    }

    override fun onBackPressed() {
        // While rows are being selected, back only leaves selection mode.
        if (adapter.selectionMode) {
            adapter.exitSelection()
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    // --------------------------------------------------------------
    // Data loading
    // --------------------------------------------------------------

    private fun load(force: Boolean) {
        // With a search active, both fetch bounds become null, so the whole dataset is loaded and
        // searched. For example, searching during the WEEK period still finds older items.
        val (startDate, endDate) = dateRange(period)
        val fetchFrom = if (searchQuery.isBlank()) startDate else null
        val fetchTo = if (searchQuery.isBlank()) endDate else null
        // A fetch happens when forced or when ExpenseCache.covers reports that the bounds are not
        // covered. Otherwise the data comes from a cache and the method returns early.
        val needFetch = force || !ExpenseCache.covers(fetchFrom, fetchTo)

        if (needFetch) {
            ThemeFx.setShimmer(binding.listShimmer.root, true, binding.transactionList, binding.emptyState)
        } else {
            // The DashboardCache bundle is preferred because it also refreshes the categories and
            // people. Without it, only the expenses are taken from ExpenseCache.filter.
            DashboardCache.get(this, fetchFrom, fetchTo)?.let { b ->
                allItems = b.expenses
                expenseCategories = b.expenseCategories
                incomeCategories = b.incomeCategories
                people = b.people
                applyFilters()
                ThemeFx.setShimmer(binding.listShimmer.root, false, binding.transactionList, binding.emptyState)
                return
            }
            allItems = ExpenseCache.filter(fetchFrom, fetchTo)
            applyFilters()
            ThemeFx.setShimmer(binding.listShimmer.root, false, binding.transactionList, binding.emptyState)
            return
        }

        // needFetch is always true here, because the cached branch has already returned.
        NetworkHelper.fetchExpenses(
            this, fetchFrom, fetchTo,
            needFetch,
            object : NetworkHelper.ExpensesCallback {
                // The callbacks may arrive off the main thread, so state and views are only
                // touched inside runOnUiThread.
                override fun onSuccess(items: List<Expense>) {
                    runOnUiThread {
                        allItems = items
                        applyFilters()
                        ThemeFx.setShimmer(binding.listShimmer.root, false, binding.transactionList, binding.emptyState)
                    }
                }

                override fun onFailure(error: String) {
                    runOnUiThread {
                        ThemeFx.setShimmer(binding.listShimmer.root, false, binding.transactionList, binding.emptyState)
                        // The error is only shown when nothing has been loaded, so a failed
                        // refresh quietly keeps the old list.
                        if (allItems.isEmpty()) AppToast.error(this@TransactionsActivity, error)
                    }
                }
            }
        )
    }

    // --------------------------------------------------------------
    // Search + period + filters (local)
    // --------------------------------------------------------------

    private fun applyFilters() {
        // The period is applied again on the device because allItems may span a wider range than
        // the period, for example after an unbounded search fetch.
        val (startDate, endDate) = dateRange(period)
        val inPeriod = allItems.filter {
            DisplayTime.isWithinLocalRange(it.date, startDate, endDate)
        }
        val q = searchQuery.trim()
        // A search and the advanced filters never combine: a non-blank query replaces all advanced
        // conditions.
        val visible = if (q.isNotBlank()) {
            inPeriod.filter { ExpenseSearch.matches(it, q) }
        } else {
            inPeriod.filter { e ->
                (personFilter.isBlank() || e.person.equals(personFilter, ignoreCase = true)) &&
                    (typeFilter.isBlank() || e.type == typeFilter) &&
                    (categoryFilter.isBlank() || e.category.equals(categoryFilter, ignoreCase = true)) &&
                    when (amountOp) {
                        AmountOp.ANY -> true
                        AmountOp.FROM -> amountValue?.let { e.amount >= it } ?: true
                        AmountOp.UP_TO -> amountValue?.let { e.amount <= it } ?: true
                        // Uses exact Double equality, so the entered value must match the stored
                        // amount exactly.
                        AmountOp.EQUALS -> amountValue?.let { e.amount == it } ?: true
                    } &&
                    (payeeContains.isBlank() ||
                        e.payee.contains(payeeContains, ignoreCase = true) ||
                        e.category.contains(payeeContains, ignoreCase = true)) &&
                    (commentContains.isBlank() ||
                        e.comment.contains(commentContains, ignoreCase = true) ||
                        e.rawSms.contains(commentContains, ignoreCase = true)) &&
                    (paymentFilter.isBlank() || e.paymentMode.equals(paymentFilter, ignoreCase = true))
            }
        }.sortedWith(
            compareByDescending<Expense> { ReviewQueue.flaggedUnapproved(it) }
                .thenByDescending { it.date }
        )
        // Flagged, unapproved items are sorted to the top, then by descending date. After
        // submitting the list, the badge and the empty-state views are brought in line with the
        // result.
        adapter.submit(visible)
        updateFilterBadge()
        val empty = visible.isEmpty()
        binding.emptyState.visibility = if (empty) View.VISIBLE else View.GONE
        binding.transactionList.visibility = if (empty) View.GONE else View.VISIBLE
        ThemeFx.staggerList(binding.transactionList, empty)
    }

    /**
     * In selection mode, a tap toggles the row instead of opening it. Otherwise the detail sheet
     * opens and forces a reload when it reports a change.
     */
    private fun openDetail(item: Expense) {
        if (adapter.selectionMode) {
            adapter.toggleSelection(item)
            return
        }
        ExpenseDetailSheet.show(this, item) { load(force = true) }
    }

    /**
     * The three callbacks are edit, which opens AddExpenseActivity for this item; a forced reload
     * after a change; and entering selection mode with this item preselected.
     */
    private fun showItemActions(item: Expense) {
        ExpenseListActions.showItemMenu(
            this,
            item,
            { expense ->
                startActivity(AddExpenseActivity.intentForEdit(this, expense))
            },
            { load(force = true) },
            { first ->
                adapter.enterSelection(first)
                // Refreshes the bar with the current selection count right after entering
                // selection mode.
                updateSelectionBar(adapter.selectedItems().size)
            }
        )
    }

    /**
     * The panel's visibility follows adapter.selectionMode, not the count. With three rows picked,
     * the text reads "3 selected", and Delete is disabled at zero.
     */
    private fun updateSelectionBar(count: Int) {
        val active = adapter.selectionMode
        binding.selectionPanel.root.visibility = if (active) View.VISIBLE else View.GONE
        binding.selectionPanel.selectionCountText.text = when (count) {
            0 -> "Select items"
            1 -> "1 selected"
            else -> "$count selected"
        }
        binding.selectionPanel.selectionDeleteButton.isEnabled = count > 0
    }

    // --------------------------------------------------------------
    // Advanced filter bottom sheet
    // --------------------------------------------------------------

    private fun openFilterSheet() {
        // Widgets are seeded from the current filter fields. Nothing is stored until Apply or
        // Reset, so Close discards any edits.
        val sheet = BottomSheetDialog(this)
        val b = DialogFilterBinding.inflate(LayoutInflater.from(this))
        sheet.setContentView(b.root)
        ThemeFx.expandSheet(sheet)
        ThemeFx.hintScroll(b.filterScroll, b.filterScrollFade)

        val periodOptions = listOf("Today", "This week", "This month", "This year", "Everything", "Custom")
        val typeOptions = listOf("All money", "I spent", "I got")
        val amountOptions = listOf("Any", "From (min)", "Up to (max)", "Equals")
        // The category choices depend on typeFilter when the sheet opens and do not change with
        // the type spinner inside it. distinct removes names shared by both lists.
        val categoryOptions = listOf("All kinds") + when (typeFilter) {
            "income" -> incomeCategories
            "expense" -> expenseCategories
            else -> (expenseCategories + incomeCategories).distinct()
        }
        val personOptions = listOf("Everybody") + people
        val paymentOptions = listOf("Any") + PaymentModes.ALL

        b.filterPeriod.adapter = spinnerAdapter(periodOptions)
        b.filterPerson.adapter = spinnerAdapter(personOptions)
        b.filterType.adapter = spinnerAdapter(typeOptions)
        b.filterCategory.adapter = spinnerAdapter(categoryOptions)
        b.filterAmountOp.adapter = spinnerAdapter(amountOptions)
        b.filterPayment.adapter = spinnerAdapter(paymentOptions)

        // coerceIn keeps the ordinal inside the option list.
        b.filterPeriod.setSelection(period.ordinal.coerceIn(0, periodOptions.lastIndex))
        // indexOf gives -1 for a value not in the list, which coerceAtLeast turns into 0, the
        // "all" entry.
        b.filterPerson.setSelection(personOptions.indexOf(personFilter).coerceAtLeast(0))
        b.filterType.setSelection(
            when (typeFilter) {
                "expense" -> 1
                "income" -> 2
                else -> 0
            }
        )
        b.filterCategory.setSelection(categoryOptions.indexOf(categoryFilter).coerceAtLeast(0))
        b.filterAmountOp.setSelection(amountOp.ordinal.coerceIn(0, amountOptions.lastIndex))
        // A stored amount is shown through Double.toString, so 50 appears as "50.0".
        b.filterAmountValue.setText(amountValue?.toString() ?: "")
        b.filterPayee.setText(payeeContains)
        b.filterComment.setText(commentContains)
        b.filterPayment.setSelection(paymentOptions.indexOf(paymentFilter).coerceAtLeast(0))

        // Custom-range date pickers (yyyy-MM-dd under the hood, dd/MM/yyyy for display)
        var fromDate = customFromDate ?: ymd(Calendar.getInstance())
        var toDate = customToDate ?: ymd(Calendar.getInstance())
        b.filterFromDate.setText(formatDisplayDate(fromDate))
        b.filterToDate.setText(formatDisplayDate(toDate))
        b.customDateRow.visibility =
            if (period == Period.CUSTOM) View.VISIBLE else View.GONE
        // Shows the date row whenever the spinner sits on the Custom position, which matches
        // Period.CUSTOM.ordinal.
        b.filterPeriod.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                b.customDateRow.visibility =
                    if (pos == Period.CUSTOM.ordinal) View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        b.filterFromDate.setOnClickListener {
            pickDate(fromDate) { chosen ->
                fromDate = chosen
                b.filterFromDate.setText(formatDisplayDate(chosen))
            }
        }
        b.filterToDate.setOnClickListener {
            pickDate(toDate) { chosen ->
                toDate = chosen
                b.filterToDate.setText(formatDisplayDate(chosen))
            }
        }

        b.closeFilterButton.setOnClickListener { sheet.dismiss() }
        // Resets every filter and the search. setText("") runs the TextWatcher, but searchQuery is
        // already empty, so only the load that follows refilters.
        b.resetFilterButton.setOnClickListener {
            period = Period.MONTH
            customFromDate = null
            customToDate = null
            personFilter = ""
            typeFilter = ""
            categoryFilter = ""
            amountOp = AmountOp.ANY
            amountValue = null
            payeeContains = ""
            commentContains = ""
            paymentFilter = ""
            searchQuery = ""
            binding.searchInput.setText("")
            sheet.dismiss()
            load(force = false)
        }
        b.applyFilterButton.setOnClickListener {
            // Converts the spinner position back to a Period through its ordinal.
            period = Period.values()[
                b.filterPeriod.selectedItemPosition.coerceIn(0, Period.values().lastIndex)
            ]
            if (period == Period.CUSTOM) {
                // Zero-padded yyyy-MM-dd strings compare in calendar order as plain text. Equal
                // dates pass and give a one-day range.
                if (fromDate > toDate) {
                    AppToast.error(this, "From date must be before To date")
                    return@setOnClickListener
                }
                customFromDate = fromDate
                customToDate = toDate
            }
            // The spinner labels are compared with their "all" entries, and a match stores an
            // empty filter.
            personFilter = b.filterPerson.selectedItem?.toString()
                ?.takeIf { it != "Everybody" }.orEmpty()
            typeFilter = when (b.filterType.selectedItemPosition) {
                1 -> "expense"
                2 -> "income"
                else -> ""
            }
            categoryFilter = b.filterCategory.selectedItem?.toString()
                ?.takeIf { it != "All kinds" }.orEmpty()
            amountOp = AmountOp.values()[
                b.filterAmountOp.selectedItemPosition.coerceIn(0, AmountOp.values().lastIndex)
            ]
            // Text that cannot be parsed becomes null, which the next check rejects for any
            // operator other than ANY.
            amountValue = b.filterAmountValue.text.toString().trim().toDoubleOrNull()
            if (amountOp != AmountOp.ANY && amountValue == null) {
                AppToast.error(this, "Enter an amount for that filter")
                return@setOnClickListener
            }
            payeeContains = b.filterPayee.text.toString().trim()
            commentContains = b.filterComment.text.toString().trim()
            paymentFilter = b.filterPayment.selectedItem?.toString()
                ?.takeIf { it != "Any" }.orEmpty()
            // A non-forced load reads from a cache when it covers the new range and fetches
            // otherwise.
            sheet.dismiss()
            load(force = false)
        }
        sheet.show()
    }

    private fun spinnerAdapter(items: List<String>) =
        ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)

    /**
     * The badge counts a search and the Custom period, but not the other preset periods, as active
     * filtering.
     */
    private fun updateFilterBadge() {
        val advanced = personFilter.isNotBlank() || typeFilter.isNotBlank() ||
            categoryFilter.isNotBlank() || amountOp != AmountOp.ANY ||
            payeeContains.isNotBlank() || commentContains.isNotBlank() ||
            paymentFilter.isNotBlank() || searchQuery.isNotBlank() ||
            period == Period.CUSTOM
        binding.filterBadge.visibility = if (advanced) View.VISIBLE else View.GONE
        binding.activeFiltersText.visibility = if (advanced) View.VISIBLE else View.GONE
        if (advanced) binding.activeFiltersText.text = "Filtered · tap filter to change"
    }

    /**
     * Unparsable parts fall back to the current year, January or day 1. The month is made
     * zero-based for DatePickerDialog, so "03" becomes 2, and the callback adds 1 back before
     * formatting.
     */
    private fun pickDate(current: String, onPicked: (String) -> Unit) {
        // current is yyyy-MM-dd
        val parts = current.split("-")
        val y = parts.getOrNull(0)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.YEAR)
        val m = (parts.getOrNull(1)?.toIntOrNull() ?: 1) - 1
        val d = parts.getOrNull(2)?.toIntOrNull() ?: 1
        DatePickerDialog(this, { _, year, month, day ->
            onPicked(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
        }, y, m, d).show()
    }

    /** Turns yyyy-MM-dd into dd/MM/yyyy for display. */
    private fun formatDisplayDate(ymd: String): String {
        // Input that does not have exactly three dash-separated parts is returned unchanged.
        val parts = ymd.split("-")
        if (parts.size != 3) return ymd
        return "${parts[2]}/${parts[1]}/${parts[0]}"
    }

    /**
     * ALL returns two null bounds, CUSTOM returns the stored dates, and the other periods run from
     * their start up to today.
     */
    private fun dateRange(p: Period): Pair<String?, String?> {
        if (p == Period.ALL) return null to null
        if (p == Period.CUSTOM) return customFromDate to customToDate

        val today = DisplayTime.todayLocalKey()
        if (p == Period.TODAY) return today to today
        val cal = Calendar.getInstance()
        val start = when (p) {
            // These branches only satisfy the exhaustive when, since the earlier returns have
            // already handled TODAY, ALL and CUSTOM.
            Period.TODAY, Period.ALL, Period.CUSTOM -> today
            // The week starts on Monday. On a Wednesday, DAY_OF_WEEK is 4, so the calendar moves
            // back 2 days. Sunday (1) moves back 6.
            Period.WEEK -> {
                val dow = cal.get(Calendar.DAY_OF_WEEK)
                cal.add(Calendar.DAY_OF_MONTH, -(if (dow == Calendar.SUNDAY) 6 else dow - 2))
                ymd(cal)
            }
            Period.MONTH -> {
                cal.set(Calendar.DAY_OF_MONTH, 1)
                ymd(cal)
            }
            Period.YEAR -> {
                cal.set(Calendar.DAY_OF_YEAR, 1)
                ymd(cal)
            }
        }
        return start to today
    }

    /**
     * Builds a zero-padded year-month-day key. Locale.US keeps the digits ASCII so that the keys
     * compare as text.
     */
    private fun ymd(cal: Calendar): String =
        String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))

    companion object {
        // The value passed as period is read in onCreate, and anything other than today, week,
        // year or all opens the MONTH view.
        private const val EXTRA_PERIOD = "period"
        /** [period] one of: today, week, month, year, all */
        fun intent(context: Context, period: String = "month"): Intent =
            Intent(context, TransactionsActivity::class.java).putExtra(EXTRA_PERIOD, period)
    }
}
