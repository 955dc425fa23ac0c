/*
 * Self-update support used by the staging job. fetchManifest asks the primary host for an
 * UpdateManifest, tagged with the device uid, and isNewer compares its versionCode with
 * CURRENT_VERSION_CODE. downloadApk streams the APK into the cache directory while hashing it, and
 * keeps the file only if its SHA-256 matches the manifest. installApk copies a file into a
 * PackageInstaller session and commits it. The outcome comes back as a broadcast that
 * registerInstallReceiver listens for, so the receiver should be registered before the commit.
 * isSoftUpdateThrottled uses two preference keys to limit how often an optional update is offered.
 */
package com.norvedex.pos

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Self-update: fetches the update manifest from the primary host, downloads
 * and verifies the APK and hands it to the package installer.
 */
object AppUpdater {
    const val TAG = "AppUpdater"

    /** The versionCode that AndroidManifest.xml declares for this build. */
    const val CURRENT_VERSION_CODE = 41
    /**
     * Base URL; fetchManifest appends the device query parameter to it.
     */
    const val MANIFEST_URL = "https://erp.pos-site.example/api/app-update/android/"
    /**
     * Action of the broadcast sent by installApk's PendingIntent and filtered on by
     * registerInstallReceiver.
     */
    const val ACTION_INSTALL_STATUS = "com.norvedex.pos.INSTALL_STATUS"
    /**
     * 24 h = 86,400,000 ms.
     */
    const val SOFT_UPDATE_INTERVAL_MS = 24L * 60 * 60 * 1_000
    const val PREF_SOFT_UPDATE_CODE = "soft_update_offered_code"
    const val PREF_SOFT_UPDATE_AT = "soft_update_offered_at"

    data class UpdateManifest(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val sha256: String,
        val required: Boolean = false,
    ) {
        /**
         * Example: with CURRENT_VERSION_CODE 41, a versionCode of 42 is newer and 41 is not.
         */
        val isNewer: Boolean get() = versionCode > CURRENT_VERSION_CODE

        /**
         * Writes the same keys that fromJson reads, so fromJson(toJson()) rebuilds an equal
         * manifest.
         */
        fun toJson(): String = JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("url", url)
            .put("sha256", sha256)
            .put("required", required)
            .toString()

        companion object {
            /** Throws on malformed JSON or a missing field; `required` defaults to false. */
            fun fromJson(json: String): UpdateManifest {
                val o = JSONObject(json)
                return UpdateManifest(
                    versionCode = o.getInt("versionCode"),
                    versionName = o.getString("versionName"),
                    url = o.getString("url"),
                    sha256 = o.getString("sha256"),
                    required = o.optBoolean("required", false),
                )
            }
        }
    }

    /**
     * A new client is built for each call. The connect timeout is fixed at 5 s; the caller picks
     * the read timeout, which is 5 s for the manifest and 30 s per APK read.
     */
    private fun client(readTimeoutMs: Long): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5_000L, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
        .build()

    /** Blocking; null on any failure. */
    fun fetchManifest(deviceUid: String): UpdateManifest? {
        // addQueryParameter percent-encodes the uid, so an empty or unusual uid still yields a
        // valid URL.
        val url = MANIFEST_URL.toHttpUrl().newBuilder()
            .addQueryParameter("divers_device", deviceUid)
            .build()
        return try {
            client(5_000L).newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "manifest fetch -> ${resp.code}")
                    null
                } else {
                    // A missing body or malformed JSON throws here and is caught below, so the
                    // result becomes null.
                    UpdateManifest.fromJson(resp.body!!.string())
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "manifest fetch failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * A required update is never throttled. A soft one is offered once per
     * [SOFT_UPDATE_INTERVAL_MS] per versionCode; an offer is recorded when
     * this returns false.
     */
    fun isSoftUpdateThrottled(context: Context, mf: UpdateManifest): Boolean {
        // Required updates never read or write the stored offer record.
        if (mf.required) return false
        val prefs = context.getSharedPreferences("divers_pos", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Throttled only when the last offer was for this same versionCode and is less than 24 h
        // old. Offered at t, a call at t+23 h returns true and one at t+25 h returns false; a
        // different versionCode is offered at once. With nothing stored, now minus 0 exceeds the
        // interval, so a first offer passes.
        if (prefs.getInt(PREF_SOFT_UPDATE_CODE, 0) == mf.versionCode &&
            now - prefs.getLong(PREF_SOFT_UPDATE_AT, 0L) < SOFT_UPDATE_INTERVAL_MS
        ) return true
        // Returning false records this moment, so another call within the interval is throttled.
        prefs.edit()
            .putInt(PREF_SOFT_UPDATE_CODE, mf.versionCode)
            .putLong(PREF_SOFT_UPDATE_AT, now)
            .apply()
        return false
    }

    /** Registers (not exported) for the install-status broadcast of [installApk]. */
    fun registerInstallReceiver(
        context: Context,
        onStatus: (status: Int, message: String?, userActionIntent: Intent?) -> Unit,
    ): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // A missing status reads as STATUS_FAILURE. The extra intent is set when the
                // installer reports STATUS_PENDING_USER_ACTION.
                @Suppress("DEPRECATION")
                onStatus(
                    intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                    intent.getParcelableExtra(Intent.EXTRA_INTENT),
                )
            }
        }
        val filter = IntentFilter(ACTION_INSTALL_STATUS)
        // From Android 13 on, the not-exported flag is passed explicitly; earlier versions take no
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // The caller owns the returned receiver and must unregister it.
        return receiver
    }

    /**
     * Blocking download into the cache dir, reporting progress. Returns the
     * file once its SHA-256 matches the manifest; null on any failure, a
     * mismatch or when the thread is interrupted.
     */
    fun downloadApk(
        context: Context,
        mf: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): File? {
        // The file name depends only on versionCode, so a later download of the same version
        // overwrites it.
        val file = File(context.cacheDir, "update-${mf.versionCode}.apk")
        try {
            client(30_000L).newCall(Request.Builder().url(mf.url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "APK download -> ${resp.code}")
                    // Returning from inside use still closes the response.
                    return null
                }
                val body = resp.body!!
                // -1 when the server sends no length; it is passed to onProgress unchanged.
                val total = body.contentLength()
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before every read, so an interrupted thread stops after at
                            // most one more buffer and leaves no partial file.
                            if (Thread.currentThread().isInterrupted) {
                                Log.w(TAG, "APK download interrupted")
                                file.delete()
                                return null
                            }
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            // Hashing the same bytes as they are written avoids a second pass over
                            // the file.
                            digest.update(buf, 0, n)
                            downloaded += n
                            onProgress(downloaded, total)
                        }
                    }
                }
                // Lower-case hex with two digits per byte, giving 64 characters for SHA-256.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // The comparison ignores case, so an upper-case digest in the manifest also
                // matches.
                if (!actual.equals(mf.sha256, ignoreCase = true)) {
                    Log.w(TAG, "APK SHA-256 mismatch: $actual != ${mf.sha256}")
                    file.delete()
                    return null
                }
                return file
            }
        } catch (e: Throwable) {
            Log.w(TAG, "APK download failed: ${e.javaClass.simpleName}: ${e.message}")
            // Removes any partial file after exceptions from the network, the disk or the progress
            // callback.
            file.delete()
            return null
        }
    }

    /** Commits a PackageInstaller session; the outcome arrives as [ACTION_INSTALL_STATUS]. */
    fun installApk(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        // MODE_FULL_INSTALL: the session carries a complete APK rather than splits added to the
        // installed app.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(out)
            }
            // Android 12 and later require an explicit mutability flag; a mutable intent lets the
            // installer fill in the status extras.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Using sessionId as the request code gives each session its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes one that already exists for the same code.
            val statusIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or mutable,
            )
            // Returns at once; the result arrives later through the status broadcast.
            session.commit(statusIntent.intentSender)
        }
    }
}
