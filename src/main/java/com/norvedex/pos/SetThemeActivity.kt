package com.norvedex.pos

import android.app.Activity
import android.os.Bundle

/**
 * No-UI trampoline that stores the theme passed in the intent's `value`
 * query parameter ("light" or "dark") and finishes immediately.
 */
class SetThemeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val value = intent?.data?.getQueryParameter("value")
        // Any other value or a missing parameter leaves the stored theme unchanged, and the
        // activity still finishes.
        if (value == "light" || value == "dark") {
            getSharedPreferences("divers_pos", MODE_PRIVATE)
                .edit()
                .putString("theme", value)
                .apply()
        }
        finish()
    }
}
