/*
 * Shows a bottom sheet where the user picks a spreadsheet from a Drive search, creates a new one,
 * or links one by URL. show() inflates and displays the dialog, wires the list, the search field
 * and two buttons, then loads the unfiltered list. Typing triggers a search 350 ms after the last
 * keystroke through a main-thread Handler. load stores its query in latestQuery, and
 * NetworkHelper's callbacks update the UI only if their query is still the latest, so a slow older
 * response cannot replace newer results. Each action dismisses the sheet, and choosing a sheet,
 * creating one or linking by URL each hands control to a caller callback.
 */
package com.tordevex.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tordevex.app.databinding.BottomSheetSheetPickerBinding

class SheetPickerBottomSheet(
    private val activity: AppCompatActivity,
    private val onSelected: (NetworkHelper.SheetChoice) -> Unit,
    private val onCreateNew: () -> Unit,
    private val onLinkByUrl: (String) -> Unit,
    private val onRecoverable: (Intent) -> Unit
) {
    /**
     * Reads dialog when the row is tapped, so the sheet closes before onSelected runs.
     */
    private val adapter = SheetChoiceAdapter { choice ->
        dialog?.dismiss()
        onSelected(choice)
    }
    private val handler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null
    private var dialog: BottomSheetDialog? = null
    /** The query last sent; answers to an older one are dropped. */
    private var latestQuery = ""

    fun show() {
        val binding = BottomSheetSheetPickerBinding.inflate(activity.layoutInflater)
        val sheet = BottomSheetDialog(activity)
        sheet.setContentView(binding.root)
        // Sets the collapsed height to 85% of the screen, e.g. 1700 px on a 2000 px tall screen.
        sheet.behavior.peekHeight = (activity.resources.displayMetrics.heightPixels * 0.85).toInt()
        // Cancels a pending search so none starts after the sheet closes. A request already in
        // flight still calls back.
        sheet.setOnDismissListener { searchRunnable?.let { handler.removeCallbacks(it) } }
        sheet.show()
        // Stored after showing, so that row taps and buttons can dismiss the sheet through this
        // field.
        dialog = sheet

        binding.sheetPickerList.layoutManager = LinearLayoutManager(activity)
        binding.sheetPickerList.adapter = adapter

        binding.sheetSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the pending search and restarts the 350 ms timer, so typing
                // "rent" quickly sends one query instead of four.
                searchRunnable?.let { handler.removeCallbacks(it) }
                // A null or all-space entry becomes "", which lists everything, just like the
                // first load.
                val query = s?.toString()?.trim().orEmpty()
                val runnable = Runnable { load(binding, query) }
                searchRunnable = runnable
                handler.postDelayed(runnable, 350)
            }
        })

        binding.linkUrlButton.setOnClickListener {
            val url = binding.sheetUrlInput.text.toString().trim()
            // The tap is ignored, and the sheet stays open, when the URL is blank or
            // ThemeFx.beginBusy returns false.
            if (url.isBlank() || !ThemeFx.beginBusy(binding.linkUrlButton)) return@setOnClickListener
            onLinkByUrl(url)
            dialog?.dismiss()
        }
        binding.createNewSheetButton.setOnClickListener {
            if (!ThemeFx.beginBusy(binding.createNewSheetButton)) return@setOnClickListener
            onCreateNew()
            dialog?.dismiss()
        }

        // The first load uses an empty query.
        load(binding, "")
    }

    private fun load(binding: BottomSheetSheetPickerBinding, query: String) {
        ThemeFx.setShimmer(binding.sheetPickerShimmer.root, true, binding.sheetPickerList)
        binding.sheetPickerEmpty.visibility = View.GONE
        // Recorded before the request starts, so the callbacks can compare their own query against
        // it.
        latestQuery = query
        NetworkHelper.listSpreadsheets(activity, query, object : NetworkHelper.SheetListCallback {
            override fun onSuccess(items: List<NetworkHelper.SheetChoice>) {
                activity.runOnUiThread {
                    // For example, if "tax" is answered after "taxes" was sent, the "tax" result
                    // is dropped.
                    if (query != latestQuery) return@runOnUiThread
                    ThemeFx.setShimmer(binding.sheetPickerShimmer.root, false, binding.sheetPickerList)
                    adapter.submit(items)
                    binding.sheetPickerEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    // The text is always set, but it shows only when the list is empty.
                    binding.sheetPickerEmpty.text = when {
                        query.isBlank() -> "No spreadsheets in Drive — create new or paste a link"
                        else -> "No match for “$query” — try another search or paste link"
                    }
                }
            }

            override fun onFailure(error: String) {
                activity.runOnUiThread {
                    if (query != latestQuery) return@runOnUiThread
                    ThemeFx.setShimmer(binding.sheetPickerShimmer.root, false, binding.sheetPickerList)
                    binding.sheetPickerEmpty.visibility = View.VISIBLE
                    binding.sheetPickerEmpty.text = when {
                        // Errors mentioning sign-in, session or AUTH, in any case, get a
                        // re-sign-in hint. Any other error text is shown as it is.
                        error.contains("Sign in", ignoreCase = true) ||
                            error.contains("session", ignoreCase = true) ||
                            error.contains("AUTH", ignoreCase = true) ->
                            "Google session expired — close this and sign in again in Settings"
                        else -> error
                    }
                }
            }
        }, onRecoverable)
    }

}
