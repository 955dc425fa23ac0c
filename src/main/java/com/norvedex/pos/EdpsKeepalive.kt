/*
 * Sends one GET to the keepalive endpoint, with the stored device uid as a query parameter, and
 * reports whether the host answered 2xx. EdpsKeepaliveJobService calls it on a schedule. Every
 * failure, from reading preferences to the network call, becomes false.
 */
package com.norvedex.pos

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Tells the primary host that this device is alive. */
object EdpsKeepalive {
    const val TAG = "EdpsKeepalive"
    const val KEEPALIVE_URL = "https://erp.pos-site.example/api/edps/keepalive/"
    const val TIMEOUT_MS = 5_000L

    /** Blocking; never throws. True when the host answered 2xx. */
    fun poke(context: Context): Boolean {
        return try {
            val uid = context.getSharedPreferences("divers_pos", Context.MODE_PRIVATE)
                .getString("device_uid", null).orEmpty()
            val url = KEEPALIVE_URL.toHttpUrl().newBuilder()
                .addQueryParameter("divers_device", uid)
                .build()
            val client = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
            client.newCall(Request.Builder().url(url).get().build()).execute().use { it.isSuccessful }
        } catch (e: Throwable) {
            Log.w(TAG, "keepalive failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }
}
