/*
 * Robolectric tests of QrScanActivity, opened through a custom-scheme link whose query selects
 * spot or voucher mode. handleScan is called by reflection with decoded text, and redirect waits
 * for the activity to finish and returns the link it passed to LauncherActivity. The server fails
 * health checks for hosts listed in unhealthyHosts and answers every other path, the scan bridge
 * included, with bridgeCode. The tests cover rejected and accepted spot codes, voucher lists, host
 * fallback, return paths, the token-based POST with its fallback, and invocations that close at
 * once.
 */
package com.norvedex.pos

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.norvedex.pos.ErpServer.requests
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The camera is not granted, so the scanner stays open and the tests hand it decoded text. */
@RunWith(RobolectricTestRunner::class)
class QrScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    /**
     * Host header values whose health check answers 503.
     */
    private val unhealthyHosts = mutableSetOf<String>()
    /**
     * Status for every path other than the health check, the scan bridge included; 403 makes the
     * POST fail.
     */
    private var bridgeCode = 200

    @Before
    fun setUp() {
        server = ErpServer.start { req ->
            when (req.requestUrl!!.encodedPath) {
                "/api/health/" -> MockResponse().setResponseCode(if (req.getHeader("Host") in unhealthyHosts) 503 else 200)
                else -> MockResponse().setResponseCode(bridgeCode)
            }
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds the custom-scheme link from host and query; a host other than scan-qr counts as a bad
     * invocation.
     */
    private fun open(query: String, host: String = "scan-qr") = Robolectric.buildActivity(
        QrScanActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("divers://$host?$query")),
    ).setup().get()

    /**
     * handleScan is private; its Boolean tells whether the text was accepted.
     */
    private fun QrScanActivity.scan(raw: String): Boolean =
        QrScanActivity::class.java.getDeclaredMethod("handleScan", String::class.java)
            .apply { isAccessible = true }.invoke(this, raw) as Boolean

    /** The link the scanner handed to the launcher once it finished. */
    private fun QrScanActivity.redirect(): Uri? {
        idleUntil { isFinishing }
        // Only a LauncherActivity start counts; the result is null when the scanner finished
        // without one.
        return generateSequence { shadowOf(app).nextStartedActivity }
            .singleOrNull { it.component?.className == LauncherActivity::class.java.name }?.data
    }

    @Test
    fun spotQrResolvesOnTheLaunchersHost() {
        val activity = open("mode=spot")
        // A foreign host is rejected, and so is a venue URL that has a table parameter but no spot
        // parameter.
        assertFalse(activity.scan("https://other.example/?table=1"))
        assertFalse(activity.scan("https://order.sample-venue.example/menu/?table=1"))
        // The wrong-type toast is rate-limited against uptime, which starts near zero here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // A voucher code scanned in spot mode is the wrong type and shows a toast.
        assertFalse(activity.scan("dv:v:A1"))
        assertEquals(app.getString(R.string.qr_scan_wrong_type), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.scan("https://order.sample-venue.example/?spot=12"))
        // spot=12 becomes table=12 on the resolve path of the primary host.
        assertEquals(Uri.parse("https://erp.pos-site.example/spot/resolve/?table=12"), activity.redirect())
    }

    @Test
    fun voucherQrNavigatesToTheSessionOrReturnPathOnAHealthyHost() {
        unhealthyHosts += "erp.pos-site.example"
        val activity = open("mode=voucher&session=42&split=2")
        // Blank entries and the repeated A1 are dropped, leaving A1,B2 in order; with the primary
        // host unhealthy, the secondary host is used.
        assertTrue(activity.scan("dv:v: A1, ,B2,A1"))
        // %2C is the encoded comma between the codes.
        assertEquals(Uri.parse("https://erp2.pos-site.example/cashier/session/42/?vouchers=A1%2CB2&split=2"), activity.redirect())

        val withReturn = open("mode=voucher&session=42&return=/cashier/split-planner/9/")
        assertTrue(withReturn.scan("dv:v:C3"))
        // A return path replaces the session path.
        assertEquals("/cashier/split-planner/9/", withReturn.redirect()!!.path)
    }

    @Test
    fun voucherQrWithTokenPostsToTheScanBridgeAndFallsBackOnFailure() {
        val activity = open("mode=voucher&session=42&split=1&token=tok&origin=https://erp2.pos-site.example")
        assertTrue(activity.scan("dv:v:A1,B2"))
        // With a token the codes are posted to the bridge and no redirect follows.
        assertNull(activity.redirect())
        val post = server.requests().single { it.method == "POST" }
        // The origin parameter picks the host the POST goes to.
        assertEquals("erp2.pos-site.example", post.getHeader("Host"))
        assertEquals("/api/payments/scan-bridge/voucher/", post.requestUrl!!.encodedPath)
        val body = JSONObject(post.body.readUtf8())
        assertEquals(42, body.getInt("session"))
        assertEquals(1, body.getInt("split"))
        assertEquals("[\"A1\",\"B2\"]", body.getJSONArray("codes").toString())
        assertEquals("tok", body.getString("token"))

        // After a 403 the scanner falls back to navigating to the session.
        bridgeCode = 403
        val failed = open("mode=voucher&session=42&token=tok")
        assertTrue(failed.scan("dv:v:A1"))
        assertEquals("/cashier/session/42/", failed.redirect()!!.path)
    }

    @Test
    fun badInvocationsAndDeniedCameraFinish() {
        // A non-scan mode, a wrong host, and voucher mode without a session all count as bad
        // invocations.
        for ((host, query) in listOf("scan-qr" to "mode=menu", "other" to "mode=spot", "scan-qr" to "mode=voucher")) {
            assertTrue(open(query, host).isFinishing)
            assertEquals(app.getString(R.string.qr_scan_bad_invocation), ShadowToast.getTextOfLatestToast())
        }
        val activity = open("mode=spot")
        assertFalse(activity.isFinishing)
        val request = shadowOf(activity).lastRequestedPermission
        // Denying the camera finishes the scanner.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }
}
