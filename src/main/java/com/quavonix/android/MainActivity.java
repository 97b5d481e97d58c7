/*
 * Hosts the Capacitor bridge with QuavonixAndroidPlugin registered, and paints the window, content
 * view and web view in one of two shell colors. VIEW intents, at launch and later, reach the
 * bridge only when their data is exactly the auth return link. The light flag persists in the
 * "quavonix-shell" preferences: applyShellTheme writes it, and onCreate and onConfigurationChanged
 * read it back.
 */
package com.quavonix.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(QuavonixAndroidPlugin.class);
        // The bridge keeps the launching link too, so the same rule as onNewIntent applies to it.
        Intent launch = getIntent();
        // This runs before super.onCreate so the bridge starts from the cleared intent. Missing
        // data becomes the string "null", so that intent is cleared too.
        if (Intent.ACTION_VIEW.equals(launch.getAction()) &&
                !NavigationPolicy.isAuthReturn(String.valueOf(launch.getData()))) launch.setData(null);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        if (bridge != null) bridge.getWebView().getSettings().setAllowFileAccess(false);

        applyShellTheme(getSharedPreferences("quavonix-shell", MODE_PRIVATE).getBoolean("light", false));
    }

    /**
     * Sets one color on the window, decor, content view and web view. A light theme also requests
     * dark bar icons, and the flag is saved last.
     */
    void applyShellTheme(boolean light) {
        int color = Color.parseColor(light ? "#f6f5f8" : "#19191c");
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
        View decor = getWindow().getDecorView();
        decor.setBackgroundColor(color);

        View content = findViewById(android.R.id.content);
        if (content != null) content.setBackgroundColor(color);

        if (bridge != null) bridge.getWebView().setBackgroundColor(color);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
        // Contrast enforcement exists from API 29; turning it off keeps a system scrim off the
        // navigation bar.
        if (Build.VERSION.SDK_INT >= 29) getWindow().setNavigationBarContrastEnforced(false);
        getSharedPreferences("quavonix-shell", MODE_PRIVATE).edit().putBoolean("light", light).apply();
    }

    @Override public void onNewIntent(Intent intent) {
        // Only the auth return link is accepted among VIEW intents
        if (Intent.ACTION_VIEW.equals(intent.getAction()) &&
                !NavigationPolicy.isAuthReturn(String.valueOf(intent.getData()))) return;
        // VIEW intents rejected above return early and never reach the bridge.
        super.onNewIntent(intent);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyShellTheme(getSharedPreferences("quavonix-shell", MODE_PRIVATE).getBoolean("light", false));
    }
}
