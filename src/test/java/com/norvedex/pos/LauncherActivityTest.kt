/*
 * Robolectric tests of LauncherActivity against a server whose manifest reply is set per test and
 * whose health endpoint returns healthCode. A newer manifest must hand its JSON to UpdateActivity
 * and finish the activity. A healthy primary host must open the TWA with a device uid that stays
 * the same across launches, and must schedule both jobs. An unhealthy primary leads to the
 * secondary host. An incoming link opens as it is and a later link replaces it. Returning to the
 * activity finishes it unless a new intent came in.
 */
package com.norvedex.pos

import android.Manifest
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.norvedex.pos.ErpServer.requests
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    /**
     * Status of the health endpoint; 503 marks the primary host as unhealthy.
     */
    private var healthCode = 200
    /**
     * While null, the manifest endpoint answers 404.
     */
    private var manifestJson: String? = null

    @Before
    fun setUp() {
        server = ErpServer.start { req ->
            val path = req.path.orEmpty()
            when {
                path.startsWith("/api/app-update/android/") ->
                    manifestJson?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
                path.startsWith("/api/health/") -> MockResponse().setResponseCode(healthCode)
                else -> MockResponse()
            }
        }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(LauncherActivity::class.java, intent).setup()

    /**
     * Drains every activity start recorded since the last call, so each call sees only new starts.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** The URL the TWA was opened with (the stand-in opens it as a VIEW intent). */
    private fun List<Intent>.twaUrl(): Uri = single { it.action == Intent.ACTION_VIEW }.data!!

    @Test
    fun newerUpdateOpensUpdateActivityAndFinishes() {
        // versionCode 42 is above CURRENT_VERSION_CODE 41.
        manifestJson = """{"versionCode":42,"versionName":"4.2","url":"https://erp.pos-site.example/pos.apk","sha256":"00","required":true}"""
        val activity = launch().get()
        // The update screen is the only activity started; no TWA is opened.
        val next = started().single()
        assertEquals(UpdateActivity::class.java.name, next.component?.className)
        // The manifest travels as JSON in the manifest_json extra and parses back.
        assertEquals(42, AppUpdater.UpdateManifest.fromJson(next.getStringExtra("manifest_json")!!).versionCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun healthyPrimaryOpensTwaWithPersistedDeviceAndStartsBackgroundWork() {
        // 41 equals the current build, so launching continues to the TWA.
        manifestJson = """{"versionCode":41,"versionName":"4.1","url":"https://erp.pos-site.example/pos.apk","sha256":"00"}"""
        val activity = launch().get()
        val first = started()
        val url = first.twaUrl()
        assertEquals("erp.pos-site.example", url.host)
        val uid = url.getQueryParameter("divers_device")
        assertNotNull(uid)
        // The first launch asks for exemption from battery optimisation and for notification
        // permission.
        assertTrue(first.any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.POST_NOTIFICATIONS))
        val scheduler = app.getSystemService(JobScheduler::class.java)
        assertNotNull(scheduler.getPendingJob(EdpsKeepaliveJobService.JOB_ID))
        assertNotNull(scheduler.getPendingJob(AppUpdateStageJobService.JOB_ID))

        // A second launch reuses the same uid and repeats neither request.
        val again = launch().get()
        val second = started()
        assertEquals(uid, second.twaUrl().getQueryParameter("divers_device"))
        assertFalse(second.any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test
    fun unhealthyPrimaryOpensSecondary() {
        // A 503 from the health endpoint.
        healthCode = 503
        launch()
        assertEquals("erp2.pos-site.example", started().twaUrl().host)
    }

    @Test
    fun trustedLinkOpensWithoutCheckAndNewLinkRecreates() {
        val link = Uri.parse("https://erp2.pos-site.example/cashier/session/7/")
        val controller = launch(Intent(Intent.ACTION_VIEW, link))
        assertEquals(link, started().twaUrl())
        // A link given in the intent skips both the update check and the health check.
        assertTrue(server.requests().none {
            it.path!!.startsWith("/api/app-update/") || it.path!!.startsWith("/api/health/")
        })

        val other = Uri.parse("https://erp.pos-site.example/spot/resolve/?table=3")
        val newIntent = Intent(Intent.ACTION_VIEW, other)
        // A new link delivered to the running activity must end up opened.
        controller.newIntent(newIntent)
        // A device relaunches with the latest intent; Robolectric's controller with the one it was
        // built with, so it is handed the new one before the posted recreate() runs.
        ReflectionHelpers.setField(controller, "intent", newIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(other, started().twaUrl())
    }

    @Test
    fun returnFromTwaFinishesUnlessANewIntentArrived() {
        val relaunched = launch()
        started()
        relaunched.pause().stop()
        relaunched.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        relaunched.restart().start().resume()
        assertFalse(relaunched.get().isFinishing)
        // started() was drained above, so this single view intent comes from handling the new
        // launcher intent.
        assertEquals(1, started().count { it.action == Intent.ACTION_VIEW })

        val returned = launch()
        // Coming back with no new intent finishes the activity.
        returned.pause().stop().restart().start().resume()
        assertTrue(returned.get().isFinishing)
    }
}
