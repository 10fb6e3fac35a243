package com.zalranex.app;

import android.webkit.JavascriptInterface;

/**
 * JS interface "ZalranexTextSelection": lets the web layer turn text selection off and on again.
 * MainActivity reads the flag whenever an action mode starts, and while it is set hides floating
 * selection toolbars.
 */
public class ZalranexTextSelection {

    /**
     * Written on the WebView's JavaBridge thread and read on the UI thread, hence volatile.
     */
    private static volatile boolean suppressed = false;

    static boolean isSuppressed() {
        return suppressed;
    }

    // Each new MainActivity starts with selection allowed.
    static void reset() {
        suppressed = false;
    }

    @JavascriptInterface
    public void setEnabled(boolean enabled) {
        suppressed = !enabled;
    }
}
