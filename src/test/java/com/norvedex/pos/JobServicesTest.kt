/*
 * Robolectric tests for the two job services, run against a server from ErpServer. The server
 * answers the manifest path with a manifest built from the versionCode field and the APK path with
 * fixed bytes; every other path gets an empty 200. runJob starts a service, waits until it calls
 * jobFinished and returns its reschedule flag. The tests cover staging a newer APK, skipping one
 * that is not newer, and the keepalive asking for a retry once the server is gone.
 */
package com.norvedex.pos

import android.app.job.JobParameters
import android.app.job.JobService
import com.norvedex.pos.ErpServer.requests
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

@RunWith(RobolectricTestRunner::class)
class JobServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "staged apk bytes".toByteArray()
    /**
     * The digest uses the same lower-case hex form that downloadApk computes, so verification
     * passes.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * 42 is one above CURRENT_VERSION_CODE; a test sets it to 41 to make the manifest not newer.
     */
    private var versionCode = 42
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        // commit rather than apply, so the uid is stored before any job reads it.
        app.getSharedPreferences("divers_pos", 0).edit().putString("device_uid", "dev-1").commit()
        server = ErpServer.start { req ->
            when (req.requestUrl!!.encodedPath) {
                "/api/app-update/android/" -> MockResponse().setBody(
                    AppUpdater.UpdateManifest(versionCode, "x", "https://erp.pos-site.example/pos.apk", sha256).toJson())
                "/pos.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse()
            }
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /** Runs the job to its end and returns whether it asked for a reschedule. */
    private fun <T : JobService> runJob(cls: Class<T>): Boolean {
        val service = Robolectric.buildService(cls).create().get()
        val params = JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null)
        // true: the work carries on in the service's own thread.
        assertTrue(service.onStartJob(params))
        val shadow = shadowOf(service)
        // Waits for the background thread to call jobFinished.
        idleUntil { shadow.isJobFinished }
        return shadow.isRescheduleNeeded
    }

    @Test
    fun stagingJobStagesANewerApk() {
        runJob(AppUpdateStageJobService::class.java)
        val staged = AppUpdateStageJobService.readStaged(app)!!
        assertEquals(42, staged.versionCode)
        assertEquals(sha256, staged.sha256)
        assertTrue(staged.file.readBytes().contentEquals(apk))
        // The first request the server saw is the manifest fetch, and it carries the stored uid.
        assertEquals("dev-1", server.requests().first().requestUrl!!.queryParameter("divers_device"))

        staged.file.delete()
        // Once the file is gone, readStaged reports nothing even though the preference entries
        // remain.
        assertNull(AppUpdateStageJobService.readStaged(app))
    }

    @Test
    fun stagingJobIgnoresAVersionThatIsNotNewer() {
        versionCode = 41
        runJob(AppUpdateStageJobService::class.java)
        assertNull(AppUpdateStageJobService.readStaged(app))
        // No download is attempted for a version equal to the current one.
        assertFalse(server.requests().any { it.path == "/pos.apk" })
    }

    @Test
    fun keepaliveJobPokesAndAsksForARetryWhenTheHostIsDown() {
        // A 2xx keepalive asks for no retry.
        assertFalse(runJob(EdpsKeepaliveJobService::class.java))
        val request = server.requests().single()
        assertEquals("/api/edps/keepalive/", request.requestUrl!!.encodedPath)
        assertEquals("dev-1", request.requestUrl!!.queryParameter("divers_device"))

        // With the server down the poke fails, and the job asks to be rescheduled.
        server.shutdown()
        assertTrue(runJob(EdpsKeepaliveJobService::class.java))
    }
}
