/*
 * Shows a form for recording money spent or received, in either create or edit mode, and sends the
 * result through NetworkHelper. The companion builds launch intents whose extras onCreate and
 * prefillFromIntent read back, and a present id extra switches the screen into edit mode. The
 * expense/income toggle drives the title, the category list and the signed hero amount through
 * setType. Categories start from built-in lists and are swapped for server lists when they arrive,
 * while pendingCategory keeps an edited item's category selected across rebinds. Saving checks the
 * amount, marks the button busy, then updates or creates the record and closes on success.
 */
package com.tordevex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.animation.OvershootInterpolator
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.tordevex.app.databinding.ActivityAddExpenseBinding
import java.text.NumberFormat
import java.util.Locale

/**
 * Also used in "edit" mode: when launched with intent extras describing an
 * existing Expense, it pre-fills the form and saves the changes.
 */
class AddExpenseActivity : AppCompatActivity() {

    /**
     * Extra keys shared by the intent builders below and the readers in onCreate and
     * prefillFromIntent, so a key changed in one place must be changed in the other.
     */
    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_AMOUNT = "amount"
        private const val EXTRA_CATEGORY = "category"
        private const val EXTRA_PAYMENT = "payment"
        private const val EXTRA_COMMENT = "comment"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_PAYEE = "payee"
        private const val EXTRA_UPI = "upi"
        private const val EXTRA_RAW_SMS = "raw_sms"

        /**
         * Carries every editable field plus the id; the id extra is what makes onCreate treat the
         * launch as an edit.
         */
        fun intentForEdit(context: Context, item: Expense): Intent =
            Intent(context, AddExpenseActivity::class.java).apply {
                putExtra(EXTRA_ID, item.id)
                putExtra(EXTRA_AMOUNT, item.amount)
                putExtra(EXTRA_CATEGORY, item.category)
                putExtra(EXTRA_PAYMENT, item.paymentMode)
                putExtra(EXTRA_PAYEE, item.payee)
                putExtra(EXTRA_UPI, item.upiRef)
                putExtra(EXTRA_COMMENT, item.comment)
                putExtra(EXTRA_TYPE, item.type)
            }

        /**
         * Builds an intent for adding expense/income from an SMS that was skipped.
         * Pre-fills the comment field with the raw SMS body so the user doesn't
         * have to re-type it.
         */
        fun intentFromSkipped(context: Context, skipped: SkippedSms): Intent =
            Intent(context, AddExpenseActivity::class.java).apply {
                putExtra(EXTRA_COMMENT, skipped.body)
                putExtra(EXTRA_RAW_SMS, skipped.body)
                // Payee left blank.
                putExtra(EXTRA_PAYEE, "")
            }
    }

    private lateinit var binding: ActivityAddExpenseBinding
    /**
     * Null means a new record; otherwise it is the id passed to updateExpense, and it also picks
     * the title, the hint, the button text and the success wording.
     */
    private var editingId: String? = null
    /**
     * The category of the record being edited, re-matched by every bindCategories call, so it
     * survives type toggles and the later swap to server lists.
     */
    private var pendingCategory: String? = null

    private val fallbackExpense = listOf(
        "Food", "Groceries", "Transport", "Fuel", "Shopping",
        "Bills & Utilities", "Rent", "Entertainment", "Health",
        "Travel", "Education", "Investment", "Other"
    )
    /**
     * Its "Others" entry matches the income fallback used in save when the spinner has no
     * selection.
     */
    private val fallbackIncome = listOf("Salary", "Personal", "Others")

    /**
     * Replaced by a server list only when that list is non-empty, so a failed or empty fetch keeps
     * these defaults.
     */
    private var expenseCategories: List<String> = fallbackExpense
    private var incomeCategories: List<String> = fallbackIncome

    /** Preserved when editing — the payee field may be left blank. */
    private var existingPayee: String = ""
    /** Preserved when editing — we don't expose UPI ref in the form. */
    private var existingUpiRef: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No record access without a valid licence.
        if (!LicenseGate.blockUnlessPaid(this)) return
        binding = ActivityAddExpenseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)
        ThemeFx.shadow(binding.heroCard, 14f, 24f)
        ThemeFx.shadow(binding.amountCard, 10f, 22f)
        ThemeFx.shadow(binding.metaCard, 10f, 22f)
        ThemeFx.shadow(binding.noteCard, 10f, 22f)
        ThemeFx.styleGlowButton(binding.saveButton)
        ThemeFx.popIn(binding.formRoot)

        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }

        editingId = intent.getStringExtra(EXTRA_ID)
        // A blank stored name is shown as "Unknown".
        val who = NetworkHelper.getPersonName(this).ifBlank { "Unknown" }
        binding.personHint.text = if (editingId != null) "Changing a note for $who"
                                   else "This will be saved as $who"

        binding.paymentModeSpinner.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, PaymentModes.ALL)

        // Sets a default expense state first, so the toggles are checked before prefillFromIntent
        // or bindCategories read isIncome.
        setType(income = false, animate = false)
        if (editingId != null) prefillFromIntent()
        else intent.getStringExtra(EXTRA_COMMENT)?.let { binding.commentInput.setText(it) }

        // Runs again after prefillFromIntent because the setType call inside it binds categories
        // before pendingCategory is assigned.
        bindCategories()
        binding.expenseButton.setOnClickListener { ThemeFx.tick(it); setType(income = false) }
        binding.incomeButton.setOnClickListener { ThemeFx.tick(it); setType(income = true) }
        binding.amountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateHero() }
        })
        updateHero()
        binding.saveButton.setOnClickListener { save() }
        binding.saveButton.text = if (editingId != null) "Update" else "Save"

        // Runs last; a successful fetch rebinds the spinner later on the UI thread, after the form
        // is already usable.
        loadRemoteCategories()
    }

    /**
     * Every type change rebuilds the category adapter, which resets the spinner unless
     * pendingCategory matches an entry in the new list.
     */
    private fun setType(income: Boolean, animate: Boolean = true) {
        binding.expenseButton.isChecked = !income
        binding.incomeButton.isChecked = income
        updateTitle(income)
        bindCategories()
        updateHero()
        if (animate) {
            val active = if (income) binding.incomeButton else binding.expenseButton
            active.scaleX = 0.94f
            active.scaleY = 0.94f
            active.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(220)
                .setInterpolator(OvershootInterpolator(3f))
                .start()
        }
    }

    private fun updateHero() {
        // Unparseable or empty input is shown as zero rather than blocking the display.
        val amount = binding.amountInput.text.toString().trim().toDoubleOrNull() ?: 0.0
        val prefix = if (isIncome()) "+ " else "- "
        // Formats with the en-IN currency format and drops a ".00" ending, so typing 1500 as an
        // expense shows "- ₹1,500" while 12.5 keeps its decimals.
        val money = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
            .format(amount)
            .replace(".00", "")
        binding.heroAmount.text = "$prefix$money"
    }

    private fun updateTitle(income: Boolean) {
        binding.toolbar.title = when {
            editingId != null && income -> "Change money in"
            editingId != null -> "Change money out"
            income -> "I got money"
            else -> "I spent money"
        }
    }

    /**
     * Payee and UPI ref go into fields so save can reuse them; the UPI ref has no input and is
     * only passed back on update.
     */
    private fun prefillFromIntent() {
        val type = intent.getStringExtra(EXTRA_TYPE) ?: "expense"
        existingPayee = intent.getStringExtra(EXTRA_PAYEE) ?: ""
        existingUpiRef = intent.getStringExtra(EXTRA_UPI) ?: ""
        // Any type other than "income", including a missing one, is treated as an expense.
        setType(income = type == "income", animate = false)
        val amt = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0)
        // A zero or missing amount leaves the input empty instead of showing 0.0.
        if (amt > 0) binding.amountInput.setText(amt.toString())
        // Stored only here; the next bindCategories call selects it.
        pendingCategory = intent.getStringExtra(EXTRA_CATEGORY)
        val mode = intent.getStringExtra(EXTRA_PAYMENT) ?: ""
        binding.paymentModeSpinner.setSelection(PaymentModes.indexOf(mode))
        binding.commentInput.setText(intent.getStringExtra(EXTRA_COMMENT) ?: "")
        binding.payeeInput.setText(existingPayee)
    }

    private fun isIncome(): Boolean = binding.incomeButton.isChecked

    private fun bindCategories() {
        val categories = if (isIncome()) incomeCategories else expenseCategories
        binding.categorySpinner.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, categories)
        // Matching ignores case, so a pending "food" selects "Food"; with no match the spinner
        // stays on its first entry.
        pendingCategory?.takeIf { it.isNotBlank() }?.let { pending ->
            val idx = categories.indexOfFirst { it.equals(pending, ignoreCase = true) }
            if (idx >= 0) {
                binding.categorySpinner.setSelection(idx)
            }
        }
        binding.newCategoryInput.hint = if (isIncome()) "Or type a new income category"
                                         else "Or type a new category"
    }

    private fun loadRemoteCategories() {
        NetworkHelper.fetchCategories(this, object : NetworkHelper.CategoryListsCallback {
            override fun onSuccess(expense: List<String>, income: List<String>) {
                runOnUiThread {
                    // Each list is replaced independently, so an empty income list from the server
                    // keeps the built-in income categories.
                    if (expense.isNotEmpty()) expenseCategories = expense
                    if (income.isNotEmpty()) incomeCategories = income
                    bindCategories()
                }
            }
            // A failure is ignored and the built-in lists stay in use.
            override fun onFailure(error: String) {}
        })
    }

    private fun save() {
        val amount = binding.amountInput.text.toString().trim().toDoubleOrNull()
        // Rejects empty, non-numeric, zero and negative input before any network call.
        if (amount == null || amount <= 0) {
            AppToast.error(this, "Enter a valid amount")
            return
        }
        val type = if (isIncome()) "income" else "expense"
        val categoryFallback = if (isIncome()) "Others" else "Other"
        val newCatName = binding.newCategoryInput.text.toString().trim()
        // A typed new category takes precedence over the spinner selection.
        val category = if (newCatName.isNotBlank()) newCatName
            else (binding.categorySpinner.selectedItem?.toString() ?: categoryFallback)
        val paymentMode = binding.paymentModeSpinner.selectedItem?.toString() ?: "Other"
        val note = binding.commentInput.text.toString().trim()
        val enteredPayee = binding.payeeInput.text.toString().trim()
        // In edit mode, clearing the payee field keeps the stored payee instead of erasing it.
        val payee = if (enteredPayee.isNotBlank()) enteredPayee else existingPayee

        // Ignore tapping Save again on an in-flight save.
        if (!ThemeFx.beginBusy(binding.saveButton)) return

        // Sent without waiting for its result, so the record is saved with the new category name
        // even if adding the category fails.
        if (newCatName.isNotBlank()) {
            NetworkHelper.addCategory(this, newCatName, type,
                object : NetworkHelper.ResultCallback {
                    override fun onSuccess(response: String) {}
                    override fun onFailure(error: String) {}
                })
        }

        val callback = object : NetworkHelper.ResultCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    val verb = if (editingId != null) "Updated" else "Saved"
                    binding.saveButton.text = "$verb ✓"
                    ThemeFx.tick(binding.saveButton)
                    // success → end the busy state before finishing
                    ThemeFx.endBusy(binding.saveButton, success = true)
                    AppToast.success(this@AddExpenseActivity, verb)
                    // Closing is delayed by 420 ms so the confirmation text and toast are visible
                    // first.
                    binding.saveButton.postDelayed({ finish() }, 420)
                }
            }
            override fun onFailure(error: String) {
                runOnUiThread {
                    // failure → re-enable the button so the user can retry
                    ThemeFx.setButtonBusy(binding.saveButton, false)
                    AppToast.error(this@AddExpenseActivity, "Failed: $error")
                }
            }
        }

        // Copied to a local val so the null check lets the compiler treat it as a non-null String.
        val id = editingId
        if (id != null) {
            NetworkHelper.updateExpense(
                this, id, amount, category, paymentMode,
                comment = note, type = type, payee = payee, upiRef = existingUpiRef,
                callback = callback
            )
        } else {
            // New records are tagged with source "manual" and always get an empty UPI ref.
            NetworkHelper.sendExpense(
                this, amount, category, paymentMode,
                comment = note, source = "manual", type = type,
                payee = payee, upiRef = "", callback = callback
            )
        }
    }
}
