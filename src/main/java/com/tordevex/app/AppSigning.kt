/*
 * Computes hex fingerprints of the app's first signing certificate with a named digest algorithm,
 * either as lowercase hex or as colon-separated uppercase pairs. debugDump combines these
 * fingerprints with the package, version and a string resource into a multi-line text. Every
 * public getter goes through fingerprintHex, which reads the certificate bytes in the way that
 * suits the running API level.
 */
package com.tordevex.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import java.util.Locale

/** Reads the installed APK signing certificate fingerprint. */
object AppSigning {

    /**
     * Returns the text (unknown) when the certificate or the digest cannot be obtained.
     */
    fun sha1Colon(context: Context): String =
        fingerprintColon(context, "SHA-1") ?: "(unknown)"

    fun sha256Colon(context: Context): String =
        fingerprintColon(context, "SHA-256") ?: "(unknown)"

    fun sha1Hex(context: Context): String? =
        fingerprintHex(context, "SHA-1")

    fun debugDump(context: Context): String = buildString {
        val versionName = try {
            // A null versionName becomes an empty string, and a lookup failure shows a question
            // mark.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            "?"
        }
        val oauthClient = try {
            context.getString(R.string.google_oauth_client_id)
        } catch (_: Exception) {
            "(none)"
        }
        appendLine("package: ${context.packageName}")
        appendLine("version: $versionName")
        appendLine("SHA-1:")
        appendLine(sha1Colon(context))
        appendLine("SHA-256:")
        appendLine(sha256Colon(context))
        appendLine("OAuth client (ref):")
        appendLine(oauthClient)
    }.trimEnd()

    /**
     * Splits the hex into pairs and uppercases each one, so ab12cd becomes AB:12:CD.
     */
    private fun fingerprintColon(context: Context, algo: String): String? =
        fingerprintHex(context, algo)?.chunked(2)?.joinToString(":") { it.uppercase(Locale.ROOT) }

    private fun fingerprintHex(context: Context, algo: String): String? {
        return try {
            val sig = signingCertBytes(context) ?: return null
            val digest = MessageDigest.getInstance(algo).digest(sig)
            // Each signed byte is formatted as two hex digits, so -1 becomes ff.
            digest.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun signingCertBytes(context: Context): ByteArray? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
            info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES,
            ).signatures?.firstOrNull()?.toByteArray()
        }
}
