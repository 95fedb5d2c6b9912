package io.eco.ecomaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts MainActivity as Android would. Capacitor's bridge checks the WebView package's
     * version, which the device provides and Robolectric leaves unset, so it is set first.
     */
    static MainActivity startMainActivity() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithTheEchoPluginOnItsBridge() {
        MainActivity activity = startMainActivity();
        assertNotNull(activity.getBridge().getPlugin("Echo"));
        assertEquals("EcoMaster", activity.getString(R.string.app_name));
    }
}
