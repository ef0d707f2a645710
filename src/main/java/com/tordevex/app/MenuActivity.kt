/*
 * Builds the app's menu screen, which sends taps on each row to another screen, a bottom sheet or
 * background work, and shows the account status, a review badge and the app version. onCreate
 * checks LicenseGate before it inflates anything, and then wires every row once. onResume redraws
 * the status, badge and long-press hint each time the screen comes to the front, so changes made
 * on other screens appear here. Sync and update checks mark their row busy before they start and
 * clear it in their completion callbacks.
 */
package com.tordevex.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tordevex.app.databinding.ActivityMenuBinding

class MenuActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMenuBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate returns false, onCreate returns before binding is assigned or any listener
        // is set.
        if (!LicenseGate.blockUnlessPaid(this)) return
        binding = ActivityMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.settingsRow.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        binding.voiceRow.setOnClickListener { showVoiceOptions() }
        binding.longPressRow.setOnClickListener {
            ExpenseListActions.showLongPressPreferencePicker(this) {
                renderLongPressHint()
            }
        }
        binding.reviewRow.setOnClickListener {
            startActivity(ReviewActivity.intent(this))
        }
        binding.syncRow.setOnClickListener { syncNow() }
        binding.checkUpdateRow.setOnClickListener {
            // When beginBusy returns false the tap does nothing; otherwise the row stays busy
            // until the checker's callback clears it.
            if (!ThemeFx.beginBusy(binding.checkUpdateRow)) return@setOnClickListener
            UpdateChecker.checkInBackground(this, force = true) {
                ThemeFx.setButtonBusy(binding.checkUpdateRow, false)
            }
        }
        binding.contactSupportRow.setOnClickListener { openSupportEmail() }
        binding.debugLogsRow.visibility = View.VISIBLE
        binding.debugLogsRow.setOnClickListener {
            startActivity(DebugLogActivity.intent(this))
        }
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // API 28 and newer expose the long version code; older releases only have the int
            // versionCode, which is widened to Long here.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            // For example, versionName "1.4" with code 12 shows "Kharch Log · v1.4 (12)".
            binding.versionText.text = "Kharch Log · v${pInfo.versionName} ($code)"
        } catch (_: Exception) {
            // If the package lookup throws, the label falls back to the bare app name.
            binding.versionText.text = "Kharch Log"
        }
    }

    override fun onResume() {
        super.onResume()
        UpdateChecker.onHostResume(this)
        renderStatus()
        renderLongPressHint()
    }

    /**
     * Reads the stored preference each time it runs, and is also passed as the picker's callback
     * so the hint changes as soon as a choice is made. ASK gets a fixed sentence; any other action
     * shows "Always" plus its lowercased label, so a label "Edit" becomes "Always edit".
     */
    private fun renderLongPressHint() {
        val action = ExpenseListActions.longPressAction(this)
        binding.longPressHint.text = when (action) {
            ExpenseListActions.LongPressAction.ASK -> "Ask each time — Edit, Delete, or Select"
            else -> "Always ${action.label.lowercase()}"
        }
    }

    private fun showVoiceOptions() {
        AppSheets.show(
            this,
            "Voice assistant",
            "Add an expense by speaking, or pin a shortcut on your home screen.",
            listOf(
                AppSheets.Action("Open Voice assistant", primary = true) {
                    startActivity(VoiceAddActivity.voiceListenIntent(this))
                },
                AppSheets.Action("Add shortcut to home screen") {
                    VoiceShortcutHelper.requestPin(this)
                }
            )
        )
    }

    private fun openSupportEmail() {
        val to = getString(R.string.support_email)
        val subject = "Kharch Log support"
        val body = "Hi Kharch Log team,\n\nDescribe your issue here:\n\n\n—\nApp: Kharch Log\n"
        // Uri.encode percent-encodes the subject and body so that spaces and newlines survive
        // inside the mailto query.
        val uri = Uri.parse(
            "mailto:$to?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}"
        )
        val send = Intent(Intent.ACTION_SENDTO, uri)
        try {
            // Any exception from starting the chooser is reported as a missing email app.
            startActivity(Intent.createChooser(send, getString(R.string.contact_support)))
        } catch (_: Exception) {
            AppToast.error(this, "No email app installed")
        }
    }

    /**
     * Signed in with a spreadsheet id and salary source "Payroll" gives "Kharch Log connected ·
     * Salary: Payroll". Not signed in with no salary source gives "Not signed in · No salary
     * keyword".
     */
    private fun renderStatus() {
        val customer = NetworkHelper.getPersonName(this)
        val sid = NetworkHelper.getSpreadsheetId(this)
        val salarySrc = NetworkHelper.getSalarySource(this)
        val signedIn = GoogleAuthHelper.isSignedIn(this)

        binding.menuGreeting.text = if (customer.isNotBlank()) "Hi, $customer" else "Your money book"
        binding.menuStatus.text = buildString {
            if (!signedIn) append("Not signed in")
            else if (sid.isNotBlank()) append("Kharch Log connected")
            else append("Sign in to set up Kharch Log")
            if (salarySrc.isNotBlank()) append(" · Salary: $salarySrc")
            else append(" · No salary keyword")
        }

        // Cached recent expenses are used only when the user is signed in and has a spreadsheet
        // id; otherwise the pending count is computed against an empty list.
        if (signedIn && sid.isNotBlank()) {
            updateReviewBadge(ExpenseCache.recent().orEmpty())
        } else {
            updateReviewBadge(emptyList())
        }
    }

    private fun updateReviewBadge(expenses: List<Expense>) {
        val pending = ReviewQueue.pendingCount(this, expenses)
        if (pending > 0) {
            binding.reviewBadge.visibility = View.VISIBLE
            // The badge caps at "99+" but the hint keeps the exact count, so 150 shows "99+" and
            // "150 pending for approval".
            binding.reviewBadge.text = if (pending > 99) "99+" else "$pending"
            binding.reviewHint.text = "$pending pending for approval"
        } else {
            binding.reviewBadge.visibility = View.GONE
            binding.reviewHint.text = "Uncategorized SMS and skipped messages"
        }
    }

    /**
     * When the user is not signed in, this opens the profile screen without marking the row busy.
     */
    private fun syncNow() {
        if (!GoogleAuthHelper.isSignedIn(this)) {
            AppToast.error(this, "Sign in with Google first")
            startActivity(Intent(this, ProfileActivity::class.java))
            return
        }
        if (!ThemeFx.beginBusy(binding.syncRow)) return
        AppToast.wait(this, "Syncing…")
        NetworkHelper.ensureWorkspace(this, object : NetworkHelper.ConfigCallback {
            override fun onSuccess(config: NetworkHelper.RemoteConfig) {
                // Both callbacks post their view work through runOnUiThread, so it runs on the
                // main thread whichever thread delivers the result.
                runOnUiThread {
                    ThemeFx.endBusy(binding.syncRow, true)
                    renderStatus()
                    // Salary "Payroll" with 3 people toasts "Loaded salary “Payroll” · 3 people";
                    // with neither, it toasts just "Synced".
                    val parts = mutableListOf<String>()
                    if (config.salarySource.isNotBlank()) {
                        parts.add("salary “${config.salarySource}”")
                    }
                    if (config.people.isNotEmpty()) parts.add("${config.people.size} people")
                    AppToast.success(
                        this@MenuActivity,
                        if (parts.isEmpty()) "Synced"
                        else "Loaded " + parts.joinToString(" · ")
                    )
                }
            }
            override fun onFailure(error: String) {
                runOnUiThread {
                    // On failure the row is released with setButtonBusy(false) rather than
                    // endBusy, and the status is not redrawn.
                    ThemeFx.setButtonBusy(binding.syncRow, false)
                    DebugUi.toastError(this@MenuActivity, "SYNC", "Sync failed: $error")
                }
            }
        })
    }
}
