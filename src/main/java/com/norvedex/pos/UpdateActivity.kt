package com.norvedex.pos

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import java.io.File

/**
 * Required APK update activity.
 *
 * Reads the update manifest from [EXTRA_MANIFEST_JSON], asks the user to
 * install, downloads the APK (or reuses an already staged one) and hands
 * it to the package installer. On any failure it returns to
 * [LauncherActivity] with the update check skipped.
 */
class UpdateActivity : Activity() {

    companion object {
        const val EXTRA_MANIFEST_JSON = "manifest_json"
        const val TAG = "UpdateActivity"
    }

    private lateinit var manifest: AppUpdater.UpdateManifest
    private var progressDialog: ProgressDialog? = null
    private var installReceiver: BroadcastReceiver? = null
    private var downloadWorker: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val json = intent.getStringExtra(EXTRA_MANIFEST_JSON)
        // A missing or blank extra goes straight to the launcher before any receiver is
        // registered, so onDestroy has nothing to unregister.
        if (json.isNullOrBlank()) {
            Log.w(TAG, "started without manifest extra; bailing")
            launchTwaAndFinish()
            return
        }

        // Any throwable from parsing, not only malformed JSON, falls back to the launcher.
        manifest = try {
            AppUpdater.UpdateManifest.fromJson(json)
        } catch (e: Throwable) {
            Log.w(TAG, "manifest parse failed: ${e.message}")
            launchTwaAndFinish()
            return
        }

        // Registered before the dialog appears so no install status can arrive unheard. It is
        // unregistered in onDestroy.
        installReceiver = AppUpdater.registerInstallReceiver(this) { status, message, intent ->
            handleInstallStatus(status, message, intent)
        }

        showUpdateDialog()
    }

    override fun onDestroy() {
        // Stop the download worker before the activity is torn down.
        downloadWorker?.let {
            it.interrupt()
            downloadWorker = null
        }
        super.onDestroy()
        // Unregistering a receiver that is not registered throws, so the error is only logged.
        installReceiver?.let {
            try { unregisterReceiver(it) } catch (e: Throwable) { Log.w(TAG, "unregisterReceiver: ${e.message}") }
        }
        // Dismissed so the dialog window does not outlive the activity.
        progressDialog?.dismiss()
    }

    // ------------------------------------------------------------------
    // Phase 1 — confirm dialog
    // ------------------------------------------------------------------

    private fun showUpdateDialog() {
        val message = getString(R.string.update_dialog_required_message, manifest.versionName)
        // The dialog cannot be cancelled and has only an install button, because the update is
        // required.
        AlertDialog.Builder(this)
            .setTitle(R.string.update_dialog_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.update_dialog_install) { _, _ ->
                startDownload()
            }
            .show()
    }

    // ------------------------------------------------------------------
    // Phase 2 — download with progress (or skip if we already staged it)
    // ------------------------------------------------------------------

    private fun startDownload() {
        // Fast path: a staged APK matching this manifest's versionCode and
        // SHA-256 is handed straight to the installer without downloading.
        val staged = AppUpdateStageJobService.readStaged(this)
        // Both the versionCode and the hash must match. Hex digests may differ only in letter
        // case.
        if (staged != null && staged.matches(manifest)) {
            Log.d(TAG, "using staged APK ${staged.file.absolutePath}")
            // Show verifying dialog briefly so the user gets feedback.
            progressDialog = ProgressDialog(this).apply {
                setTitle(getString(R.string.update_progress_title))
                setMessage(getString(R.string.update_progress_verifying))
                setCancelable(false)
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                show()
            }
            // No download worker is started on this path, so onDestroy has nothing to interrupt.
            triggerInstall(staged.file)
            return
        }

        progressDialog = ProgressDialog(this).apply {
            setTitle(getString(R.string.update_progress_title))
            setMessage(getString(R.string.update_progress_downloading))
            setCancelable(false)
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            progress = 0
            show()
        }

        // Download on a background thread so the UI stays responsive. The
        // worker is tracked in [downloadWorker] so onDestroy() can interrupt it.
        downloadWorker = Thread {
            val apk = AppUpdater.downloadApk(this, manifest) { downloaded, total ->
                if (Thread.currentThread().isInterrupted) return@downloadApk
                // A non-positive total means the size is unknown, so the bar stays where it is.
                if (total > 0) {
                    // Multiplying before dividing keeps precision. For example, 512 of 2048 bytes
                    // gives 25. The clamp covers downloaded exceeding total.
                    val percent = (downloaded * 100 / total).toInt().coerceIn(0, 100)
                    if (!isFinishing && !isDestroyed) {
                        runOnUiThread {
                            // Checked again because the activity may finish between posting and
                            // running.
                            if (!isFinishing && !isDestroyed) progressDialog?.progress = percent
                        }
                    }
                }
            }
            // Skip UI updates once the activity is going away.
            if (isFinishing || isDestroyed) return@Thread
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (apk == null) {
                    progressDialog?.dismiss()
                    Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
                    launchTwaAndFinish()
                } else {
                    progressDialog?.setMessage(getString(R.string.update_progress_verifying))
                    triggerInstall(apk)
                }
            }
        }.also {
            // As a daemon, an unfinished download never keeps the JVM from exiting.
            it.isDaemon = true
            it.start()
        }
    }

    // ------------------------------------------------------------------
    // Phase 3 — hand off to PackageInstaller
    // ------------------------------------------------------------------

    private fun triggerInstall(apk: File) {
        try {
            // Only errors thrown synchronously are caught here. Later outcomes arrive through
            // handleInstallStatus.
            AppUpdater.installApk(this, apk)
            // Don't finish() yet — the outcome arrives via the install receiver.
        } catch (e: Throwable) {
            Log.w(TAG, "installApk failed: ${e.message}")
            progressDialog?.dismiss()
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
            launchTwaAndFinish()
        }
    }

    private fun handleInstallStatus(status: Int, message: String?, userActionIntent: Intent?) {
        Log.d(TAG, "install status=$status message=$message")
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Show the system install confirmation UI.
                if (userActionIntent != null) {
                    userActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(userActionIntent)
                }
            }
            // Unlike failure, success neither finishes nor relaunches the launcher.
            PackageInstaller.STATUS_SUCCESS -> {
                // The staged APK is no longer needed once installed.
                val staged = AppUpdateStageJobService.readStaged(this)
                if (staged != null) {
                    AppUpdateStageJobService.clearStaged(this)
                    try {
                        // The staged record is already cleared, so a failed delete is only logged.
                        staged.file.delete()
                    } catch (e: Throwable) {
                        Log.w(TAG, "stale staged APK delete failed: ${e.message}")
                    }
                }
                progressDialog?.dismiss()
            }
            else -> {
                progressDialog?.dismiss()
                Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
                launchTwaAndFinish()
            }
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Hand back to LauncherActivity (TWA host) and finish self. */
    private fun launchTwaAndFinish() {
        val launch = Intent(this, LauncherActivity::class.java).apply {
            // The launcher is relaunched with the update check skipped.
            putExtra(LauncherActivity.EXTRA_SKIP_UPDATE_CHECK, true)
        }
        startActivity(launch)
        finish()
    }
}
