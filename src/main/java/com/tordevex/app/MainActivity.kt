package com.tordevex.app

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.tordevex.app.databinding.ActivityMainBinding
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * Home: totals, today's spending, the spending chart and recent entries for a week, month or year.
 * Open to everyone; the setup card leads to sign-in (Profile) and to the pay page until the sheet
 * can be used.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val adapter = ExpenseAdapter(::openDetail, ::showItemActions)
    private val money = NumberFormat.getCurrencyInstance(Locale("en", "IN"))

    /** One of week, month, year: the extras TransactionsActivity and ReviewActivity take. */
    private var period = "month"
    private var allItems: List<Expense> = emptyList()
    private var searchQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LicenseGate lets Home through unpaid; the setup card says what is missing.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.headerBar, padNavBar = false)
        ThemeFx.padBottomForNavigationBar(binding.bottomNav)
        ThemeFx.dockFabAboveBottomChrome(binding.addButton, binding.addButtonShadow, binding.bottomNav)
        ThemeFx.glowFab(binding.addButton)
        ThemeFx.tapScale(binding.spentCard, binding.receivedCard, binding.balanceCard)

        binding.profileButton.setOnClickListener { openProfile() }
        binding.setupSettingsButton.setOnClickListener { openProfile() }
        binding.setupPayButton.setOnClickListener {
            LicenseHelper.openPayPage(this, GoogleAuthHelper.signedInEmail(this))
        }
        binding.approvalButton.setOnClickListener {
            val (from, to) = dateRange()
            startActivity(ReviewActivity.intent(this, from, to, period))
        }
        binding.periodWeek.setOnClickListener { selectPeriod("week") }
        binding.periodMonth.setOnClickListener { selectPeriod("month") }
        binding.periodYear.setOnClickListener { selectPeriod("year") }
        binding.spentCard.setOnClickListener { startActivity(TypeListActivity.intentSpent(this)) }
        binding.receivedCard.setOnClickListener { startActivity(TypeListActivity.intentGot(this)) }
        binding.detailsButton.setOnClickListener { startActivity(TransactionsActivity.intent(this, period)) }
        binding.addButton.setOnClickListener { startActivity(Intent(this, AddExpenseActivity::class.java)) }
        binding.emptyAddButton.setOnClickListener { startActivity(Intent(this, AddExpenseActivity::class.java)) }
        binding.navHome.setOnClickListener { binding.dashboardContent.smoothScrollTo(0, 0) }
        binding.navReport.setOnClickListener { startActivity(Intent(this, ReportActivity::class.java)) }
        binding.navSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }

        binding.transactionList.layoutManager = LinearLayoutManager(this)
        binding.transactionList.isNestedScrollingEnabled = false
        binding.transactionList.adapter = adapter
        adapter.onSelectionChanged = { updateSelectionBar(it) }
        binding.selectionCancelButton.setOnClickListener { adapter.exitSelection() }
        binding.selectionSelectAllButton.setOnClickListener { adapter.selectAllVisible() }
        binding.selectionDeleteButton.setOnClickListener {
            val picked = adapter.selectedItems()
            if (picked.isEmpty()) return@setOnClickListener
            ExpenseListActions.confirmDeleteMany(this, picked) {
                adapter.exitSelection()
                load(force = true)
            }
        }
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString()?.trim().orEmpty()
                render()
            }
        })
        ThemeFx.bindRefresh(binding.swipeRefresh) { load(force = true) }

        SmsTracker.ensureReady(this)
        // The SMS, notification and microphone grants are asked for once; Settings can't ask again.
        if (!PermissionSetupHelper.hasAskedRuntime(this)) {
            val missing = PermissionSetupHelper.missingRuntimePermissions(this)
            if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing, REQ_PERMISSIONS)
            PermissionSetupHelper.markRuntimeAsked(this)
        }
        selectPeriod(period, reload = false)
    }

    override fun onResume() {
        super.onResume()
        AppToast.flush(this)
        UpdateChecker.onHostResume(this)
        load(force = false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Tracking starts from the moment SMS access is granted.
        if (requestCode == REQ_PERMISSIONS) SmsTracker.ensureReady(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (adapter.selectionMode) {
            adapter.exitSelection()
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    private fun openProfile() = startActivity(Intent(this, ProfileActivity::class.java))

    private fun selectPeriod(p: String, reload: Boolean = true) {
        period = p
        binding.periodWeek.isSelected = p == "week"
        binding.periodMonth.isSelected = p == "month"
        binding.periodYear.isSelected = p == "year"
        binding.homeSpentLabel.text = "Spent ${periodLabel()}"
        binding.spendingTitle.text = "Spending · ${periodLabel().replaceFirstChar { it.uppercase() }}"
        if (reload) load(force = false)
    }

    private fun periodLabel(): String = when (period) {
        "week" -> "this week"
        "year" -> "this year"
        else -> "this month"
    }

    /** From the first day of the week (Monday), month or year to today, as TransactionsActivity counts. */
    private fun dateRange(): Pair<String, String> {
        val cal = Calendar.getInstance()
        when (period) {
            "week" -> {
                val dow = cal.get(Calendar.DAY_OF_WEEK)
                cal.add(Calendar.DAY_OF_MONTH, -(if (dow == Calendar.SUNDAY) 6 else dow - 2))
            }
            "year" -> cal.set(Calendar.DAY_OF_YEAR, 1)
            else -> cal.set(Calendar.DAY_OF_MONTH, 1)
        }
        return DisplayTime.dayKeyFromMillis(cal.timeInMillis) to DisplayTime.todayLocalKey()
    }

    private fun load(force: Boolean) {
        renderHeader()
        // Nothing can be read before sign-in, the lifetime plan and a linked sheet.
        if (!NetworkHelper.isReady(this) || !LicenseHelper.isPaidCached(this)) {
            allItems = emptyList()
            render()
            // Pulling down after paying asks the licence server again, as the setup card says.
            if (force && GoogleAuthHelper.isSignedIn(this) && !LicenseHelper.isPaidCached(this)) checkLicence()
            return
        }
        val (from, to) = dateRange()
        ThemeFx.setShimmer(binding.dashboardShimmer.root, true, binding.dashboardContent)
        NetworkHelper.fetchDashboard(this, from, to, force, object : NetworkHelper.DashboardCallback {
            override fun onSuccess(data: NetworkHelper.DashboardBundle) {
                runOnUiThread {
                    ThemeFx.setShimmer(binding.dashboardShimmer.root, false, binding.dashboardContent)
                    allItems = data.expenses
                    render()
                }
            }

            override fun onFailure(error: String) {
                runOnUiThread {
                    ThemeFx.setShimmer(binding.dashboardShimmer.root, false, binding.dashboardContent)
                    if (allItems.isEmpty()) AppToast.error(this@MainActivity, error)
                }
            }
        })
    }

    private fun checkLicence() {
        LicenseHelper.check(this, GoogleAuthHelper.signedInEmail(this), true, object : LicenseHelper.Callback {
            override fun onResult(paid: Boolean, plan: String) {
                runOnUiThread { load(force = false) }
            }

            override fun onFailure(error: String) {
                runOnUiThread { AppToast.error(this@MainActivity, error) }
            }
        })
    }

    private fun renderHeader() {
        val name = NetworkHelper.getPersonName(this)
        binding.greetingText.text = "Hi, ${name.ifBlank { "there" }}"
        val signedIn = GoogleAuthHelper.isSignedIn(this)
        val paid = LicenseHelper.isPaidCached(this)
        binding.setupCard.visibility = if (NetworkHelper.isReady(this) && paid) View.GONE else View.VISIBLE
        binding.setupPayButton.visibility = if (signedIn && !paid) View.VISIBLE else View.GONE
        binding.setupSettingsButton.visibility = if (signedIn && !paid) View.GONE else View.VISIBLE
        when {
            !signedIn -> {
                binding.setupTitleText.text = "Set up Kharch Log"
                binding.setupMessageText.text =
                    "Sign in with Google in Settings to keep your money in your own Google Sheet."
            }
            !paid -> {
                binding.setupTitleText.text = "Unlock Kharch Log"
                binding.setupMessageText.text =
                    "Lifetime plan ₹${LicenseHelper.LIFETIME_PRICE_INR} for ${GoogleAuthHelper.signedInEmail(this)}. " +
                        "Pay once, then pull down to refresh."
            }
            else -> {
                binding.setupTitleText.text = "Link your sheet"
                binding.setupMessageText.text = "Open Settings to pick or create your Kharch Log sheet."
            }
        }
    }

    private fun render() {
        val visible = ReviewQueue.visibleInApp(allItems)
        val spent = visible.filter { !it.isIncome }.sumOf { it.amount }
        val got = visible.filter { it.isIncome }.sumOf { it.amount }
        val net = got - spent
        ThemeFx.countTo(binding.spentValue, spent) { formatMoney(it) }
        ThemeFx.countTo(binding.receivedValue, got) { formatMoney(it) }
        ThemeFx.countTo(binding.netValue, net) { (if (it < 0) "-" else "+") + formatMoney(kotlin.math.abs(it)) }
        binding.balanceValue.text =
            if (net < 0) "${formatMoney(-net)} overspent" else "${formatMoney(net)} left"
        val today = DisplayTime.todayLocalKey()
        val spentToday = visible.filter { !it.isIncome && DisplayTime.localDayKey(it.date) == today }.sumOf { it.amount }
        binding.todaySpentSummary.text = "Today you spent ${formatMoney(spentToday)}"

        val pending = ReviewQueue.pendingCount(this, allItems)
        binding.approvalBadge.visibility = if (pending > 0) View.VISIBLE else View.GONE
        binding.approvalBadge.text = if (pending > 99) "99+" else "$pending"

        renderChart(visible.filter { !it.isIncome }, spent)

        val shown = (if (searchQuery.isBlank()) allItems else allItems.filter { ExpenseSearch.matches(it, searchQuery) })
            .sortedWith(
                compareByDescending<Expense> { ReviewQueue.flaggedUnapproved(it) }.thenByDescending { it.date }
            )
            .let { if (searchQuery.isBlank()) it.take(RECENT_ROWS) else it }
        adapter.submit(shown)
        binding.activeFiltersText.visibility = if (searchQuery.isBlank()) View.GONE else View.VISIBLE
        binding.activeFiltersText.text = "${shown.size} found for “$searchQuery”"
        val empty = shown.isEmpty()
        binding.emptyState.visibility = if (empty) View.VISIBLE else View.GONE
        binding.emptyAddButton.visibility = if (empty && searchQuery.isBlank()) View.VISIBLE else View.GONE
        binding.emptyState.text = if (searchQuery.isBlank()) "Nothing here yet" else "No match for “$searchQuery”"
        binding.transactionList.visibility = if (empty) View.GONE else View.VISIBLE
        ThemeFx.staggerList(binding.transactionList, empty)
    }

    /** Spending by category, largest first, as the report shows it. */
    private fun renderChart(expenses: List<Expense>, total: Double) {
        val groups = expenses.groupBy { it.category.ifBlank { "Other" } }
            .map { (name, rows) -> name to rows.sumOf { it.amount } }
            .sortedByDescending { it.second }
        binding.homeExpenseChart.setData(
            groups.map { DonutChartView.Slice(it.first, it.second, CategoryColors.of(it.first, false)) },
            "Spent",
            formatMoney(total),
        )
        binding.legendGrid.removeAllViews()
        val density = resources.displayMetrics.density
        groups.forEach { (name, amount) ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (4 * density).toInt(), 0, (4 * density).toInt())
            }
            row.addView(View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(CategoryColors.of(name, false))
                }
            }, LinearLayout.LayoutParams((10 * density).toInt(), (10 * density).toInt()).apply {
                marginEnd = (8 * density).toInt()
            })
            val pct = if (total > 0) amount / total * 100.0 else 0.0
            row.addView(TextView(this).apply {
                setTextAppearance(R.style.TextAppearance_TordeVex_Body)
                text = "$name · ${formatMoney(amount)} · %.0f%%".format(pct)
            })
            binding.legendGrid.addView(row)
        }
    }

    private fun openDetail(item: Expense) {
        if (adapter.selectionMode) {
            adapter.toggleSelection(item)
            return
        }
        ExpenseDetailSheet.show(this, item) { load(force = true) }
    }

    private fun showItemActions(item: Expense) {
        ExpenseListActions.showItemMenu(
            this,
            item,
            { startActivity(AddExpenseActivity.intentForEdit(this, it)) },
            { load(force = true) },
            {
                adapter.enterSelection(it)
                updateSelectionBar(adapter.selectedItems().size)
            }
        )
    }

    private fun updateSelectionBar(count: Int) {
        binding.selectionBar.visibility = if (adapter.selectionMode) View.VISIBLE else View.GONE
        binding.selectionCountText.text = when (count) {
            0 -> "Select items"
            1 -> "1 selected"
            else -> "$count selected"
        }
        binding.selectionDeleteButton.isEnabled = count > 0
    }

    private fun formatMoney(value: Double): String = money.format(value).replace(".00", "")

    companion object {
        private const val REQ_PERMISSIONS = 4101
        private const val RECENT_ROWS = 30
    }
}
