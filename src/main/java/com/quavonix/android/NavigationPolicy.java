/*
 * Static URL checks built on java.net.URI that return false instead of throwing on null or
 * malformed input. They are layered: isAuthURL requires isTrustedPage, which requires isHttps, so
 * changing isHttps also changes the other two.
 */
package com.quavonix.android;

import java.net.URI;

public final class NavigationPolicy {
    private NavigationPolicy() {
    }

    public static boolean isHttps(String value) {
        try {
            // Input longer than 8192 characters, or containing any control character, space or
            // backslash, is refused before URI parsing.
            if (value == null || value.length() > 8192 || value.matches("(?s).*[\\x00-\\x20\\\\].*")) return false;
            URI url = new URI(value);
            return "https".equals(url.getScheme()) && url.getHost() != null && url.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isTrustedPage(String value) {
        try {
            URI url = new URI(value);
            // A port of -1 means none was given, so ":443" passes and ":8443" fails. The host
            // comparison is case-sensitive.
            return isHttps(value) && "app-host.example".equals(url.getHost()) &&
                    (url.getPort() == -1 || url.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isAuthURL(String value) {
        try {
            URI url = new URI(value);
            return isTrustedPage(value) && "/auth/desktop".equals(url.getRawPath()) &&
                    url.getRawFragment() == null && url.getRawQuery() != null &&
                    url.getRawQuery().matches("ticket=[A-Za-z0-9_-]{43}");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isAuthReturn(String value) {
        return "quavonix://auth/complete".equals(value);
    }

    public static boolean isDebugPreviewPage(String value) {
        try {
            URI url = new URI(value);
            // The port must be written out; without it getPort is -1 and the check fails.
            return "http".equals(url.getScheme()) && "10.0.2.2".equals(url.getHost()) &&
                    url.getPort() == 43136 && url.getRawUserInfo() == null &&
                    !value.matches("(?s).*[\\x00-\\x20\\\\].*");
        } catch (Exception ignored) {
            return false;
        }
    }
}
