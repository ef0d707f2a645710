/*
 * Decides whether an activity may stay open: the two exempt screens always pass, and any other
 * needs a Google sign-in plus a cached paid flag. On failure, the user is sent back to
 * MainActivity and the current activity is finished.
 */
package com.tordevex.app

import android.app.Activity
import android.content.Intent

/** Block unpaid users from every protected screen — except MainActivity and ProfileActivity. */
object LicenseGate {
    fun blockUnlessPaid(activity: Activity): Boolean {
        if (activity is MainActivity || activity is ProfileActivity) return true

        if (!GoogleAuthHelper.isSignedIn(activity)) {
            goHome(activity, "Sign in with Google first")
            return false
        }

        // Cache-only check.
        if (!LicenseHelper.isPaidCached(activity)) {
            // No toast is passed here, so a signed-in but unpaid user is sent home silently.
            goHome(activity, null)
            return false
        }

        return true
    }

    private fun goHome(activity: Activity, toast: String?) {
        toast?.takeIf { it.isNotBlank() }?.let { AppToast.enqueue(it, AppToast.Tone.ERROR) }
        val intent = Intent(activity, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes
            // the activities above it, rather than stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        activity.startActivity(intent)
        activity.finish()
    }
}
