/*
 * Drives UpdateActivity against the HTTPS server from ErpServer, which serves the fake APK bytes
 * at /pos.apk and 404 on any other path. The activity reads an update manifest from the
 * manifest_json extra and shows a dialog. Install reuses an APK staged by AppUpdateStageJobService
 * when its hash matches, or else downloads one, checks its SHA-256 and commits a PackageInstaller
 * session. Install status broadcasts decide what follows, and any failure returns to
 * LauncherActivity. The last test covers soft-update throttling in AppUpdater.
 */
package com.norvedex.pos

import android.content.Intent
import android.content.pm.PackageInstaller
import com.norvedex.pos.ErpServer.requests
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "not really an apk".toByteArray()
    /**
     * Lowercase hex with two digits per byte, 64 characters, so the default manifest's hash
     * matches the served bytes.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        // A new server for each test, shut down in tearDown, so recorded requests never leak
        // between tests.
        server = ErpServer.start { req ->
            if (req.path == "/pos.apk") MockResponse().setBody(Buffer().write(apk)) else MockResponse().setResponseCode(404)
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Version code 42, name 4.2 and required, unless a test overrides the hash or URL.
     */
    private fun manifest(sha: String = sha256, url: String = "https://erp.pos-site.example/pos.apk") =
        AppUpdater.UpdateManifest(42, "4.2", url, sha, required = true)

    /**
     * A null json leaves the extra out; setup() takes the activity through create, start and
     * resume, so the dialog already exists.
     */
    private fun start(json: String?) = Robolectric.buildActivity(
        UpdateActivity::class.java,
        Intent(app, UpdateActivity::class.java).putExtra("manifest_json", json),
    ).setup().get()

    private fun clickInstall() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun sessions() = app.packageManager.packageInstaller.allSessions

    /** Records an APK as the staging job does. */
    private fun stageApk(): File {
        // Writes the staging record synchronously with commit(), so the activity sees it as soon
        // as Install is clicked.
        val staged = File(app.cacheDir, "staged.apk").apply { writeBytes(apk) }
        app.getSharedPreferences("divers_pos", 0).edit()
            .putInt(AppUpdateStageJobService.PREF_STAGED_CODE, 42)
            .putString(AppUpdateStageJobService.PREF_STAGED_SHA256, sha256)
            .putString(AppUpdateStageJobService.PREF_STAGED_PATH, staged.path)
            .commit()
        return staged
    }

    /**
     * Every failure path ends here: a launcher intent with skip_update_check set, and the activity
     * finishing.
     */
    private fun assertBackToLauncher(activity: UpdateActivity) {
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("skip_update_check", false))
        assertTrue(activity.isFinishing)
    }

    private fun sendStatus(status: Int, extras: Intent.() -> Unit = {}) {
        // setPackage keeps the broadcast inside this app; idling the looper lets the receiver run
        // before the asserts.
        app.sendBroadcast(Intent(AppUpdater.ACTION_INSTALL_STATUS).setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun installDownloadsVerifiesAndCommitsASession() {
        val activity = start(manifest().toJson())
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(dialog.message.contains("4.2"))
        clickInstall()
        // The download runs off the main thread, so this polls until a session shows up.
        idleUntil { sessions().isNotEmpty() }
        assertTrue(server.requests().any { it.path == "/pos.apk" })
        // The cached file's name is built from the version code, 42 giving update-42.apk.
        assertTrue(File(app.cacheDir, "update-42.apk").readBytes().contentEquals(apk))
        // Robolectric's installer answers a commit at once through the status PendingIntent, with
        // no status extra, which the app takes for a failure: so the commit reached the receiver.
        idleUntil { activity.isFinishing }
    }

    @Test
    fun stagedApkWithTheSameHashIsInstalledWithoutDownload() {
        stageApk()
        // An uppercase hash still matches, and with a staged APK the session exists straight after
        // the click, with no waiting.
        start(manifest(sha = sha256.uppercase()).toJson())
        clickInstall()
        assertEquals(1, sessions().size)
        // requests() drains with a zero timeout, so an empty list means the server got no request.
        assertTrue(server.requests().isEmpty())
    }

    @Test
    fun installStatusesAreHandled() {
        val activity = start(manifest().toJson())
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action makes the activity start the confirm intent it was handed.
        sendStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)

        val staged = stageApk()
        // Success clears the staging record, deletes the staged file and leaves the activity open.
        sendStatus(PackageInstaller.STATUS_SUCCESS)
        assertNull(AppUpdateStageJobService.readStaged(app))
        assertFalse(staged.exists())
        assertFalse(activity.isFinishing)

        sendStatus(PackageInstaller.STATUS_FAILURE)
        assertBackToLauncher(activity)
    }

    @Test
    fun wrongHashOrFailedDownloadReturnsToLauncher() {
        // A wrong hash and a 404 download both end in a toast and a return to the launcher.
        for (mf in listOf(manifest(sha = "0".repeat(64)), manifest(url = "https://erp.pos-site.example/missing.apk"))) {
            val activity = start(mf.toJson())
            clickInstall()
            idleUntil { activity.isFinishing }
            assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast())
            assertBackToLauncher(activity)
            assertTrue(sessions().isEmpty())
        }
    }

    @Test
    fun missingOrMalformedManifestReturnsToLauncher() {
        assertBackToLauncher(start(null))
        // A manifest with only a version code is treated as malformed.
        assertBackToLauncher(start("{\"versionCode\":42}"))
    }

    @Test
    fun softUpdatesAreOfferedOncePerDayPerVersion() {
        // The first soft offer is allowed and the second is throttled, but a new version code is
        // not, and required manifests never are.
        val soft = manifest().copy(required = false)
        assertFalse(AppUpdater.isSoftUpdateThrottled(app, soft))
        assertTrue(AppUpdater.isSoftUpdateThrottled(app, soft))
        assertFalse(AppUpdater.isSoftUpdateThrottled(app, soft.copy(versionCode = 43)))
        assertFalse(AppUpdater.isSoftUpdateThrottled(app, manifest()))
        assertFalse(AppUpdater.isSoftUpdateThrottled(app, manifest()))
        // Putting the stored offer time just over one interval in the past shows that an expired
        // offer no longer throttles.
        app.getSharedPreferences("divers_pos", 0).edit()
            .putLong(AppUpdater.PREF_SOFT_UPDATE_AT, System.currentTimeMillis() - AppUpdater.SOFT_UPDATE_INTERVAL_MS - 1)
            .commit()
        assertFalse(AppUpdater.isSoftUpdateThrottled(app, soft.copy(versionCode = 43)))
    }
}
