/*
 * Registers a voice-entry shortcut that opens VoiceAddActivity's listening intent, both as a
 * dynamic launcher shortcut and as a request to pin it to the home screen. The same intent is
 * shared by both shortcuts. The user sees a toast saying whether the pin dialog was started or how
 * to find the shortcut by hand.
 */
package com.tordevex.app

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

object VoiceShortcutHelper {
    private const val PIN_ID = "voice_add_expense_home"

    fun requestPin(context: Context) {
        val app = context.applicationContext
        val intent = VoiceAddActivity.voiceListenIntent(app).apply {
            // Shortcut intents must carry an action, so ACTION_VIEW is set on the listening
            // intent.
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Dynamic shortcuts exist only from API 25. Adding the same ID again replaces the earlier
        // entry, so repeated calls don't pile up entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            app.getSystemService(ShortcutManager::class.java)?.addDynamicShortcuts(
                listOf(
                    ShortcutInfo.Builder(app, "voice_add_expense")
                        .setShortLabel(app.getString(R.string.assistant_shortcut_short))
                        .setLongLabel(app.getString(R.string.assistant_shortcut_long))
                        .setIcon(Icon.createWithResource(app, R.mipmap.ic_launcher))
                        .setIntent(intent)
                        .build(),
                ),
            )
        }

        // Uses its own ID, so the pinned shortcut is separate from the dynamic "voice_add_expense"
        // entry.
        val info = ShortcutInfoCompat.Builder(app, PIN_ID)
            .setShortLabel(app.getString(R.string.assistant_shortcut_short))
            .setLongLabel(app.getString(R.string.assistant_shortcut_long))
            .setIcon(IconCompat.createWithResource(app, R.mipmap.ic_launcher))
            .setIntent(intent)
            .build()

        if (ShortcutManagerCompat.isRequestPinShortcutSupported(app)) {
            // True only means the request reached the launcher; the user still has to confirm it
            // in the system dialog, and with a null callback the app is not told the outcome.
            val ok = ShortcutManagerCompat.requestPinShortcut(app, info, null)
            AppToast.info(
                context,
                if (ok) {
                    "Tap Add on the next system popup to put “Voice assistant” on your home screen"
                } else {
                    "Couldn’t start pin — long-press Kharch Log icon → Voice assistant"
                },
            )
        } else {
            AppToast.info(
                context,
                "This launcher blocks pin. Long-press Kharch Log icon → Voice assistant",
            )
        }
    }
}
