/*
 * Builds one income or expense entry from speech, from the launching intent or from typing, and
 * saves it with source "voice". onCreate first checks the paid licence and wires the form. It then
 * applies a draft parsed from the intent, or, when EXTRA_LISTEN is set on first creation, starts
 * the system recognizer; the recognizer's first result is parsed in onActivityResult and applied
 * the same way. pendingCategory keeps a heard category across list rebuilds, whether a type switch
 * or the remote lists arriving caused them. person keeps a payer named in the phrase and is sent
 * as personOverride when saving.
 */
package com.tordevex.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.tordevex.app.databinding.ActivityVoiceAddBinding
import java.text.NumberFormat
import java.util.Locale

/**
 * Voice add: the spoken phrase, an assistant's query or extras, or a kharchlog://add link is read
 * by VoiceExpenseParser into the same form the add screen has, and saved the same way.
 */
class VoiceAddActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVoiceAddBinding
    /** The sheet's default lists until the Config tab's arrive. */
    private var expenseCategories = SheetsApi.defaultExpenseCats
    /**
     * Like the expense list, this is replaced only by a non-empty list from the sheet.
     */
    private var incomeCategories = SheetsApi.defaultIncomeCats
    /**
     * Holds the category text from the last draft applied; each bindCategories call either selects
     * it in the spinner or puts it in the new-category field.
     */
    private var pendingCategory = ""
    /** The payer named in the phrase ("paid by Ravi"); blank means the profile name. */
    private var person = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For an unpaid user onCreate stops here, before the layout is inflated, so no listener is
        // set and no recognizer starts.
        if (!LicenseGate.blockUnlessPaid(this)) return
        binding = ActivityVoiceAddBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)
        ThemeFx.shadow(binding.voiceCard, 14f, 24f)
        ThemeFx.shadow(binding.heroCard, 14f, 24f)
        ThemeFx.shadow(binding.amountCard, 10f, 22f)
        ThemeFx.shadow(binding.metaCard, 10f, 22f)
        ThemeFx.shadow(binding.noteCard, 10f, 22f)
        ThemeFx.styleGlowButton(binding.saveButton)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // apply selects the payment mode by PaymentModes.indexOf, so this adapter must list
        // PaymentModes.ALL in the same order.
        binding.paymentModeSpinner.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, PaymentModes.ALL)
        binding.expenseButton.setOnClickListener { ThemeFx.tick(it); setType(income = false) }
        binding.incomeButton.setOnClickListener { ThemeFx.tick(it); setType(income = true) }
        // Every edit to the amount, apply's setText included, redraws the hero line.
        binding.amountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateHero()
        })
        binding.micButton.setOnClickListener { listen() }
        binding.saveButton.setOnClickListener { save() }
        // Makes expense the default and runs the first bindCategories and updateHero.
        setType(income = false)
        renderPerson()
        loadRemoteCategories()

        // An assistant intent or link carries the text or the fields; the voice row asks to listen.
        val draft = VoiceExpenseParser.fromIntent(intent)
        // The launching intent is read again on each creation, so a recreated activity re-applies
        // its draft. Only the listen request is limited to the first creation, so rotating does
        // not restart the recognizer.
        if (draft.isReady() || draft.rawQuery.isNotBlank()) {
            apply(draft)
        } else if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_LISTEN, false)) {
            listen()
        }
    }

    private fun listen() {
        // Requests free-form recognition, and the prompt shows the kind of phrase the parser
        // expects.
        val speak = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Say: spent 250 on food by UPI")
        }
        binding.listenHint.text = "Listening…"
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(speak, REQ_SPEECH)
        } catch (_: ActivityNotFoundException) {
            // When no app can take the speech intent, the hint goes back to its idle text and the
            // user is told to type instead.
            binding.listenHint.text = "Tap the mic and say what you spent"
            AppToast.error(this, "No speech recognizer on this phone — type it instead")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // The hint is reset whatever the result. Only the first recognition is used, and a cancel
        // or a blank result leaves the form as it was.
        if (requestCode != REQ_SPEECH) return
        binding.listenHint.text = "Tap the mic and say what you spent"
        val heard = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (resultCode == RESULT_OK && !heard.isNullOrBlank()) apply(VoiceExpenseParser.parseFreeform(heard))
    }

    /** Fills the form from what was heard; fields the phrase left out keep their values. */
    private fun apply(draft: VoiceExpenseDraft) {
        // Shows "—" when the draft had no raw query.
        binding.queryPreview.text = draft.rawQuery.ifBlank { "—" }
        // Any type other than "income" switches the form to expense, so every draft sets the
        // toggle.
        setType(income = draft.type == "income")
        // Whole amounts lose the decimal: 250.0 becomes "250", while 12.5 stays "12.5".
        draft.amount?.let { binding.amountInput.setText(if (it % 1.0 == 0.0) it.toLong().toString() else it.toString()) }
        if (draft.paymentMode.isNotBlank()) {
            binding.paymentModeSpinner.setSelection(PaymentModes.indexOf(draft.paymentMode))
        }
        pendingCategory = draft.category
        // Needed even though setType already bound the lists, because that call ran with the
        // previous pendingCategory.
        bindCategories()
        if (draft.note.isNotBlank()) binding.commentInput.setText(draft.note)
        // Replaced even with a blank value, which sends the hint back to the profile name.
        person = draft.person
        renderPerson()
    }

    private fun renderPerson() {
        // Falls back from the payer in the draft to the profile name, then to "Unknown".
        val who = person.ifBlank { NetworkHelper.getPersonName(this).ifBlank { "Unknown" } }
        binding.personHint.text = "This will be saved as $who"
    }

    /**
     * The income toggle alone decides the type for the hero sign, the category list and save.
     */
    private fun isIncome(): Boolean = binding.incomeButton.isChecked

    private fun setType(income: Boolean) {
        binding.expenseButton.isChecked = !income
        binding.incomeButton.isChecked = income
        bindCategories()
        updateHero()
    }

    private fun updateHero() {
        // A blank or unreadable amount shows as 0.
        val amount = binding.amountInput.text.toString().trim().toDoubleOrNull() ?: 0.0
        // Removing ".00" drops the decimals only from whole amounts: 250 shows without decimals,
        // while 12.5 keeps its ".50".
        val money = NumberFormat.getCurrencyInstance(Locale("en", "IN")).format(amount).replace(".00", "")
        binding.heroAmount.text = (if (isIncome()) "+ " else "- ") + money
    }

    /** A category heard that the lists lack goes to the new-category field. */
    private fun bindCategories() {
        // A new adapter on each call puts the spinner back at its first item unless the pending
        // category matches.
        val categories = if (isIncome()) incomeCategories else expenseCategories
        binding.categorySpinner.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, categories)
        // The match ignores case, so a heard "food" selects "Food".
        val idx = categories.indexOfFirst { it.equals(pendingCategory, ignoreCase = true) }
        if (idx >= 0) binding.categorySpinner.setSelection(idx)
        // A match clears the new-category field and a miss overwrites it, so text typed there by
        // hand is replaced on every rebind, including a type switch.
        binding.newCategoryInput.setText(if (idx < 0) pendingCategory else "")
    }

    private fun loadRemoteCategories() {
        NetworkHelper.fetchCategories(this, object : NetworkHelper.CategoryListsCallback {
            override fun onSuccess(expense: List<String>, income: List<String>) {
                runOnUiThread {
                    // An empty list from the sheet keeps the defaults, and a failed fetch leaves
                    // the form on them.
                    if (expense.isNotEmpty()) expenseCategories = expense
                    if (income.isNotEmpty()) incomeCategories = income
                    bindCategories()
                }
            }

            override fun onFailure(error: String) {}
        })
    }

    private fun save() {
        val amount = binding.amountInput.text.toString().trim().toDoubleOrNull()
        // A blank, unreadable, zero or negative amount stops the save before the button turns
        // busy.
        if (amount == null || amount <= 0) {
            AppToast.error(this, "Enter a valid amount")
            return
        }
        val type = if (isIncome()) "income" else "expense"
        val newCatName = binding.newCategoryInput.text.toString().trim()
        // Text in the new-category field wins over the spinner. With neither, income falls back to
        // "Others" and expense to "Other".
        val category = newCatName.ifBlank {
            binding.categorySpinner.selectedItem?.toString() ?: if (isIncome()) "Others" else "Other"
        }
        if (!ThemeFx.beginBusy(binding.saveButton)) return
        NetworkHelper.sendExpense(
            this, amount, category,
            binding.paymentModeSpinner.selectedItem?.toString() ?: "Other",
            comment = binding.commentInput.text.toString().trim(),
            source = "voice",
            type = type,
            payee = binding.payeeInput.text.toString().trim(),
            personOverride = person,
            callback = object : NetworkHelper.ResultCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        ThemeFx.endBusy(binding.saveButton, success = true)
                        AppToast.success(this@VoiceAddActivity, "Saved")
                        // The screen closes 420 ms after success; a failure instead keeps the form
                        // open for another try.
                        binding.saveButton.postDelayed({ finish() }, 420)
                    }
                }

                override fun onFailure(error: String) {
                    runOnUiThread {
                        ThemeFx.setButtonBusy(binding.saveButton, false)
                        AppToast.error(this@VoiceAddActivity, "Failed: $error")
                    }
                }
            },
        )
    }

    companion object {
        /**
         * EXTRA_LISTEN is read only in onCreate, and REQ_SPEECH is the only request code
         * onActivityResult handles.
         */
        private const val EXTRA_LISTEN = "listen"
        private const val REQ_SPEECH = 4401

        /** Opens the voice form and starts the system speech recognizer at once. */
        fun voiceListenIntent(context: Context): Intent =
            Intent(context, VoiceAddActivity::class.java).putExtra(EXTRA_LISTEN, true)
    }
}
