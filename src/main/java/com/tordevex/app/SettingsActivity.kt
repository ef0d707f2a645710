/*
 * Sets up the settings screen once the licence check lets it through: styles the rows, animates
 * the list in, and gives each row its action. The actions are a voice options sheet, a manual
 * sync, a forced update check, the long-press preference, the feedback screens and support mail.
 * Sync and update check put their row into a busy state when tapped, and their callbacks clear it
 * when the work ends. The version label comes from the package manager, with a plain-name
 * fallback. onResume gives UpdateChecker a turn each time the screen comes back.
 */
package com.tordevex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tordevex.app.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When blockUnlessPaid returns false, this returns before inflating, so no content is set
        // and binding stays uninitialised. onResume only passes the activity on.
        if (!LicenseGate.blockUnlessPaid(this)) return
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }

        listOf(
            binding.voiceRow,
            binding.syncRow,
            binding.checkUpdateRow,
            binding.longPressRow,
            binding.reportBugRow,
            binding.requestFeatureRow,
            binding.contactSupportRow,
            binding.debugLogsRow
        ).forEach {
            ThemeFx.shadow(it, 10f, 18f)
        }
        ThemeFx.popIn(binding.settingsList)

        binding.voiceRow.setOnClickListener { showVoiceOptions() }
        binding.syncRow.setOnClickListener { syncNow() }
        binding.checkUpdateRow.setOnClickListener {
            // A false result from beginBusy drops the tap. Otherwise the row stays busy until the
            // checker's completion callback clears it.
            if (!ThemeFx.beginBusy(binding.checkUpdateRow)) return@setOnClickListener
            UpdateChecker.checkInBackground(this, force = true) {
                ThemeFx.setButtonBusy(binding.checkUpdateRow, false)
            }
        }
        binding.longPressRow.setOnClickListener {
            ExpenseListActions.showLongPressPreferencePicker(this) { }
        }
        binding.reportBugRow.setOnClickListener {
            startActivity(FeedbackActivity.intent(this, FeedbackActivity.Kind.BUG))
        }
        binding.requestFeatureRow.setOnClickListener {
            startActivity(FeedbackActivity.intent(this, FeedbackActivity.Kind.FEATURE))
        }
        binding.contactSupportRow.setOnClickListener { SupportMail.openBlank(this) }
        // Debug log screen is disabled in this build; the row stays hidden.
        if (false) {
            binding.debugLogsRow.setOnClickListener {
                startActivity(DebugLogActivity.intent(this))
            }
        }
        binding.debugLogsRow.visibility = View.GONE

        // getPackageInfo can throw when the package is not found, and the catch then shows the app
        // name without a version.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            binding.versionText.text = "Kharch Log v" + pInfo.versionName
        } catch (_: Exception) { binding.versionText.text = "Kharch Log" }

        binding.copyrightText.text = getString(R.string.copyright)
    }

    override fun onResume() {
        super.onResume()
        UpdateChecker.onHostResume(this)
    }

    private fun showVoiceOptions() {
        AppSheets.show(
            this,
            title = "Voice assistant",
            message = "Add an expense by speaking, or pin a shortcut on your home screen.",
            actions = listOf(
                AppSheets.Action("Open Voice assistant", primary = true) {
                    startActivity(VoiceAddActivity.voiceListenIntent(this))
                },
                AppSheets.Action("Add shortcut to home screen") {
                    VoiceShortcutHelper.requestPin(this)
                }
            )
        )
    }

    private fun syncNow() {
        val ctx = this@SettingsActivity
        // When the user is not signed in, no sync is tried: an error toast is shown and the
        // profile screen opens so they can sign in.
        if (!GoogleAuthHelper.isSignedIn(ctx)) {
            AppToast.error(ctx, "Sign in with Google first")
            startActivity(Intent(ctx, ProfileActivity::class.java))
            return
        }
        // The busy check comes after the sign-in check, so a signed-out tap never leaves the row
        // busy.
        if (!ThemeFx.beginBusy(binding.syncRow)) return
        AppToast.wait(ctx, "Syncing…")
        // Both callbacks post to the UI thread before touching views, so they work whichever
        // thread delivers them.
        NetworkHelper.ensureWorkspace(ctx, object : NetworkHelper.ConfigCallback {
            override fun onSuccess(config: NetworkHelper.RemoteConfig) {
                runOnUiThread {
                    // Success ends the busy state through endBusy with success set.
                    ThemeFx.endBusy(binding.syncRow, success = true)
                    AppToast.success(ctx, "Synced")
                }
            }
            override fun onFailure(error: String) {
                runOnUiThread {
                    // Failure only clears the busy state and shows an error toast tagged SYNC with
                    // the error text.
                    ThemeFx.setButtonBusy(binding.syncRow, false)
                    DebugUi.toastError(ctx, "SYNC", "Sync failed: $error")
                }
            }
        })
    }
}
