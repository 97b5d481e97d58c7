/*
 * Lets the web page set the shell theme, open links in a browser and save files. Every action
 * first checks the web view's current URL with trusted on the UI thread, and trusted rejects the
 * call itself, so callers just return. Saving takes two steps: prepareSave opens the system
 * create-document picker, then documentResult decodes the base64 data held by the saved call and
 * writes it on the bridge executor.
 */
package com.quavonix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

@CapacitorPlugin(name = "QuavonixAndroid")
public class QuavonixAndroidPlugin extends Plugin {
    private boolean trusted(PluginCall call) {
        // This reads WebView.getUrl, so every caller runs it on the UI thread.
        String url = getBridge().getWebView().getUrl();
        boolean debugBuild = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The local preview page is only trusted in debuggable builds
        if (NavigationPolicy.isTrustedPage(url) || (debugBuild && NavigationPolicy.isDebugPreviewPage(url))) {
            return true;
        } else {
            call.reject("Недоверенная страница");
            return false;
        }
    }

    @PluginMethod public void setTheme(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;
            ((MainActivity) getActivity()).applyShellTheme(Boolean.TRUE.equals(call.getBoolean("light", false)));
            call.resolve();
        });
    }

    private void open(PluginCall call, boolean strict) {
        String link = call.getString("url");
        // strict picks isAuthURL over isHttps. A missing url is null and fails both checks, so bad
        // links are rejected before the web view is touched.
        if (!(strict ? NavigationPolicy.isAuthURL(link) : NavigationPolicy.isHttps(link))) {
            call.reject("Недопустимая ссылка");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                getActivity().startActivity(intent);
                call.resolve();
            } catch (Exception error) {
                call.reject("Не удалось открыть браузер");
            }
        });
    }

    @PluginMethod public void openAuth(PluginCall call) { open(call, true); }
    @PluginMethod public void openExternal(PluginCall call) { open(call, false); }

    @PluginMethod public void saveFile(PluginCall call) {
        getActivity().runOnUiThread(() -> prepareSave(call));
    }

    private void prepareSave(PluginCall call) {
        if (!trusted(call)) return;
        String data = call.getString("data", "");
        // The limit counts base64 characters, 14 * 1024 * 1024 = 14,680,064. Empty data gets the
        // same rejection.
        if (data.isEmpty() || data.length() > 14 * 1024 * 1024) {
            call.reject("Файл слишком большой");
            return;
        }

        // Slashes, backslashes, colons, the characters *?"<>| and control characters become "_",
        // so "a/b:c.txt" gives "a_b_c.txt".
        String name = call.getString("name", "Quavonix.txt").replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_");
        if (name.length() > 120) name = name.substring(0, 120);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String mime = call.getString("mime", "application/octet-stream");
        // Any type with parameters, such as "text/plain; charset=utf-8", falls back to
        // application/octet-stream.
        intent.setType(mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+") ? mime : "application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        // The callback name must match the @ActivityCallback method. The call is saved, so
        // documentResult can read its data later.
        startActivityForResult(call, intent, "documentResult");
    }

    @ActivityCallback private void documentResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Cancelling the picker resolves with cancelled instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }

        getBridge().execute(() -> {
            try (OutputStream stream = getContext().getContentResolver().openOutputStream(result.getData().getData())) {
                if (stream == null) throw new IllegalStateException();
                // Invalid base64 and a null stream both end in the same rejection;
                // try-with-resources closes the stream either way.
                stream.write(Base64.decode(call.getString("data", ""), Base64.DEFAULT));
                call.resolve(new JSObject().put("saved", true));
            } catch (Exception error) {
                call.reject("Не удалось сохранить файл");
            }
        });
    }
}
