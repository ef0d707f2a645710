package com.tordevex.app

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/** SMS capture: [SmsReceiver] only — the legacy tracker service is stopped. */
object SmsTracker {

    private const val TAG = "SmsTracker"

    /** Starts tracking if permitted, sets up notification channels and stops the legacy service. */
    fun ensureReady(context: Context) {
        val app = context.applicationContext
        // The tracking start time is recorded only after SMS permission has been granted.
        if (PermissionSetupHelper.hasSmsPermissions(app)) {
            SmsTracking.ensureStarted(app)
        }
        EntryNotifier.ensureChannels(app)
        stopLegacyFgs(app)
        Log.d(TAG, "SMS BroadcastReceiver only")
        SmsDebugLog.i(app, "TRACKER", "SMS-only · no sticky FGS")
    }

    /** Same as [ensureReady]; does not start a foreground service. */
    fun ensureRunning(context: Context) = ensureReady(context)

    fun stop(context: Context) {
        stopLegacyFgs(context.applicationContext)
    }

    /**
     * The old service is stopped by class name, so this still works if that class no longer
     * exists; any failure is ignored.
     */
    private fun stopLegacyFgs(app: Context) {
        try {
            app.stopService(
                Intent().setComponent(
                    ComponentName(app.packageName, "com.tordevex.app.SmsTrackerService"),
                ),
            )
        } catch (_: Exception) {
        }
        // Notification channels exist only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = app.getSystemService(NotificationManager::class.java) ?: return
            // These are the channels the old service used.
            for (id in listOf("tordevex_sms_tracker_min", "tordevex_sms_fgs_quiet")) {
                try {
                    nm.deleteNotificationChannel(id)
                } catch (_: Exception) {
                }
            }
        }
    }
}
