package com.norvedex.pos

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * TWA launcher.
 *
 * Before handing off to the library it checks for an app update, picks the
 * healthy one of the two trusted hosts and tags the launch URL with the
 * device identity. A launcher-icon tap into an existing task skips all of
 * that and goes straight to the library's onCreate. On resume after the TWA
 * was left, it either re-launches the TWA (a new intent arrived) or finishes.
 */
class LauncherActivity : com.google.androidbrowserhelper.trusted.LauncherActivity() {

    private var twaLaunchAttempted = false
    private var hasBeenStopped     = false
    /** Set by onNewIntent (fired before onResume), consumed by onResume. */
    private var newIntentSinceLastResume = false
    private var pendingUpdateManifest: AppUpdater.UpdateManifest? = null

    private fun isTrustedHost(host: String?): Boolean =
        host != null && TRUSTED_HOSTS.contains(host)

    override fun onCreate(savedInstanceState: Bundle?) {
        // !isTaskRoot means this activity was started on top of an existing task, so the icon tap
        // only brings the running session forward.
        val isLauncherIconTap =
            intent?.action == Intent.ACTION_MAIN &&
            intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true &&
            intent?.data == null &&
            !isTaskRoot
        if (isLauncherIconTap) {
            // Icon tap into an existing task: leave it to the library, no
            // update check.
            super.onCreate(savedInstanceState)
            return
        }

        // Synchronous update check BEFORE super.onCreate(), so an available
        // update can be routed to UpdateActivity instead of launching a TWA.
        // Skip the check when:
        //  • savedInstanceState != null  (the activity is being re-created)
        //  • the intent carries the skip-update-check extra
        //  • the launching intent is an HTTPS deep-link to a trusted host
        val skipFlag = intent?.getBooleanExtra(EXTRA_SKIP_UPDATE_CHECK, false) == true
        val deeplink = intent?.data
        val isHttpsDeeplink = deeplink != null &&
            (deeplink.scheme == "https" && isTrustedHost(deeplink.host))
        // A null savedInstanceState marks a first creation. Only then, without the skip extra and
        // without a trusted HTTPS deep-link, does onCreate block on the network.
        if (savedInstanceState == null && !skipFlag && !isHttpsDeeplink) {
            pendingUpdateManifest = fetchManifestForUpdateCheck()
        }
        // With an update pending, saved state is dropped and shouldLaunchImmediately() returns
        // false, so the library's onCreate does not start the TWA before the redirect below.
        super.onCreate(if (pendingUpdateManifest == null) savedInstanceState else null)

        // If an update is available, show our install screen instead of the
        // TWA and finish this activity.
        pendingUpdateManifest?.let { mf ->
            Log.d(TAG, "update available: ${AppUpdater.CURRENT_VERSION_CODE} → ${mf.versionCode}")
            startActivity(
                Intent(this, UpdateActivity::class.java)
                    .putExtra(UpdateActivity.EXTRA_MANIFEST_JSON, mf.toJson())
            )
            finish()
            return
        }

        if (savedInstanceState != null) {
            twaLaunchAttempted = savedInstanceState
                .getBoolean(STATE_TWA_LAUNCH_ATTEMPTED, false)
        }
        twaLaunchAttempted = true

        // The background work and prompts run only on a first creation, not when the activity is
        // re-created.
        if (savedInstanceState == null) {
            Thread {
                EdpsKeepalive.poke(this)
            }.apply { isDaemon = true }.start()
            EdpsKeepaliveJobService.schedule(this)
            AppUpdateStageJobService.schedule(this)
            // First-run-only: ask Android to exempt us from battery
            // optimizations.
            maybeRequestBatteryOptimizationExemption()
            // POST_NOTIFICATIONS (Android 13+).
            maybeRequestNotificationPermission()
        }
    }

    private fun maybeRequestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return

        val prefs = getSharedPreferences("divers_pos", MODE_PRIVATE)
        val lastPromptAt = prefs.getLong(PREF_NOTIF_PERM_LAST_PROMPTED_AT, 0L)
        val now = System.currentTimeMillis()
        // Within NOTIF_PERM_REPROMPT_FLOOR_MS of the last system dialog → bail.
        if (lastPromptAt != 0L && (now - lastPromptAt) < NOTIF_PERM_REPROMPT_FLOOR_MS) return
        // After a previous deny, only re-prompt while recovery is still possible.
        val canRecover = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
            this, android.Manifest.permission.POST_NOTIFICATIONS
        )
        // Before any prompt the rationale check is also false, so it counts as a permanent deny
        // only once a prompt has been recorded.
        if (lastPromptAt != 0L && !canRecover) {
            Log.i(TAG, "POST_NOTIFICATIONS permanently denied; skipping prompt")
            return
        }
        try {
            androidx.core.app.ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                REQ_CODE_POST_NOTIFICATIONS,
            )
            // Recorded only when requestPermissions() did not throw, whatever the user then
            // chooses.
            prefs.edit().putLong(PREF_NOTIF_PERM_LAST_PROMPTED_AT, now).apply()
        } catch (e: Throwable) {
            Log.w(TAG, "POST_NOTIFICATIONS request failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun maybeRequestBatteryOptimizationExemption() {
        val prefs = getSharedPreferences("divers_pos", MODE_PRIVATE)
        if (prefs.getBoolean(PREF_BATTERY_OPT_PROMPT_DONE, false)) return
        val pm = getSystemService(POWER_SERVICE) as? android.os.PowerManager ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            // Already exempt — mark done so we don't check again.
            prefs.edit().putBoolean(PREF_BATTERY_OPT_PROMPT_DONE, true).apply()
            return
        }
        try {
            // Opens the system dialog asking to exempt this package.
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                ).setData(Uri.parse("package:$packageName"))
                 .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Set as soon as the dialog opens, whatever the user picks, so it is shown at most
            // once unless startActivity throws.
            prefs.edit().putBoolean(PREF_BATTERY_OPT_PROMPT_DONE, true).apply()
        } catch (e: Throwable) {
            Log.w(TAG, "battery-opt request failed: ${e.javaClass.simpleName}: ${e.message}")
            // Don't set the done-flag — try again next launch.
        }
    }

    /**
     * Read inside super.onCreate(), which is why the update check must finish before that call.
     */
    override fun shouldLaunchImmediately(): Boolean = pendingUpdateManifest == null

    /**
     * Synchronous update check. Fetches the manifest on a worker thread
     * bounded to 2 seconds; on any failure returns null and the caller
     * proceeds with the normal TWA launch.
     */
    private fun fetchManifestForUpdateCheck(): AppUpdater.UpdateManifest? {
        val holder = arrayOfNulls<AppUpdater.UpdateManifest>(1)
        val deviceUid = deviceUid()
        val worker = Thread {
            runCatching { holder[0] = AppUpdater.fetchManifest(deviceUid) }
        }.apply { isDaemon = true }
        worker.start()
        // Blocks the main thread for up to 2000 ms. A cold start can wait about 4 s in all: this
        // wait plus the host probe in getLaunchingUrl().
        worker.join(2000)
        if (worker.isAlive) {
            // The worker is a daemon, so one still blocked after interrupt() does not keep the
            // process alive.
            worker.interrupt()
        }
        // Only expose newer, non-throttled updates.
        val mf = holder[0] ?: return null
        if (!mf.isNewer) return null
        if (AppUpdater.isSoftUpdateThrottled(this, mf)) return null
        return mf
    }

    override fun getLaunchingUrl(): Uri {
        // Honour an HTTPS deep-link to a trusted host instead of probing.
        intent?.data?.let { deeplink ->
            if (deeplink.scheme == "https" && isTrustedHost(deeplink.host)) {
                Log.d(TAG, "TWA launchingUrl=$deeplink (from intent)")
                return deeplink
            }
        }

        // Probe the primary host, bounded to 2 seconds.
        val primaryHealthy = booleanArrayOf(false)
        val worker = Thread { primaryHealthy[0] = probe("https://erp.pos-site.example") }
            .apply { isDaemon = true }
        worker.start()
        worker.join(2000)
        if (worker.isAlive) {
            worker.interrupt()
        }

        // The secondary host is never probed. Any primary failure, or a probe still running after
        // 2 s, selects it.
        val base = if (primaryHealthy[0]) "https://erp.pos-site.example" else "https://erp2.pos-site.example"
        // Pass device identity to the server via URL query params.
        val uid = deviceUid()
        val lanIp = primaryLanIpv4()
        val urlBuilder = Uri.parse(base).buildUpon()
            .appendQueryParameter("divers_device", uid)
        if (lanIp != null) {
            urlBuilder.appendQueryParameter("divers_lan_ip", lanIp)
        }
        val url = urlBuilder.build()
        Log.d(TAG, "TWA launchingUrl=$url primaryHealthy=${primaryHealthy[0]}")
        return url
    }

    /**
     * Generated once and persisted. A blank stored value counts as missing. apply() writes
     * asynchronously, but the fresh value is returned at once.
     */
    private fun deviceUid(): String {
        val prefs = getSharedPreferences("divers_pos", MODE_PRIVATE)
        val existing = prefs.getString("device_uid", null)
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString("device_uid", fresh).apply()
        return fresh
    }

    private fun primaryLanIpv4(): String? {
        return try {
            val ifaces = java.net.NetworkInterface.getNetworkInterfaces() ?: return null
            var fallback: String? = null
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                if (!iface.isUp || iface.isLoopback || iface.isVirtual) continue
                val name = iface.name ?: ""
                val isWifi = name.startsWith("wlan") || name.startsWith("eth")
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val a = addrs.nextElement()
                    if (a is java.net.Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) {
                        if (isWifi) return a.hostAddress  // prefer wlan/eth
                        if (fallback == null) fallback = a.hostAddress
                    }
                }
            }
            fallback
        } catch (e: Throwable) {
            Log.w(TAG, "primaryLanIpv4 failed: ${e.message}")
            null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Set before any early return, so onResume sees every new intent, including icon taps.
        newIntentSinceLastResume = true

        val newData = intent.data
        // Launcher-icon tap: just store the intent.
        val isLauncherIconTap =
            intent.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            newData == null
        if (isLauncherIconTap) {
            Log.d(TAG, "onNewIntent: launcher icon-tap intent stored")
            setIntent(intent)
            return
        }

        // A new trusted HTTPS deep-link that differs from the current one:
        // recreate so the TWA is launched with the new URL.
        val currentData = getIntent()?.data
        // The same URL as the current intent falls through to setIntent only, without recreating.
        if (newData != null &&
            newData.scheme == "https" &&
            isTrustedHost(newData.host) &&
            newData != currentData) {
            Log.d(TAG, "onNewIntent: re-launching TWA with $newData")
            // Strip FLAG_ACTIVITY_BROUGHT_TO_FRONT before recreating.
            intent.flags = intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT.inv()
            // Set before recreate(), so the new onCreate and getLaunchingUrl() read this trusted
            // HTTPS link. It therefore skips the update check and the probe.
            setIntent(intent)
            recreate()
            return
        }
        setIntent(intent)
    }

    override fun onRestart() {
        // Reset the parent's mBrowserWasLaunched flag before resuming.
        clearParentBrowserLaunchedFlag()
        super.onRestart()
    }

    override fun onStop() {
        // Lets onResume tell the first resume after onCreate apart from a return to this activity.
        hasBeenStopped = true
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        if (pendingUpdateManifest != null) return

        // Only run close-logic once the activity has been stopped at least once.
        if (!hasBeenStopped) return

        // The flag is reset below only when resume gets this far; the early returns above leave it
        // set.
        if (twaLaunchAttempted) {
            if (newIntentSinceLastResume) {
                // A new intent arrived — launch the TWA again.
                Log.d(TAG, "onResume: re-launching TWA after new intent")
                launchTwa()
            } else {
                // TWA gone with no new intent — close.
                Log.d(TAG, "onResume: TWA gone with no new intent — exiting")
                finish()
            }
        }
        newIntentSinceLastResume = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drop the library's browser-launched state so it isn't restored.
        outState.remove("android.support.customtabs.trusted.BROWSER_WAS_LAUNCHED_KEY")
        outState.putBoolean(STATE_TWA_LAUNCH_ATTEMPTED, twaLaunchAttempted)
    }

    /**
     * Resets mBrowserWasLaunched in the parent library class via reflection.
     */
    private fun clearParentBrowserLaunchedFlag() {
        try {
            // Depends on the parent's private field name. Any failure is logged and leaves the
            // flag unchanged.
            val field = com.google.androidbrowserhelper.trusted.LauncherActivity::class.java
                .getDeclaredField("mBrowserWasLaunched")
            field.isAccessible = true
            field.setBoolean(this, false)
        } catch (e: Throwable) {
            Log.w(TAG, "couldn't clear parent mBrowserWasLaunched: ${e.message}")
        }
    }

    /**
     * Healthcheck the given host with a tight 1.5 s timeout.
     */
    private fun probe(base: String): Boolean {
        val client = OkHttpClient.Builder()
            .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
        val req = Request.Builder().url(base + HEALTH_PATH).get().build()
        return try {
            // use() closes the response. Only a 2xx status counts as healthy.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            Log.w(TAG, "probe $base failed: ${e.message}")
            false
        } catch (e: Throwable) {
            // Any other failure also counts as unhealthy.
            Log.w(TAG, "probe $base raised ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    companion object {
        const val TAG = "LauncherActivity"
        const val HEALTH_PATH = "/api/health/"
        const val PROBE_TIMEOUT_MS = 1_500L
        const val STATE_TWA_LAUNCH_ATTEMPTED =
            "divers.twa_launch_attempted"
        const val PREF_BATTERY_OPT_PROMPT_DONE = "battery_opt_prompt_done"
        const val EXTRA_SKIP_UPDATE_CHECK = "skip_update_check"
        // POST_NOTIFICATIONS — see maybeRequestNotificationPermission() above.
        const val PREF_NOTIF_PERM_LAST_PROMPTED_AT = "notif_perm_last_prompted_at"
        /**
         * Kept distinct from RequestNotifPermissionActivity.REQ_CODE (20049).
         */
        const val REQ_CODE_POST_NOTIFICATIONS = 20048
        // Skip re-prompting within this window after we already fired one.
        const val NOTIF_PERM_REPROMPT_FLOOR_MS = 5L * 60 * 1_000

        /** Hosts whose HTTPS deep-links are honoured. */
        val TRUSTED_HOSTS: Set<String> =
            "erp.pos-site.example,erp2.pos-site.example"
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toSet()
    }
}
