package com.tordevex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionSetupHelper {
    private const val KEY_SETUP_DONE = "permission_setup_done"
    private const val KEY_RESTRICTED_ACK = "restricted_settings_acknowledged"
    private const val KEY_AUTOSTART_ACK = "autostart_acknowledged"
    private const val KEY_BATTERY_ACK = "battery_unrestricted_acknowledged"
    private const val KEY_RUNTIME_ASKED = "runtime_permissions_asked"

    enum class Step {
        RESTRICTED_SETTINGS,
        BACKGROUND_WORK,
        AUTOSTART,
        RUNTIME,
        DONE,
    }

    fun prefs(context: Context): SharedPreferences = NetworkHelper.prefs(context)

    fun isSetupComplete(context: Context): Boolean = prefs(context).getBoolean(KEY_SETUP_DONE, false)

    fun markSetupComplete(context: Context) {
        prefs(context).edit().putBoolean(KEY_SETUP_DONE, true).apply()
    }

    fun markRuntimeAsked(context: Context) {
        prefs(context).edit().putBoolean(KEY_RUNTIME_ASKED, true).apply()
    }

    fun hasAskedRuntime(context: Context): Boolean = prefs(context).getBoolean(KEY_RUNTIME_ASKED, false)

    /** User checked "Don't ask again" or system never shows the dialog for a denied runtime permission. */
    fun needsOpenSettingsForRuntime(context: Context): Boolean {
        if (hasRuntimePermissions(context)) return false
        if (!hasAskedRuntime(context)) return false

        // A non-Activity context cannot query the rationale, so it never routes to settings.
        val activity = context as? Activity ?: return false
        val missing = missingRuntimePermissions(context)
        if (missing.isEmpty()) return false

        // The rationale is false both before the first request and after a permanent denial. The
        // hasAskedRuntime check above rules out the first case, so false for every missing
        // permission means the dialog will not appear again.
        return missing.none { permission ->
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }
    }

    fun resetSetup(context: Context) {
        // Only the stored flags are cleared, not any grants. The next reconcileGranted
        // re-acknowledges whatever is still granted.
        prefs(context).edit()
            .putBoolean(KEY_SETUP_DONE, false)
            .putBoolean(KEY_RESTRICTED_ACK, false)
            .putBoolean(KEY_AUTOSTART_ACK, false)
            .putBoolean(KEY_BATTERY_ACK, false)
            .putBoolean(KEY_RUNTIME_ASKED, false)
            .apply()
    }

    fun acknowledgeRestrictedSettings(context: Context) {
        prefs(context).edit().putBoolean(KEY_RESTRICTED_ACK, true).apply()
    }

    fun hasAcknowledgedRestrictedSettings(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RESTRICTED_ACK, false)

    fun acknowledgeAutostart(context: Context) {
        prefs(context).edit().putBoolean(KEY_AUTOSTART_ACK, true).apply()
    }

    fun hasAcknowledgedAutostart(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTOSTART_ACK, false)

    fun acknowledgeBattery(context: Context) {
        prefs(context).edit().putBoolean(KEY_BATTERY_ACK, true).apply()
    }

    fun hasAcknowledgedBattery(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BATTERY_ACK, false)

    fun needsBatteryStep(context: Context): Boolean =
        !isBatteryUnrestricted(context) && !hasAcknowledgedBattery(context)

    fun needsAutostartStep(context: Context): Boolean =
        !hasAcknowledgedAutostart(context) && AutostartHelper.likelyNeedsAutostart()

    fun showsRestrictedStep(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isSideloaded(context)

    /** First setup step that still needs user action. */
    fun currentStep(context: Context): Step {
        // Order here, not the enum's declaration order, decides which step comes first. Restricted
        // settings precede runtime because hasSmsPermissions returning true already skips that
        // step.
        if (needsRestrictedSettingsStep(context)) return Step.RESTRICTED_SETTINGS
        if (!hasRuntimePermissions(context)) return Step.RUNTIME
        if (needsBatteryStep(context)) return Step.BACKGROUND_WORK
        if (needsAutostartStep(context)) return Step.AUTOSTART
        return Step.DONE
    }

    /**
     * Despite the name, this also passes when the battery and autostart steps were only
     * acknowledged, not granted.
     */
    fun allPermissionsGranted(context: Context): Boolean = currentStep(context) == Step.DONE

    /** True when at least one step still needs to be shown in the setup wizard. */
    fun needsPermissionPrompt(context: Context): Boolean = !allPermissionsGranted(context)

    fun syncSetupState(context: Context) {
        if (allPermissionsGranted(context)) {
            markSetupComplete(context)
        } else {
            // Clears a stale done flag when a permission was revoked after setup finished.
            prefs(context).edit().putBoolean(KEY_SETUP_DONE, false).apply()
        }
    }

    fun autoCompleteIfGranted(context: Context): Boolean {
        // This writes the acknowledgement flags and the setup-done flag as a side effect before
        // reading the result.
        reconcileGranted(context)
        return allPermissionsGranted(context)
    }

    fun reconcileGranted(context: Context) {
        // Granted SMS permissions mean the Restricted settings step is already cleared.
        if (hasSmsPermissions(context)) {
            acknowledgeRestrictedSettings(context)
        }
        // Battery may already be unrestricted from system settings without going through our dialog.
        if (isBatteryUnrestricted(context)) {
            acknowledgeBattery(context)
        }
        syncSetupState(context)
    }

    fun needsRestrictedSettingsStep(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (hasSmsPermissions(context)) return false
        if (!isSideloaded(context)) return false
        return !hasAcknowledgedRestrictedSettings(context)
    }

    fun isSideloaded(context: Context): Boolean {
        // A null or blank installer counts as sideloaded, as do the listed package-installer apps.
        val installer = context.packageManager.getInstallerPackageName(context.packageName)
        return installer == null ||
            installer.isBlank() ||
            installer == "com.google.android.packageinstaller" ||
            installer == "com.android.packageinstaller" ||
            installer == "com.miui.packageinstaller"
    }

    fun hasSmsPermissions(context: Context): Boolean {
        val receive = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) ==
            PackageManager.PERMISSION_GRANTED
        val read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED
        return receive && read
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // Below API 33 notifications need no runtime grant, so this counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun hasMicPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun hasRuntimePermissions(context: Context): Boolean =
        hasSmsPermissions(context) && hasNotificationPermission(context) && hasMicPermission(context)

    fun isBatteryUnrestricted(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun openAppDetails(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
            // NEW_TASK lets this start from a non-Activity context. Unlike the battery helpers, a
            // failure here is not caught.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun openBatteryExemptionDialog(context: Context): Boolean {
        return try {
            // This intent has no NEW_TASK flag, so a non-Activity context may make startActivity
            // throw. That, or a device with no handler, returns false.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun openBatteryOptimizationList(context: Context) {
        try {
            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        } catch (_: Exception) {
            // Falls back to the app details screen when the device has no optimization list.
            openAppDetails(context)
        }
    }

    fun missingRuntimePermissions(context: Context): Array<String> {
        val missing = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.RECEIVE_SMS)
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.READ_SMS)
        }
        // POST_NOTIFICATIONS exists only from API 33, so it is never listed as missing on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.RECORD_AUDIO)
        }
        return missing.toTypedArray()
    }

    fun smsPermissions(context: Context): Array<String> {
        val missing = missingRuntimePermissions(context)
        // Never returns an empty array. When everything is granted, the full list is returned
        // instead.
        if (missing.isNotEmpty()) return missing

        val permissions = mutableListOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissions.add(Manifest.permission.RECORD_AUDIO)
        return permissions.toTypedArray()
    }
}
