/*
 * Shows one brief message card inside the activity's content view, with its accent color and
 * display time set by tone, sliding in and fading out on a main-thread timer. A message sent
 * without a usable activity is held in a single pending slot and shown later by flush. The shared
 * pendingHide runnable and the view tag together make each new message cancel the old timer and
 * replace any card still on screen.
 */
package com.tordevex.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** App-themed lightweight notification — in-hierarchy card, 2.4s default. */
object AppToast {

    enum class Tone {
        INFO,
        /** Accent for async work in progress (follow with [success]/[error] when done). */
        WAIT,
        SUCCESS,
        ERROR,
    }

    /**
     * Timer for the card on screen; it is cleared when the card is replaced or tapped.
     */
    private var pendingHide: Runnable? = null

    /**
     * Holds at most one message, so a newer one overwrites an older one that was never shown.
     */
    private var pending: Pair<String, Tone>? = null
    private const val TAG = "kharch_app_toast"
    /**
     * Runs on the main looper so that hides happen on the UI thread.
     */
    private val hideHandler = Handler(Looper.getMainLooper())

    /** Queue a toast until [flush] is called from an activity. */
    fun enqueue(message: String, tone: Tone) {
        pending = message to tone
    }

    fun flush(activity: Activity) {
        val queued = pending ?: return
        // The slot is cleared before showing so the same message is not shown twice.
        pending = null
        show(activity, queued.first, queued.second)
    }

    fun show(context: Context, message: String, tone: Tone = Tone.INFO) {
        val activity = context as? Activity
        // A non-activity or finishing context parks the message in pending instead of dropping it.
        if (activity == null || activity.isFinishing) {
            pending = message to tone
            return
        }
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Cancelling the old timer and removing the old card before adding the new one keeps a
        // single card on screen.
        pendingHide?.let { hideHandler.removeCallbacks(it) }
        pendingHide = null
        root.findViewWithTag<View>(TAG)?.let { root.removeView(it) }

        val toast = LayoutInflater.from(activity).inflate(R.layout.snackbar_brand, root, false)
        toast.tag = TAG
        toast.findViewById<TextView>(R.id.snackbarMessage).text = message
        val accent = toast.findViewById<View>(R.id.snackbarAccent)
        val accentColor = when (tone) {
            Tone.SUCCESS -> R.color.income
            Tone.ERROR -> R.color.expense
            // WAIT differs from INFO only in how long it stays, not in color.
            Tone.WAIT, Tone.INFO -> R.color.secondary
        }
        accent.setBackgroundColor(ContextCompat.getColor(activity, accentColor))

        val density = activity.resources.displayMetrics.density
        val margin = (16 * density).toInt()
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
            setMargins(margin, 0, margin, toastBottomMargin(activity))
        }
        root.addView(toast, lp)

        toast.elevation = 24f * density
        toast.alpha = 0f
        toast.translationY = 28f * density
        toast.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(280)
            .setInterpolator(OvershootInterpolator(1.35f))
            .start()

        val hide = Runnable {
            // Skips the fade if the card has already been removed, for example by a newer toast.
            if (toast.parent == null) return@Runnable
            toast.animate()
                .alpha(0f)
                .setDuration(160)
                .withEndAction { (toast.parent as? ViewGroup)?.removeView(toast) }
                .start()
        }
        val duration = when (tone) {
            Tone.ERROR -> 3600L
            Tone.WAIT -> 2800L
            Tone.INFO, Tone.SUCCESS -> 2400L
        }
        hideHandler.postDelayed(hide, duration)
        pendingHide = hide
        // A tap cancels the timer and hides the card at once.
        toast.setOnClickListener {
            pendingHide?.let { hideHandler.removeCallbacks(it) }
            pendingHide = null
            hide.run()
        }
    }

    /**
     * Lifts the card above the navigation bar inset and, when it is visible, the bottom nav. At
     * density 2 with a 48 px inset and a 160 px bar, max(112, 128) = 128, and adding 48 and 24
     * gives 200 px. With no bar the result is 48 + 24 + 24 = 96 px.
     */
    private fun toastBottomMargin(activity: Activity): Int {
        val density = activity.resources.displayMetrics.density
        val nav = ViewCompat.getRootWindowInsets(activity.window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.navigationBars())
            ?.bottom ?: 0
        val bar = activity.findViewById<View>(R.id.bottomNav)
        val fromNav = if (bar != null && bar.visibility == View.VISIBLE) {
            (bar.height - nav).coerceAtLeast((64f * density).toInt())
        } else {
            (12f * density).toInt()
        }
        return nav + fromNav + (12f * density).toInt()
    }

    fun info(context: Context, message: String) = show(context, message, Tone.INFO)

    /** Show while async work is in progress. */
    fun wait(context: Context, message: String) = show(context, message, Tone.WAIT)

    fun success(context: Context, message: String) = show(context, message, Tone.SUCCESS)

    fun error(context: Context, message: String) = show(context, message, Tone.ERROR)
}
