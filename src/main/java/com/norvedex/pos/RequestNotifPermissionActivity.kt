package com.norvedex.pos

import androidx.appcompat.app.AppCompatActivity

/**
 * Transparent trampoline that requests POST_NOTIFICATIONS and then sends the
 * user back to the calling host: the `cb` query parameter when it names a
 * trusted host, otherwise the primary host.
 */
class RequestNotifPermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            // Pre-Android-13 has no POST_NOTIFICATIONS gate — nothing to do.
            redirectBackAndFinish()
            return
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Already granted — just bounce back.
            redirectBackAndFinish()
            return
        }
        // The timestamp shares LauncherActivity's key, so its 5-minute re-prompt floor also counts
        // prompts made here.
        try {
            androidx.core.app.ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                REQ_CODE,
            )
            // The dialog returns asynchronously; we wait for the result in
            // onRequestPermissionsResult before redirecting back.
            getSharedPreferences("divers_pos", MODE_PRIVATE)
                .edit()
                .putLong(LauncherActivity.PREF_NOTIF_PERM_LAST_PROMPTED_AT, System.currentTimeMillis())
                .apply()
        } catch (e: Throwable) {
            android.util.Log.w(TAG, "requestPermissions failed: ${e.javaClass.simpleName}: ${e.message}")
            // No result callback will arrive after a throw, so redirect now.
            redirectBackAndFinish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Redirects whatever the request code or grant result.
        redirectBackAndFinish()
    }

    private fun redirectBackAndFinish() {
        // cb must equal a trusted host exactly, as a bare host name. A URL or an unknown host
        // falls back to the primary host.
        val cb = intent?.data?.getQueryParameter(QUERY_CB)
            ?.takeIf { LauncherActivity.TRUSTED_HOSTS.contains(it) }
            ?: extractPrimaryHost()
        val target = android.net.Uri.parse("https://$cb/")
        try {
            startActivity(
                android.content.Intent(android.content.Intent.ACTION_VIEW, target)
                    .setPackage(packageName)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            android.util.Log.w(TAG, "redirect failed: ${e.message}")
            // finish() still runs after a failed redirect.
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    /** Fallback host: the first non-empty entry of the trusted host list. */
    private fun extractPrimaryHost(): String {
        // Mirrors TRUSTED_HOSTS order. The literal is used only if the list yields no non-empty
        // entry.
        return "erp.pos-site.example,erp2.pos-site.example".split(",").map { it.trim() }
            .firstOrNull { it.isNotEmpty() } ?: "erp.pos-site.example"
    }

    companion object {
        const val TAG = "RequestNotifPerm"
        const val REQ_CODE = 20049
        const val QUERY_CB = "cb"
    }
}
