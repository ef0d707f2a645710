/*
 * Opens the user's mail app for support and feedback messages addressed to the configured support
 * address. A plain message or feedback without screenshots becomes a mailto URI with an encoded
 * subject and body, sent as ACTION_SENDTO. Feedback with screenshots instead uses an
 * ACTION_SEND_MULTIPLE chooser that carries the image URIs plus a read grant. Both paths append
 * the device footer and go through launch, which shows an error toast when no app accepts the
 * intent.
 */
package com.tordevex.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatActivity

/** Opens the user's mail app for support / feedback to [R.string.support_email]. */
object SupportMail {

    fun supportEmail(context: Context): String =
        context.getString(R.string.support_email)

    fun openBlank(activity: AppCompatActivity) {
        val to = supportEmail(activity)
        // Encoding keeps spaces, ampersands and newlines from breaking the mailto query string.
        val subject = Uri.encode("Kharch Log support")
        val body = Uri.encode(deviceFooter(activity))
        val uri = Uri.parse("mailto:$to?subject=$subject&body=$body")
        launch(activity, Intent(Intent.ACTION_SENDTO, uri))
    }

    fun sendFeedback(
        activity: AppCompatActivity,
        kind: FeedbackActivity.Kind,
        title: String,
        details: String,
        imageUris: List<Uri>,
    ) {
        val to = supportEmail(activity)
        // Exhaustive over Kind, so adding a new kind requires a prefix here.
        val prefix = when (kind) {
            FeedbackActivity.Kind.BUG -> "[Kharch Log Bug]"
            FeedbackActivity.Kind.FEATURE -> "[Kharch Log Idea]"
        }
        val subject = Uri.encode("$prefix $title")
        val body = buildString {
            append("Type: ${kind.label}\n")
            append("Title: $title\n\n")
            append("Details:\n")
            // Only the details are trimmed; the title is used as given.
            append(details.trim())
            append("\n\n")
            append(deviceFooter(activity))
            if (imageUris.isNotEmpty()) {
                // States only how many screenshots there are; the files travel as stream extras.
                append("\nAttachments: ${imageUris.size} screenshot(s)\n")
            }
        }
        val bodyEnc = Uri.encode(body)

        // A mailto URI cannot carry attachments, so this path is only for text-only feedback.
        if (imageUris.isEmpty()) {
            val uri = Uri.parse("mailto:$to?subject=$subject&body=$bodyEnc")
            launch(activity, Intent(Intent.ACTION_SENDTO, uri))
            return
        }

        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            // The message/rfc822 type narrows the chooser to apps that handle email.
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            // Extras take plain text, so the subject and body are not URI-encoded here.
            putExtra(Intent.EXTRA_SUBJECT, "$prefix $title")
            putExtra(Intent.EXTRA_TEXT, body)
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(imageUris))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // first() is safe because the empty case returned above; the clip data lists every URI
            // so the read grant covers all attachments.
            clipData = ClipData.newRawUri("Kharch Log", imageUris.first())
            imageUris.drop(1).forEach { uri -> clipData?.addItem(ClipData.Item(uri)) }
        }
        launch(activity, Intent.createChooser(intent, "Send feedback"))
    }

    private fun deviceFooter(context: Context): String = buildString {
        append("---\n")
        append("App: Kharch Log v${appVersion(context)}\n")
        append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
        append("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
    }

    /**
     * Falls back to "?" when versionName is null or the package lookup throws.
     */
    private fun appVersion(context: Context): String = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (_: Exception) {
        "?"
    }

    /**
     * Any failure to start the activity, most commonly no app handling the intent, shows the same
     * toast instead of crashing.
     */
    private fun launch(activity: AppCompatActivity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            AppToast.error(activity, "No email app installed")
        }
    }
}
