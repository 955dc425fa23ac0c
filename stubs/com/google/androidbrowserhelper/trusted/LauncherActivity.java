/*
 * Stand-in for androidbrowserhelper's trusted.LauncherActivity, the base class of the app's
 * TWA launcher. The only served androidbrowserhelper (2.0.0) lacks shouldLaunchImmediately() and
 * launchTwa(), and no TWA-capable browser is here: this class opens the launching URL as a
 * Custom Tab through androidx.browser, with only the members that com.norvedex.pos uses.
 */
package com.google.androidbrowserhelper.trusted;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

public class LauncherActivity extends AppCompatActivity {
    private static final String BROWSER_WAS_LAUNCHED_KEY =
            "android.support.customtabs.trusted.BROWSER_WAS_LAUNCHED_KEY";

    private boolean mBrowserWasLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mBrowserWasLaunched = savedInstanceState.getBoolean(BROWSER_WAS_LAUNCHED_KEY);
        }
        if (mBrowserWasLaunched) {
            finish();
            return;
        }
        if (shouldLaunchImmediately()) {
            launchTwa();
        }
    }

    /** Whether onCreate opens the TWA at once. */
    protected boolean shouldLaunchImmediately() {
        return true;
    }

    /** The URL that the TWA opens. */
    protected Uri getLaunchingUrl() {
        return getIntent().getData();
    }

    protected void launchTwa() {
        new CustomTabsIntent.Builder().build().launchUrl(this, getLaunchingUrl());
        mBrowserWasLaunched = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mBrowserWasLaunched) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BROWSER_WAS_LAUNCHED_KEY, mBrowserWasLaunched);
    }
}
