/*
 * Runs two deep-link activities under Robolectric: SetThemeActivity stores the link's value as the
 * theme and finishes, and RequestNotifPermissionActivity asks for the notification permission and,
 * once granted, opens an https page in this app's package on the cb host or on the primary ERP
 * host, then finishes.
 */
package com.norvedex.pos

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrampolineActivitiesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun setThemeStoresTheThemeAndFinishes() {
        val activity = Robolectric.buildActivity(
            SetThemeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("divers://set-theme?value=dark")),
        ).setup().get()
        assertEquals("dark", app.getSharedPreferences("divers_pos", 0).getString("theme", null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationPermissionRedirectsToTrustedCallbackElsePrimary() {
        // Each pair is the cb value and the host expected in the opened URL; an unknown cb falls
        // back to the primary host.
        for ((cb, host) in listOf("erp2.pos-site.example" to "erp2.pos-site.example", "evil.example" to "erp.pos-site.example")) {
            val activity = Robolectric.buildActivity(
                RequestNotifPermissionActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("divers://request-notif-permission?cb=$cb")),
            ).setup().get()
            // No dialog shows under Robolectric, so the request is read from the shadow and the
            // grant is passed in by hand.
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            val next = shadowOf(app).nextStartedActivity
            assertEquals(Uri.parse("https://$host/"), next.data)
            assertEquals(app.packageName, next.`package`)
            assertTrue(activity.isFinishing)
        }
    }
}
