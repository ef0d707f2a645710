package com.tordevex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.tordevex.app.databinding.ActivityReviewBinding

class ReviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReviewBinding
    private var fromDate: String? = null
    private var toDate: String? = null
    private var allExpenses: List<Expense> = emptyList()

    private val adapter = ReviewAdapter(
        onApprove = { expense, btn -> approveExpense(expense, btn) },
        onEdit = { expense -> startActivity(AddExpenseActivity.intentForEdit(this, expense)) },
        onReject = { expense -> rejectExpense(expense) },
        onRowTap = { expense -> ExpenseDetailSheet.show(this, expense) { load(true) } },
        onApproveSkipped = { sms, btn -> approveSkipped(sms, btn) },
        onEditSkipped = { sms -> startActivity(AddExpenseActivity.intentFromSkipped(this, sms)) },
        onRejectSkipped = { sms ->
            AppSheets.confirm(
                this,
                title = "Reject skipped SMS?",
                message = "This removes the message from your review queue. It won't be added to your sheet.",
                positiveLabel = "Reject",
                destructive = true
            ) { done ->
                ReviewQueue.dismissSkipped(this, sms.id)
                // Only the local queue changed, so re-rendering is enough and no fetch is needed.
                render()
                done()
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!LicenseGate.blockUnlessPaid(this)) return
        binding = ActivityReviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }

        val today = DisplayTime.todayLocalKey()
        // A missing or blank extra falls back to today, so the default range is today only.
        fromDate = intent.getStringExtra(EXTRA_FROM)?.takeIf { it.isNotBlank() } ?: today
        toDate = intent.getStringExtra(EXTRA_TO)?.takeIf { it.isNotBlank() } ?: today
        // An absent or unknown period gives the plain title.
        binding.toolbar.title = when (intent.getStringExtra(EXTRA_PERIOD)) {
            "today" -> "Needs review · Today"
            "week" -> "Needs review · This week"
            "month" -> "Needs review · This month"
            "year" -> "Needs review · This year"
            else -> "Needs review"
        }

        binding.reviewList.layoutManager = LinearLayoutManager(this)
        binding.reviewList.adapter = adapter
        ThemeFx.bindRefresh(binding.swipeRefresh) { load(true) }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load(force: Boolean = false) {
        // Snapshot the range into locals so the cache lookups and the network callback all use one
        // stable pair of values.
        val fromDate = fromDate
        val toDate = toDate
        // A normal load tries the dashboard cache, then ExpenseCache, before the network. A forced
        // load (swipe refresh, after approve or reject) skips both caches.
        if (!force) {
            DashboardCache.get(this, fromDate, toDate)?.let { cached ->
                allExpenses = cached.expenses
                render()
                ThemeFx.setShimmer(binding.listShimmer.root, false, binding.reviewList, binding.emptyState)
                return
            }
            // Both checks must pass. Covering the range alone is not enough without a recent
            // snapshot.
            if (ExpenseCache.covers(fromDate, toDate) && ExpenseCache.recent() != null) {
                allExpenses = ExpenseCache.filter(fromDate, toDate)
                render()
                ThemeFx.setShimmer(binding.listShimmer.root, false, binding.reviewList, binding.emptyState)
                return
            }
        }
        ThemeFx.setShimmer(binding.listShimmer.root, true, binding.reviewList, binding.emptyState)
        NetworkHelper.fetchExpenses(
            this,
            fromDate,
            toDate,
            force,
            object : NetworkHelper.ExpensesCallback {
                override fun onSuccess(expenses: List<Expense>) {
                    // Callbacks may arrive off the main thread, and views may only be touched on
                    // it.
                    runOnUiThread {
                        allExpenses = expenses
                        render()
                        ThemeFx.setShimmer(
                            binding.listShimmer.root,
                            false,
                            binding.reviewList,
                            binding.emptyState
                        )
                    }
                }

                override fun onFailure(message: String) {
                    runOnUiThread {
                        ThemeFx.setShimmer(
                            binding.listShimmer.root,
                            false,
                            binding.reviewList,
                            binding.emptyState
                        )
                        AppToast.error(this@ReviewActivity, message)
                    }
                }
            }
        )
    }

    private fun render() {
        // Re-filter by local date, since a cached list can span more than the requested range.
        val inRange = allExpenses.filter { DisplayTime.isWithinLocalRange(it.date, fromDate, toDate) }
        // Pending rows come from the fetched sheet expenses. Skipped SMS come from the local
        // review queue, so a failed fetch still shows them.
        val pending = ReviewQueue.pendingOnSheet(this, inRange)
        val skipped = ReviewQueue.skippedInRange(this, fromDate, toDate)
        adapter.submit(pending, skipped)
        binding.summaryText.text = when {
            pending.isEmpty() && skipped.isEmpty() -> "All caught up — nothing needs review"
            pending.isNotEmpty() && skipped.isNotEmpty() ->
                "${pending.size} need approval · ${skipped.size} skipped SMS"
            pending.isNotEmpty() -> "${pending.size} need approval"
            else -> "${skipped.size} skipped SMS"
        }
        val empty = pending.isEmpty() && skipped.isEmpty()
        binding.emptyState.visibility = if (empty) View.VISIBLE else View.GONE
        binding.reviewList.visibility = if (empty) View.GONE else View.VISIBLE
        ThemeFx.staggerList(binding.reviewList, empty)
    }

    private fun approveExpense(expense: Expense, btn: View) {
        // A false result means the button can't go busy, so nothing is sent.
        if (!ThemeFx.beginBusy(btn)) return
        ExpenseReviewActions.approve(
            this,
            expense,
            onDone = {
                ThemeFx.endBusy(btn, true)
                load(force = true)
            },
            onFail = { error ->
                ThemeFx.setButtonBusy(btn, false)
                AppToast.error(this, error)
            }
        )
    }

    private fun rejectExpense(expense: Expense) {
        ExpenseListActions.confirmRejectOne(this, expense) { load(force = true) }
    }

    private fun approveSkipped(sms: SkippedSms, btn: View) {
        val draft = SmsMoneyHandler.parseForApprove(this, sms.body, sms.sender)
        // A null draft means the SMS can't be turned into an expense automatically, and the user
        // must fill it in via Edit.
        if (draft == null) {
            AppToast.info(this, "Can't auto-add — tap Edit")
            return
        }
        // Set busy only after parsing succeeds, so a failed parse never leaves the button stuck
        // busy.
        if (!ThemeFx.beginBusy(btn)) return
        NetworkHelper.sendExpense(
            this,
            draft.amount,
            draft.category,
            draft.paymentMode,
            draft.comment,
            "sms",
            draft.type,
            sms.body,
            draft.payee,
            draft.upiRef,
            sms.sender,
            smsDateMillis = sms.dateMillis,
            approved = "Yes",
            callback = object : NetworkHelper.ResultCallback {
                override fun onSuccess(message: String) {
                    runOnUiThread {
                        // Drop the SMS from the queue only after the server accepts it. On failure
                        // it stays reviewable.
                        ReviewQueue.dismissSkipped(this@ReviewActivity, sms.id)
                        ThemeFx.endBusy(btn, true)
                        AppToast.success(this@ReviewActivity, "Added · ${draft.category}")
                        load(force = true)
                    }
                }

                override fun onFailure(message: String) {
                    runOnUiThread {
                        ThemeFx.setButtonBusy(btn, false)
                        AppToast.error(this@ReviewActivity, message)
                    }
                }
            }
        )
    }

    companion object {
        private const val EXTRA_FROM = "from"
        private const val EXTRA_TO = "to"
        private const val EXTRA_PERIOD = "period"

        /**
         * All arguments may be null. onCreate treats a null range as today.
         */
        fun intent(context: Context, from: String? = null, to: String? = null, period: String? = null): Intent {
            return Intent(context, ReviewActivity::class.java).apply {
                putExtra(EXTRA_FROM, from)
                putExtra(EXTRA_TO, to)
                putExtra(EXTRA_PERIOD, period)
            }
        }
    }
}
