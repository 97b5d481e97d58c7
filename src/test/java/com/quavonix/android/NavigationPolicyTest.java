/*
 * Plain JUnit tests pinning NavigationPolicy's static link checks with accepted and refused
 * examples for each: general https links, the trusted app page, the desktop auth link, the auth
 * return deep link and the debug preview page. Each check is called with a string and yields a
 * boolean, so no Android runtime is needed.
 */
package com.quavonix.android;

import static com.quavonix.android.NavigationPolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class NavigationPolicyTest {
    /**
     * Eight copies of "Ab0_-" make 40 characters; with "xyz" added, the ticket is 43 characters
     * drawn from letters, digits, underscore and hyphen.
     */
    static final String TICKET = "?ticket=" + "Ab0_-".repeat(8) + "xyz";

    @Test public void isHttpsNeedsAPlainHttpsLinkWithAHost() {
        assertTrue(isHttps("https://example.org/a?b=c"));
        assertFalse(isHttps(null));
        assertFalse(isHttps("https://example.org/" + "a".repeat(8173)));
        assertFalse(isHttps("https://example.org/a b"));
        // A backslash before '@' is refused, as is the user info on the next line.
        assertFalse(isHttps("https://example.org\\@app-host.example/"));
        assertFalse(isHttps("https://user@example.org/"));
        assertFalse(isHttps("http://example.org/"));
        // An empty host is refused, and so is a malformed percent escape on the next line.
        assertFalse(isHttps("https:///a"));
        assertFalse(isHttps("https://example.org/%zz"));
    }

    @Test public void isTrustedPageNeedsTheAppHostOnTheDefaultPort() {
        assertTrue(isTrustedPage("https://app-host.example"));
        assertTrue(isTrustedPage("https://app-host.example:443/a"));
        assertFalse(isTrustedPage(null));
        // A non-default port is refused, while an explicit 443 is accepted; the host must match
        // exactly, not just as a prefix.
        assertFalse(isTrustedPage("https://app-host.example:8443/"));
        assertFalse(isTrustedPage("https://app-host.example.evil.example/"));
        assertFalse(isTrustedPage("http://app-host.example/"));
    }

    @Test public void isAuthURLNeedsTheDesktopPathAndOneTicket() {
        assertTrue(isAuthURL("https://app-host.example/auth/desktop" + TICKET));
        assertFalse(isAuthURL("https://evil.example/auth/desktop" + TICKET));
        assertFalse(isAuthURL("https://app-host.example/auth/desktop/" + TICKET));
        assertFalse(isAuthURL("https://app-host.example/auth/desktop" + TICKET + "#a"));
        assertFalse(isAuthURL("https://app-host.example/auth/desktop" + TICKET + "&a=b"));
        // One extra character makes the ticket 44 long; the last case is 43 long but ends in '=',
        // which is outside the accepted set.
        assertFalse(isAuthURL("https://app-host.example/auth/desktop" + TICKET + "z"));
        assertFalse(isAuthURL("https://app-host.example/auth/desktop"));
        assertFalse(isAuthURL("https://app-host.example/auth/desktop?ticket=" + "a".repeat(42) + "="));
    }

    @Test public void isAuthReturnNeedsTheExactLink() {
        assertTrue(isAuthReturn("quavonix://auth/complete"));
        assertFalse(isAuthReturn(null));
        assertFalse(isAuthReturn("quavonix://auth/complete?a=b"));
        assertFalse(isAuthReturn("quavonix://auth/complete/"));
        // The scheme is compared case-sensitively here.
        assertFalse(isAuthReturn("Quavonix://auth/complete"));
    }

    @Test public void isDebugPreviewPageNeedsThePreviewHostAndPort() {
        // Only plain http with this exact host and port passes.
        assertTrue(isDebugPreviewPage("http://10.0.2.2:43136/"));
        assertFalse(isDebugPreviewPage(null));
        assertFalse(isDebugPreviewPage("https://10.0.2.2:43136/"));
        assertFalse(isDebugPreviewPage("http://10.0.2.3:43136/"));
        assertFalse(isDebugPreviewPage("http://10.0.2.2:43137/"));
        assertFalse(isDebugPreviewPage("http://user@10.0.2.2:43136/"));
        assertFalse(isDebugPreviewPage("http://10.0.2.2:43136/a b"));
    }
}
