package com.zalranex.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * JS interface "ZalranexSystemBars": the web layer colours the status and navigation bars and
 * hides or shows them. Calls arrive on the JavaBridge thread, so the window work is posted to the
 * UI thread through the WebView.
 */
public class ZalranexSystemBars {

    private final Activity activity;
    private final WebView webView;

    public ZalranexSystemBars(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * color is "#rrggbb"; darkIcons asks for dark icons, as on a light bar. A colour that does not
     * parse changes nothing.
     */
    @JavascriptInterface
    public void setColor(String color, boolean darkIcons) {
        final int parsed;
        try {
            parsed = Color.parseColor(color);
        } catch (RuntimeException e) {
            return;
        }
        webView.post(() -> {
            Window window = activity.getWindow();
            window.setStatusBarColor(parsed);
            window.setNavigationBarColor(parsed);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, webView);
            controller.setAppearanceLightStatusBars(darkIcons);
            controller.setAppearanceLightNavigationBars(darkIcons);
        });
    }

    @JavascriptInterface
    public void setVisible(boolean visible) {
        webView.post(() -> {
            WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(activity.getWindow(), webView);
            if (visible) {
                controller.show(WindowInsetsCompat.Type.systemBars());
            } else {
                controller.hide(WindowInsetsCompat.Type.systemBars());
            }
        });
    }
}
