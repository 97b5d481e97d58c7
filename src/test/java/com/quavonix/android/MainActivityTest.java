/*
 * Robolectric tests that start MainActivity with a fake System WebView and drive its
 * QuavonixAndroid plugin the way the page would. A fresh activity is built before each test. call
 * posts a JSON message into the bridge's JavaScript interface, and answer steps the main looper
 * until the bridge evaluates a script containing fromNative or an activity is started. The tests
 * then check the window and WebView colours, the intents the activity starts, the file written
 * through a document picker, refusals on untrusted pages, and which deep links reach the bridge.
 */
package com.quavonix.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The ticket is 42 letters plus an underscore, 43 characters in all, which is the shape
     * isAuthURL accepts in NavigationPolicyTest.
     */
    static final String AUTH = "https://app-host.example/auth/desktop?ticket=" + "a".repeat(42) + "_";
    static final int LIGHT = Color.parseColor("#f6f5f8"), DARK = Color.parseColor("#19191c");
    /**
     * The controller is kept so tests can push configuration changes and new intents to the same
     * activity instance.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void launch() {
        // The device's part: an installed System WebView new enough for Capacitor.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts a plugin call as the page does; returns the bridge's answer once it comes or an activity starts. */
    String call(String method, String options) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        // Evaluating an empty script resets the shadow's last evaluated script, so an earlier
        // reply containing fromNative cannot end the next wait at once.
        webView.evaluateJavascript("", null);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\"1\"," +
                "\"pluginId\":\"QuavonixAndroid\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer();
    }

    /** Plugin methods run on the bridge's own thread, so the main looper idles until they are done. */
    String answer() throws InterruptedException {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // The loop runs at most 500 rounds of 10 ms, about five seconds; if neither condition
        // comes, the last evaluated script is returned as it stands.
        for (int i = 0; i < 500 && !webView.getLastEvaluatedJavascript().contains("fromNative") &&
                shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return webView.getLastEvaluatedJavascript();
    }

    int decorColor(Activity activity) {
        // Throws ClassCastException unless the decor background is a plain ColorDrawable, so every
        // colour check also pins the drawable type.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test public void launchLoadsTrustedPageWithDarkTheme() {
        WebView webView = activity.getBridge().getWebView();
        assertNotNull(activity.getBridge().getPlugin("QuavonixAndroid"));
        // The start URL carries no trailing slash.
        assertEquals("https://app-host.example", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getAllowFileAccess());
        // With no saved choice, the window starts dark.
        assertEquals(DARK, decorColor(activity));
    }

    @Test public void setThemePaintsSavesAndRestores() throws Exception {
        // A light theme repaints both the decor and the WebView background and switches both
        // system bars to the light appearance.
        assertTrue(call("setTheme", "{\"light\":true}").contains("\"success\":true"));
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertEquals(LIGHT, decorColor(activity));
        assertEquals(LIGHT, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());

        // The decor is painted red first, so the check after the change proves the activity
        // repainted it from the saved choice.
        activity.getWindow().getDecorView().setBackgroundColor(Color.RED);
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);
        // The same instance remains, so the night-mode change is handled in place rather than by
        // recreation.
        assertSame(activity, controller.get());
        assertEquals(LIGHT, decorColor(activity));
        // A second activity built from scratch also starts light, so the choice outlives the
        // instance.
        assertEquals(LIGHT, decorColor(Robolectric.buildActivity(MainActivity.class).setup().get()));

        call("setTheme", "{\"light\":false}");
        assertEquals(DARK, decorColor(activity));
    }

    @Test public void openAuthStartsOnlyTheAuthURL() throws Exception {
        assertTrue(call("openAuth", "{\"url\":\"" + AUTH + "\"}").contains("\"success\":true"));
        // getNextStartedActivity removes the intent, so the later null check sees only starts from
        // the second call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(AUTH, intent.getDataString());

        // The bare host root has no desktop path and no ticket, so it is refused and nothing
        // starts.
        assertTrue(call("openAuth", "{\"url\":\"https://app-host.example/\"}").contains("Недопустимая ссылка"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // plugin replies that the browser could not be opened.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(call("openAuth", "{\"url\":\"" + AUTH + "\"}").contains("Не удалось открыть браузер"));
    }

    @Test public void openExternalStartsAnyHttpsLink() throws Exception {
        // openExternal accepts an https link on any host but refuses plain http.
        assertTrue(call("openExternal", "{\"url\":\"https://example.org/a\"}").contains("\"success\":true"));
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(call("openExternal", "{\"url\":\"http://example.org/a\"}").contains("Недопустимая ссылка"));
    }

    @Test public void saveFileWritesThePickedDocument() throws Exception {
        // Slash and colon in the name become underscores, and the base64 data is the text read
        // back after saving.
        call("saveFile", "{\"data\":\"aGVsbG8=\",\"name\":\"a/b:c.txt\",\"mime\":\"text/plain\"}");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", picker.getType());
        assertEquals("a_b_c.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        File file = File.createTempFile("saved", ".txt");
        // Answering the picker with a file URI makes the plugin write there; answer then waits for
        // the saved reply.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(answer().contains("\"saved\":true"));
        assertEquals("hello", Files.readString(file.toPath()));

        // A mime type without a slash falls back to application/octet-stream, and no name is
        // given.
        call("saveFile", "{\"data\":\"aGVsbG8=\",\"mime\":\"text\"}");
        picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/octet-stream", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(answer().contains("\"cancelled\":true"));

        // Empty data gets an error reply.
        assertTrue(call("saveFile", "{\"data\":\"\"}").contains("Файл слишком большой"));
    }

    @Test public void untrustedPageIsRefusedEveryCall() throws Exception {
        // After another host loads, each of the four methods is refused, so one options object
        // carrying both url and data serves them all.
        activity.getBridge().getWebView().loadUrl("https://evil.example/");
        for (String method : new String[] {"setTheme", "openAuth", "openExternal", "saveFile"}) {
            assertTrue(call(method, "{\"url\":\"" + AUTH + "\",\"data\":\"aGVsbG8=\"}").contains("Недоверенная страница"));
        }

        // The preview address counts as trusted only while the debuggable flag is set on the live
        // ApplicationInfo, which the test clears and then restores.
        activity.getBridge().getWebView().loadUrl("http://10.0.2.2:43136/");
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(call("setTheme", "{}").contains("Недоверенная страница"));
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(call("setTheme", "{}").contains("\"success\":true"));
    }

    @Test public void onlyTheAuthReturnReachesTheBridge() {
        List<Intent> received = new ArrayList<>();
        // The listener collects the intents that onNewIntent passes on.
        activity.addOnNewIntentListener(received::add);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("quavonix://auth/complete")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/")));
        // Only the exact auth return link is passed on; the https link is dropped.
        assertEquals(1, received.size());
        assertEquals("quavonix://auth/complete", received.get(0).getDataString());

        Uri auth = Uri.parse("quavonix://auth/complete"), evil = Uri.parse("https://evil.example/");
        // Launch intents are filtered the same way: the auth return URI reaches the bridge, while
        // any other gives null.
        assertEquals(auth, Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, auth)).setup().get().getBridge().getIntentUri());
        assertNull(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, evil)).setup().get().getBridge().getIntentUri());
    }
}
