/*
 * Background job that, every six hours on an unmetered network, fetches the update manifest. When
 * the manifest names a newer build, the job downloads and verifies the APK and records its
 * versionCode, SHA-256 and path in shared preferences. schedule registers the periodic job once,
 * and onStartJob runs stage on a daemon thread and then reports completion. readStaged hands the
 * record to other code and returns null once the file is gone; clearStaged erases the record. The
 * record uses three keys in the same preference file that also holds the device uid.
 */
package com.norvedex.pos

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import java.io.File

/**
 * Periodic job that downloads a newer APK ahead of time, on an unmetered
 * network, so UpdateActivity can install it without waiting.
 */
class AppUpdateStageJobService : JobService() {

    /**
     * A staged file counts as current only while both its versionCode and its digest equal the
     * manifest's; a new digest for the same version triggers a fresh download.
     */
    data class Staged(val versionCode: Int, val sha256: String, val file: File) {
        /** Same versionCode and SHA-256 (hex digests may differ only in letter case). */
        fun matches(mf: AppUpdater.UpdateManifest): Boolean =
            versionCode == mf.versionCode && sha256.equals(mf.sha256, ignoreCase = true)
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // The work runs off the main thread; returning true tells the scheduler the job stays
        // active until jobFinished is called.
        Thread {
            try {
                stage(this)
            } catch (e: Throwable) {
                Log.w(TAG, "staging failed: ${e.javaClass.simpleName}: ${e.message}")
            }
            // false requests no backoff retry; the next period simply tries again.
            jobFinished(params, false)
        }.apply { isDaemon = true }.start()
        return true
    }

    /**
     * true asks the scheduler to reschedule the job when the system stops it early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        const val TAG = "AppUpdateStage"
        const val JOB_ID = 41_002
        /**
         * 6 h = 21,600,000 ms.
         */
        const val INTERVAL_MS = 6L * 60 * 60 * 1_000
        const val PREF_STAGED_CODE = "staged_version_code"
        const val PREF_STAGED_SHA256 = "staged_sha256"
        const val PREF_STAGED_PATH = "staged_path"

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            // An existing job with this id is kept as it is instead of being replaced.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, AppUpdateStageJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setPeriodic(INTERVAL_MS)
                .build()
            scheduler.schedule(job)
        }

        /** The recorded APK, or null when none is recorded or its file is gone. */
        fun readStaged(context: Context): Staged? {
            val prefs = context.getSharedPreferences("divers_pos", Context.MODE_PRIVATE)
            val path = prefs.getString(PREF_STAGED_PATH, null) ?: return null
            val sha256 = prefs.getString(PREF_STAGED_SHA256, null) ?: return null
            val file = File(path)
            // A missing path or digest, or a file that has vanished (for example a cleared cache
            // directory), yields null.
            if (!file.isFile) return null
            // A missing code reads as 0, which never matches a manifest that stage found newer
            // than the current build.
            return Staged(prefs.getInt(PREF_STAGED_CODE, 0), sha256, file)
        }

        fun clearStaged(context: Context) {
            context.getSharedPreferences("divers_pos", Context.MODE_PRIVATE).edit()
                .remove(PREF_STAGED_CODE)
                .remove(PREF_STAGED_SHA256)
                .remove(PREF_STAGED_PATH)
                .apply()
        }

        /** Blocking: fetches the manifest and stages a newer APK not staged yet. */
        private fun stage(context: Context) {
            val prefs = context.getSharedPreferences("divers_pos", Context.MODE_PRIVATE)
            // With no stored uid the query value is empty; a null manifest, meaning any fetch
            // failure, ends the run.
            val mf = AppUpdater.fetchManifest(prefs.getString("device_uid", null).orEmpty()) ?: return
            if (!mf.isNewer) return
            // Skips the download when the same version and digest are already on disk.
            if (readStaged(context)?.matches(mf) == true) return
            // Progress is ignored here. A null result (failure, digest mismatch or interruption)
            // leaves any earlier record untouched.
            val apk = AppUpdater.downloadApk(context, mf) { _, _ -> } ?: return
            // Written only after downloadApk's digest check has passed.
            prefs.edit()
                .putInt(PREF_STAGED_CODE, mf.versionCode)
                .putString(PREF_STAGED_SHA256, mf.sha256)
                .putString(PREF_STAGED_PATH, apk.absolutePath)
                .apply()
            Log.d(TAG, "staged ${mf.versionCode} at ${apk.absolutePath}")
        }
    }
}
