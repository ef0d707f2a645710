/*
 * Shows the app's stored debug log in a scrolling text view to signed-in users, with buttons to
 * reload it, copy it or clear it. AppLog is both where the text comes from and where the screen's
 * own opening is recorded. The view binding is set up in onCreate, and only after the sign-in
 * check passes. After that, refresh() rewrites the whole text and scrolls to the end, both on
 * every resume and after each clear.
 */
package com.tordevex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tordevex.app.databinding.ActivityDebugLogBinding

class DebugLogActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDebugLogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the user is not signed in, the activity finishes before the binding is inflated,
        // and onResume, which reads binding, is not reached.
        if (!GoogleAuthHelper.isSignedIn(this)) {
            AppToast.enqueue("Sign in first", AppToast.Tone.ERROR)
            finish()
            return
        }
        binding = ActivityDebugLogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.title = "App debug logs"
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.btnRefresh.setOnClickListener { refresh() }
        binding.btnCopy.setOnClickListener { copyAll() }
        // Clearing is followed by a refresh so the view drops the old entries instead of still
        // showing them.
        binding.btnClear.setOnClickListener {
            AppLog.clear(this)
            refresh()
            AppToast.success(this, "Logs cleared")
        }
        // The opening is logged before the first onResume refresh, so this entry shows at the
        // bottom of the list.
        AppLog.i(this, "DEBUG", "opened · ${AppLog.deviceState(this)}")
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows entries written while the user was on another screen.
        refresh()
    }

    private fun refresh() {
        binding.logText.text = AppLog.readAll(this)
        // Posting the scroll defers it until the new text is laid out, so FOCUS_DOWN reaches the
        // real end.
        binding.logScroll.post { binding.logScroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun copyAll() {
        // This copies what is currently displayed, not a fresh read of AppLog.
        val text = binding.logText.text?.toString().orEmpty()
        if (text.isBlank()) {
            AppToast.info(this, "Nothing to copy")
            return
        }
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Kharch Log debug", text))
        AppToast.success(this, "Copied to clipboard")
    }

    companion object {
        fun intent(context: Context) = Intent(context, DebugLogActivity::class.java)
    }
}
