/*
 * Checks remote manifests for a newer build of the app, offers it in a bottom sheet, downloads the
 * APK and hands it to the system installer. checkInBackground runs fetchRemote on a worker thread.
 * A higher versionCode leads to showUpdateDialog and then downloadAndInstall, which tries each APK
 * URL, verifies it with matchesInstalledApp and calls installApk. When the install-unknown-apps
 * permission is missing, the manifest or file path is saved in shared preferences, and
 * onHostResume continues once permission is granted. Three volatile flags last for the process and
 * are shared by the worker and UI threads.
 */
package com.tordevex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.view.View
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tordevex.app.databinding.BottomSheetUpdateBinding
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateChecker {

    private const val KEY_LAST_CHECK = "update_last_check_ms"
    /**
     * The two pending keys never hold values together, because each save method removes the other
     * key.
     */
    private const val KEY_PENDING_APK = "update_pending_apk"
    private const val KEY_PENDING_REMOTE = "update_pending_remote"
    private const val PREFS = "tordevex_prefs"

    /**
     * fetchRemote tries these in this order and stops at the first one that yields a valid
     * manifest.
     */
    private val VERSION_URLS = listOf(
        "https://api.github.com/repos/example-user/example-repo/contents/version.json",
        "https://raw.githubusercontent.com/example-user/example-repo/refs/heads/main/version.json",
        "https://cdn.jsdelivr.net/gh/example-user/example-repo@HEAD/version.json",
    )

    /**
     * downloadAndInstall tries these after the manifest's apkUrl. The first entry also becomes the
     * apkUrl when a manifest leaves that field blank.
     */
    private val APK_FALLBACKS = listOf(
        "https://raw.githubusercontent.com/example-user/example-repo/refs/heads/main/TordeVex.apk",
        "https://cdn.jsdelivr.net/gh/example-user/example-repo@HEAD/TordeVex.apk",
        "https://downloads.example/TordeVex.apk",
        "https://storage.googleapis.com/example-bucket/TordeVex.apk",
    )

    /**
     * Set once a dialog has been scheduled. After that, every non-forced check returns early for
     * the rest of the process.
     */
    @Volatile
    private var promptedThisProcess = false

    /**
     * Drops overlapping non-forced checks. The finally block of every check thread clears it.
     */
    @Volatile
    private var checkInFlight = false

    /**
     * Stops repeated resumes from acting twice on one pending entry. It is reset when a new entry
     * is saved, when the pending manifest can't be parsed, or when the installer can't be opened.
     */
    @Volatile
    private var resumeHandled = false

    /**
     * The read timeout is long because whole APKs are read into memory through this client. The
     * cache is disabled so manifests are never served from local storage.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .cache(null)
        .build()

    /** Resumes a pending APK install or download after "Allow unknown apps" has been granted. */
    fun onHostResume(activity: Activity) {
        if (activity.isFinishing) return
        val prefs = prefs(activity)
        val pendingPath = prefs.getString(KEY_PENDING_APK, null)
        val pendingRemote = prefs.getString(KEY_PENDING_REMOTE, null)
        // With nothing pending there is nothing to resume. Without the permission, the entry stays
        // stored for a later resume.
        if (pendingPath.isNullOrBlank() && pendingRemote.isNullOrBlank()) return
        if (!canInstallPackages(activity)) return
        // Resume callbacks can repeat. The flag stops a second call from acting on the same entry.
        if (resumeHandled) return
        resumeHandled = true

        // A downloaded file is handled before a stored manifest. Normally only one of the two is
        // set.
        if (!pendingPath.isNullOrBlank()) {
            val apk = File(pendingPath)
            // The key is removed before validation, so a file that fails the checks below is
            // dropped rather than retried on every resume.
            prefs.edit().remove(KEY_PENDING_APK).apply()
            // The cached file is checked again here. It must be at least 100,000 bytes and carry
            // the installed app's package name and certificates.
            if (apk.isFile && apk.length() >= 100_000 && matchesInstalledApp(activity, apk)) {
                AppToast.wait(activity, "Continuing install…")
                launchInstaller(activity, apk)
            }
            return
        }

        // The JSON here is the one written by savePendingRemote. Source is set to pending because
        // the original URL is not stored.
        prefs.edit().remove(KEY_PENDING_REMOTE).apply()
        try {
            val remote = JSONObject(pendingRemote!!).let { j ->
                RemoteVersion(
                    versionCode = j.getInt("versionCode"),
                    versionName = j.getString("versionName"),
                    apkUrl = j.getString("apkUrl"),
                    notes = j.optString("notes"),
                    source = "pending",
                )
            }
            AppToast.wait(activity, "Permission granted — downloading…")
            downloadAndInstall(activity, remote)
        } catch (e: Exception) {
            SmsDebugLog.i(activity, "UPDATE", "resume failed: ${e.message}")
            // Clears the flag so later pending entries are not blocked.
            resumeHandled = false
        }
    }

    private fun canInstallPackages(activity: Activity): Boolean {
        // Before Android O there is no per-app grant to check, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return activity.packageManager.canRequestPackageInstalls()
    }

    private fun requestInstallPermission(activity: Activity) {
        AppToast.info(activity, "Allow “Install unknown apps” — update will continue automatically")
        // When the per-app settings screen can't be opened, the app details page is opened
        // instead.
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
        } catch (_: Exception) {
            PermissionSetupHelper.openAppDetails(activity)
        }
    }

    /**
     * Stores only the fields needed to rebuild a RemoteVersion in onHostResume. It also removes
     * any pending file, so the resume takes the download path.
     */
    private fun savePendingRemote(activity: Activity, remote: RemoteVersion) {
        prefs(activity).edit()
            .putString(
                KEY_PENDING_REMOTE,
                JSONObject()
                    .put("versionCode", remote.versionCode)
                    .put("versionName", remote.versionName)
                    .put("apkUrl", remote.apkUrl)
                    .put("notes", remote.notes)
                    .toString(),
            )
            .remove(KEY_PENDING_APK)
            .apply()
        // A new pending entry must be handled even if an earlier resume already set the flag.
        resumeHandled = false
    }

    /**
     * Records where the verified download lives, so onHostResume can launch the installer without
     * downloading again.
     */
    private fun savePendingApk(activity: Activity, apk: File) {
        prefs(activity).edit()
            .putString(KEY_PENDING_APK, apk.absolutePath)
            .remove(KEY_PENDING_REMOTE)
            .apply()
        resumeHandled = false
    }

    /**
     * force marks a user-started check: it skips the in-flight and already-prompted guards and
     * reports every outcome with a toast. Non-forced checks show only the dialog. onComplete runs
     * on the UI thread when the check ends, or at once when a duplicate check is dropped.
     */
    fun checkInBackground(
        activity: Activity,
        force: Boolean = false,
        onComplete: (() -> Unit)? = null,
    ) {
        if (checkInFlight && !force) {
            onComplete?.invoke()
            return
        }
        // Set on the caller's thread before the worker starts, so a later call already sees it.
        checkInFlight = true
        Thread {
            try {
                // Returning here still runs the finally block, so the flag is cleared and
                // onComplete fires.
                if (!force && promptedThisProcess) return@Thread
                try {
                    val remote = fetchRemote(activity)
                    if (remote == null) {
                        if (force) {
                            activity.runOnUiThread {
                                AppToast.error(activity, "Couldn’t reach update server")
                            }
                        }
                        return@Thread
                    }
                    // The timestamp is written only after a manifest was obtained.
                    // update_skip_code is cleared on every successful fetch.
                    markChecked(activity)
                    prefs(activity).edit().remove("update_skip_code").apply()
                    val local = localVersionCode(activity)
                    SmsDebugLog.i(
                        activity,
                        "UPDATE",
                        "ok local=$local remote=${remote.versionCode} via ${remote.source}",
                    )
                    // Equal codes count as current. For example, local 185 with remote 185 stops
                    // here, while remote 186 continues.
                    if (remote.versionCode <= local) {
                        if (force) {
                            activity.runOnUiThread {
                                AppToast.success(activity, "You’re on the latest version")
                            }
                        }
                        return@Thread
                    }
                    // Play builds are sent to the store listing instead of side-loading.
                    if (isInstalledFromPlay(activity)) {
                        // For store installs, a non-forced check does nothing. Only a forced check
                        // opens the listing.
                        if (force) {
                            activity.runOnUiThread {
                                if (!activity.isFinishing) openPlayStoreListing(activity)
                            }
                        }
                        return@Thread
                    }
                    // Set on the worker before posting, so a check started while the dialog is
                    // still queued already sees it.
                    promptedThisProcess = true
                    activity.runOnUiThread {
                        // The activity may have finished during the network call, so no dialog is
                        // shown on it.
                        if (activity.isFinishing) return@runOnUiThread
                        showUpdateDialog(activity, remote)
                    }
                } catch (e: Exception) {
                    SmsDebugLog.i(activity, "UPDATE", "check failed: ${e.message}")
                    // Failures outside fetchRemote's per-URL handling land here. Only forced
                    // checks show them to the user.
                    if (force) {
                        activity.runOnUiThread {
                            AppToast.error(activity, "Update check failed: ${e.message}")
                        }
                    }
                }
            } finally {
                // Runs on every exit path, including the early returns, so the next check is not
                // blocked.
                checkInFlight = false
                if (onComplete != null) activity.runOnUiThread { onComplete() }
            }
        }.start()
    }

    /** True when TordeVex was installed/updated via Google Play. */
    private fun isInstalledFromPlay(context: Context): Boolean = try {
        // API 30 added getInstallSourceInfo. Earlier versions use the deprecated
        // getInstallerPackageName. Any lookup failure counts as not from Play.
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager
                .getInstallSourceInfo(context.packageName)
                .installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
        installer == "com.android.vending" || installer == "com.google.android.feedback"
    } catch (_: Exception) {
        false
    }

    private fun openPlayStoreListing(activity: Activity) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
        // The market scheme needs a store app to resolve it. Without one, startActivity throws and
        // the web listing is opened instead.
        try {
            activity.startActivity(market)
        } catch (_: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}"),
                ),
            )
        }
    }

    private fun markChecked(context: Context) {
        prefs(context).edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun localVersionCode(context: Context): Int {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode is narrowed to Int so it can be compared with the manifest's int
                // versionCode.
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        } catch (_: Exception) {
            // When the package lookup fails, a fixed code is returned so the comparison still has
            // a number.
            184
        }
    }

    /**
     * source holds the manifest URL, or the text pending when rebuilt in onHostResume. It appears
     * only in log lines.
     */
    data class RemoteVersion(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
        val source: String,
    )

    /**
     * A null result or an exception moves on to the next URL. Returning null means every URL
     * failed.
     */
    private fun fetchRemote(context: Context): RemoteVersion? {
        for (url in VERSION_URLS) {
            try {
                fetchFromUrl(url)?.let { return it }
                SmsDebugLog.i(context, "UPDATE", "no version at $url")
            } catch (e: Exception) {
                SmsDebugLog.i(context, "UPDATE", "fail $url: ${e.message}")
            }
        }
        return null
    }

    private fun fetchFromUrl(url: String): RemoteVersion? {
        // Timestamp parameter defeats intermediate caches.
        val sep = if (url.contains("?")) "&" else "?"
        // For example, a URL without a query gets ?t=<current millis>, and one that already has a
        // query gets &t=<current millis>.
        val busted = "$url${sep}t=${System.currentTimeMillis()}"
        val request = Request.Builder()
            .url(busted)
            .header("User-Agent", "TordeVex/3.2.84 (Android)")
            .header("Cache-Control", "no-cache, no-store")
            .header("Pragma", "no-cache")
            .header("Accept", "*/*")
            .cacheControl(CacheControl.Builder().noCache().noStore().build())
            .get()
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            // A leading byte order mark or NUL character would make the brace checks below fail,
            // so they are stripped first.
            val raw = resp.body?.string().orEmpty().trimStart('\uFEFF', '\u0000').trim()
            if (raw.isBlank()) return null
            // The GitHub contents API wraps the file as base64 in "content".
            val obj = if (raw.contains("\"content\"") && raw.contains("\"encoding\"")) {
                val contentJson = JSONObject(raw)
                // The base64 text arrives split across lines, so the line breaks are removed
                // before decoding.
                val b64 = contentJson.optString("content").replace("\n", "")
                if (b64.isBlank()) return null
                val decoded = String(Base64.decode(b64, Base64.DEFAULT))
                // A body that doesn't start with a brace, such as an HTML error page, yields null
                // instead of a parse exception.
                if (!decoded.trimStart().startsWith("{")) return null
                JSONObject(decoded.trim())
            } else {
                if (!raw.trimStart().startsWith("{")) return null
                JSONObject(raw)
            }
            // A missing or non-positive versionCode, or a blank versionName, rejects the manifest,
            // so fetchRemote moves on to the next URL.
            val versionCode = obj.optInt("versionCode", 0)
            val apkRaw = obj.optString("apkUrl").ifBlank { APK_FALLBACKS.first() }
            if (versionCode <= 0) return null
            val versionName = obj.optString("versionName").ifBlank { return null }
            return RemoteVersion(
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = apkRaw,
                notes = obj.optString("notes"),
                source = url,
            )
        }
    }

    /**
     * A new sheet is built for each prompt. The install button locks the sheet until
     * downloadAndInstall calls back.
     */
    private fun showUpdateDialog(activity: Activity, remote: RemoteVersion) {
        val binding = BottomSheetUpdateBinding.inflate(activity.layoutInflater)
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(binding.root)

        binding.updateTitle.text = "Update available · v${remote.versionName}"
        binding.updateSubtitle.visibility = View.GONE
        binding.updatePrompt.visibility = View.GONE

        binding.updateInstall.text = "Install update"
        binding.updateInstall.setOnClickListener {
            // When ThemeFx.beginBusy returns false, the click ends without starting a download.
            if (!ThemeFx.beginBusy(binding.updateInstall)) return@setOnClickListener
            binding.updateInstall.text = "Downloading…"
            // Cancelling and the Later button are disabled while the download runs, so only the
            // callback dismisses the sheet.
            dialog.setCancelable(false)
            binding.updateLater.isEnabled = false
            // The callback runs on the UI thread after success or failure, or right after the
            // permission request is started.
            downloadAndInstall(activity, remote) {
                ThemeFx.endBusy(binding.updateInstall, true)
                // Auto-dismiss shortly after the download step finishes.
                binding.updateInstall.postDelayed(
                    { if (dialog.isShowing) dialog.dismiss() },
                    280L,
                )
            }
        }
        binding.updateLater.setOnClickListener { dialog.dismiss() }
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * onFinished is called once per call. It runs directly when permission is missing, otherwise
     * on the UI thread after the download loop succeeds or gives up.
     */
    private fun downloadAndInstall(
        activity: Activity,
        remote: RemoteVersion,
        onFinished: () -> Unit = {},
    ) {
        // Without the permission nothing is downloaded. The manifest is stored so onHostResume can
        // start the download after the user grants it.
        if (!canInstallPackages(activity)) {
            savePendingRemote(activity, remote)
            requestInstallPermission(activity)
            onFinished()
            return
        }
        AppToast.wait(activity, "Downloading update…")
        Thread {
            val updatesDir = File(activity.cacheDir, "updates").apply { mkdirs() }
            // The file is named by versionCode, so a new download of the same version overwrites
            // the earlier file.
            val apk = File(updatesDir, "TordeVex-${remote.versionCode}.apk")
            // LinkedHashSet keeps the manifest URL first and drops a fallback that repeats it.
            // This happens when fetchFromUrl substituted the first fallback.
            val urls = LinkedHashSet<String>().apply {
                add(remote.apkUrl)
                addAll(APK_FALLBACKS)
            }
            var lastErr: Exception? = null
            for (u in urls) {
                try {
                    val req = Request.Builder()
                        .url(u)
                        .header("User-Agent", "TordeVex/3.2.84 (Android)")
                        .get()
                        .build()
                    client.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) error("HTTP ${resp.code}")
                        val bytes = resp.body?.bytes() ?: error("Empty APK")
                        // The whole body is held in memory. Anything under 100,000 bytes is
                        // treated as not being an APK.
                        if (bytes.size < 100_000) error("APK too small")
                        apk.writeBytes(bytes)
                    }
                    // A file that fails the check is deleted and the loop moves on.
                    if (!matchesInstalledApp(activity, apk)) {
                        apk.delete()
                        error("APK signature mismatch")
                    }
                    activity.runOnUiThread {
                        onFinished()
                        if (!activity.isFinishing) installApk(activity, apk)
                    }
                    // Stops at the first URL that yields a matching APK.
                    return@Thread
                } catch (e: Exception) {
                    lastErr = e
                    SmsDebugLog.i(activity, "UPDATE", "apk fail $u: ${e.message}")
                }
            }
            // The URL set always has entries, so lastErr is set whenever the loop ends here.
            val finalErr = lastErr ?: IllegalStateException("Download failed")
            activity.runOnUiThread {
                onFinished()
                AppToast.error(activity, "Download failed: ${finalErr.message}")
            }
        }.start()
    }

    /** True when the APK has this app's package name and is signed with this app's certificate. */
    private fun matchesInstalledApp(context: Context, apk: File): Boolean = try {
        val pm = context.packageManager
        // From API 28 the archive passes when its current signers plus its signing history include
        // every current signer of the installed app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags)
            val installed = pm.getPackageInfo(context.packageName, flags)
            val archiveCerts = archive?.signingInfo?.let {
                (it.apkContentsSigners.orEmpty().toSet() + it.signingCertificateHistory.orEmpty()).toSet()
            }.orEmpty()
            val installedCerts = installed.signingInfo?.apkContentsSigners.orEmpty().toSet()
            // An empty installed set fails rather than matching vacuously.
            archive?.packageName == context.packageName &&
                installedCerts.isNotEmpty() && archiveCerts.containsAll(installedCerts)
        } else {
            @Suppress("DEPRECATION")
            val flags = PackageManager.GET_SIGNATURES
            val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags)
            val installed = pm.getPackageInfo(context.packageName, flags)
            @Suppress("DEPRECATION")
            val archiveCerts = archive?.signatures.orEmpty().toSet()
            @Suppress("DEPRECATION")
            val installedCerts = installed.signatures.orEmpty().toSet()
            // Older APIs require exactly the same signature set.
            archive?.packageName == context.packageName &&
                installedCerts.isNotEmpty() && archiveCerts == installedCerts
        }
    } catch (_: Exception) {
        // A parse failure, such as a truncated file, counts as no match.
        false
    }

    private fun installApk(activity: Activity, apk: File) {
        // The permission can be revoked between download and install. In that case the verified
        // file is kept and the resume path installs it.
        if (!canInstallPackages(activity)) {
            savePendingApk(activity, apk)
            requestInstallPermission(activity)
            return
        }
        launchInstaller(activity, apk)
    }

    private fun launchInstaller(activity: Activity, apk: File) {
        // The authority must match the FileProvider declared for this package, and the file must
        // sit in a path that provider exposes.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. The new-task flag lets it
            // start outside this activity's task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            AppToast.error(activity, "Couldn’t open installer: ${e.message}")
            // Cleared so a later resume can try the install again.
            resumeHandled = false
        }
    }
}
