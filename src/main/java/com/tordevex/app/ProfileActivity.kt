/*
 * Shows and edits the Google account, the linked spreadsheet and the profile fields, and runs
 * sign-in, the licence check and sheet linking as one chain of callbacks. Sign-in either succeeds
 * silently or returns through onActivityResult; both paths meet in afterSignIn, which reports the
 * sign-in, redraws the account text and checks the licence. A paid result with no sheet opens the
 * picker, and every picker choice goes through link. A recoverable Google error during linking
 * starts a consent activity, and an OK result from it runs the licence check again. Helper
 * callbacks touch views only inside runOnUiThread.
 */
package com.tordevex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tordevex.app.databinding.ActivityProfileBinding

/**
 * Google account, the linked sheet and the profile values (name, salary keyword, UPI id). Open
 * without the lifetime plan; LicenseGate sends unpaid users here and to Home only.
 */
class ProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }
        ThemeFx.styleGlowButton(binding.saveButton)

        // The form starts from the values stored on the phone; once a sheet links, its Config
        // values replace the salary keyword and UPI id.
        binding.nameInput.setText(NetworkHelper.getPersonName(this))
        binding.salaryNameInput.setText(NetworkHelper.getSalarySource(this))
        binding.upiIdInput.setText(NetworkHelper.getUpiId(this))

        binding.googleSignInButton.setOnClickListener { signIn() }
        binding.googleSignOutButton.setOnClickListener { signOut() }
        // Tapping the account bar does nothing unless the user is signed in and the cached licence
        // says paid.
        binding.accountBar.setOnClickListener {
            if (GoogleAuthHelper.isSignedIn(this) && LicenseHelper.isPaidCached(this)) showSheetPicker()
        }
        binding.saveButton.setOnClickListener { save() }
        // Draws the account text and shows one of the sign-in and sign-out buttons before any
        // dialog can open.
        renderAccount()
        // A paid account without a sheet picks one straight away.
        if (savedInstanceState == null && GoogleAuthHelper.isSignedIn(this) &&
            LicenseHelper.isPaidCached(this) && !NetworkHelper.isReady(this)
        ) {
            // The savedInstanceState check limits this to the first creation, so recreating the
            // activity does not stack a second picker.
            showSheetPicker()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes tell the account chooser apart from the consent screen; any other code is
        // ignored.
        when (requestCode) {
            // Success continues like a silent sign-in. Failure clears the busy state that signIn
            // put on the button, and a failure with no message reads "Sign-in cancelled".
            RC_SIGN_IN -> GoogleAuthHelper.handleSignInResult(this, data).fold(
                onSuccess = { afterSignIn(it.email) },
                onFailure = {
                    ThemeFx.setButtonBusy(binding.googleSignInButton, false)
                    AppToast.error(this, it.message ?: "Sign-in cancelled")
                },
            )
            // Google asked for consent; with it given, the licence check runs again.
            RC_RECOVER -> if (resultCode == RESULT_OK) checkLicence()
        }
    }

    /**
     * Gives three states: not signed in, signed in with a sheet (NetworkHelper.isReady), or signed
     * in without one.
     */
    private fun renderAccount() {
        val signedIn = GoogleAuthHelper.isSignedIn(this)
        binding.googleAccountText.text = when {
            !signedIn -> "Not signed in"
            NetworkHelper.isReady(this) -> "Signed in as ${GoogleAuthHelper.signedInEmail(this)}\nSheet linked"
            else -> "Signed in as ${GoogleAuthHelper.signedInEmail(this)}\nNo sheet linked yet"
        }
        binding.googleSignInButton.visibility = if (signedIn) View.GONE else View.VISIBLE
        binding.googleSignOutButton.visibility = if (signedIn) View.VISIBLE else View.GONE
    }

    private fun signIn() {
        // When beginBusy returns false, nothing starts, so a second tap cannot begin a second
        // sign-in.
        if (!ThemeFx.beginBusy(binding.googleSignInButton)) return
        // A silent sign-in hands back the account at once; otherwise the chooser intent is started
        // under RC_SIGN_IN and its answer comes back in onActivityResult.
        GoogleAuthHelper.startSignIn(
            this,
            onSilentSuccess = { afterSignIn(it.email) },
            onNeedUi = {
                @Suppress("DEPRECATION")
                startActivityForResult(it, RC_SIGN_IN)
            },
        )
    }

    private fun afterSignIn(email: String?) {
        InstallTracker.reportSignIn(this, email, null)
        renderAccount()
        checkLicence()
    }

    /**
     * This also runs after consent recovery. Unpaid gets an info toast pointing to Home, paid
     * without a sheet opens the picker, and paid with a sheet gets a success toast. endBusy(…,
     * true) runs in each of these cases, while onFailure only clears the busy state.
     */
    private fun checkLicence() {
        LicenseHelper.check(this, GoogleAuthHelper.signedInEmail(this), true, object : LicenseHelper.Callback {
            override fun onResult(paid: Boolean, plan: String) {
                runOnUiThread {
                    ThemeFx.endBusy(binding.googleSignInButton, true)
                    renderAccount()
                    when {
                        !paid -> AppToast.info(this@ProfileActivity, "Signed in — unlock the lifetime plan on Home")
                        !NetworkHelper.isReady(this@ProfileActivity) -> showSheetPicker()
                        else -> AppToast.success(this@ProfileActivity, "Signed in")
                    }
                }
            }

            override fun onFailure(error: String) {
                runOnUiThread {
                    ThemeFx.setButtonBusy(binding.googleSignInButton, false)
                    AppToast.error(this@ProfileActivity, error)
                }
            }
        })
    }

    /**
     * Picking from the list, creating a new sheet and pasting a link all go through link; a pasted
     * URL is first turned into a spreadsheet id by SheetsApi.parseSpreadsheetId.
     */
    private fun showSheetPicker() {
        SheetPickerBottomSheet(
            this,
            onSelected = { choice -> link { NetworkHelper.selectSpreadsheet(this, choice.id, it, ::recover) } },
            onCreateNew = { link { NetworkHelper.createNewSpreadsheet(this, it, ::recover) } },
            onLinkByUrl = { url ->
                link { NetworkHelper.selectSpreadsheet(this, SheetsApi.parseSpreadsheetId(url), it, ::recover) }
            },
            onRecoverable = ::recover,
        ).show()
    }

    /**
     * NetworkHelper and the picker both receive this as their recovery hook. It posts to the main
     * thread before starting the consent intent under RC_RECOVER.
     */
    private fun recover(intent: Intent) = runOnUiThread {
        @Suppress("DEPRECATION")
        startActivityForResult(intent, RC_RECOVER)
    }

    /** Links or creates the sheet; its tabs and Config are prepared before the callback. */
    private fun link(call: (NetworkHelper.ConfigCallback) -> Unit) {
        // The wait toast appears before the call. On success the account text is redrawn, and the
        // salary and UPI fields take the sheet's Config values while the name field stays as
        // typed.
        AppToast.wait(this, "Preparing your sheet…")
        call(object : NetworkHelper.ConfigCallback {
            override fun onSuccess(config: NetworkHelper.RemoteConfig) {
                runOnUiThread {
                    renderAccount()
                    binding.salaryNameInput.setText(config.salarySource)
                    binding.upiIdInput.setText(config.upiId)
                    AppToast.success(this@ProfileActivity, "Sheet linked")
                }
            }

            override fun onFailure(error: String) {
                runOnUiThread { AppToast.error(this@ProfileActivity, error) }
            }
        })
    }

    /**
     * Once sign-out completes, the three fields on screen are emptied and the buttons switch back
     * to sign-in.
     */
    private fun signOut() {
        GoogleAuthHelper.signOut(this) {
            runOnUiThread {
                binding.nameInput.setText("")
                binding.salaryNameInput.setText("")
                binding.upiIdInput.setText("")
                renderAccount()
                AppToast.info(this, "Signed out")
            }
        }
    }

    private fun save() {
        // The name is stored before the busy check, so even a tap made while a save is running
        // still stores it.
        NetworkHelper.setPersonName(this, binding.nameInput.text.toString())
        // The salary keyword and UPI id go to saveProfileRemote only when the button is not
        // already busy.
        if (!ThemeFx.beginBusy(binding.saveButton)) return
        // Name, salary keyword and UPI id are kept on the phone first, then written to Config.
        NetworkHelper.saveProfileRemote(
            this,
            binding.salaryNameInput.text.toString(),
            binding.upiIdInput.text.toString(),
            object : NetworkHelper.ResultCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        ThemeFx.endBusy(binding.saveButton, true)
                        AppToast.success(this@ProfileActivity, "Saved")
                    }
                }

                override fun onFailure(error: String) {
                    runOnUiThread {
                        ThemeFx.setButtonBusy(binding.saveButton, false)
                        // The failure message tells the user the values stayed on this phone and
                        // only the sheet write failed.
                        AppToast.error(this@ProfileActivity, "Saved on this phone · sheet: $error")
                    }
                }
            },
        )
    }

    /**
     * Request codes for the two startActivityForResult flows, matched in onActivityResult.
     */
    companion object {
        private const val RC_SIGN_IN = 4201
        private const val RC_RECOVER = 4202
    }
}
