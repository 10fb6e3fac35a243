/*
 * Launches MainActivity and checks what it wires up: the WebView background, the three JavaScript
 * interfaces and the plugins, then a resolved and a rejected Bridge call. Plugins are probed with
 * a method none of them has, so the error text in each reply shows whether the plugin itself was
 * found.
 */
package com.zalranex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its host does and plays the web layer's part through the Bridge. Run it alone
 * with: mvn -q test -Dtest=MainActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithPluginsAndJavascriptInterfaces() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("MainActivity created; WebView background #"
                + Integer.toHexString(shadow.getBackgroundColor()).substring(2));
        assertEquals(0xff0f1f45, shadow.getBackgroundColor());
        for (String name : new String[] {"ZalranexSaver", "ZalranexSystemBars", "ZalranexTextSelection"}) {
            System.out.println("JavaScript interface " + name + ": " + shadow.getJavascriptInterface(name));
            // Each interface must be registered under its own class's simple name.
            assertEquals(name, shadow.getJavascriptInterface(name).getClass().getSimpleName());
        }
        for (String plugin : new String[] {"DoNotDisturb", "ZalranexMediaSession", "ZalranexWidget",
                "ZalranexUpdate", "ZalranexShareTargets"}) {
            PluginCall call = activity.getBridge().call(plugin, "noSuchMethod", new JSObject());
            System.out.println("plugin " + plugin + ": " + call.getError());
            // A registered plugin fails with this method-level message; an unknown plugin gets the
            // plugin-level message asserted below, so the two texts tell the cases apart.
            assertEquals("\"" + plugin + ".noSuchMethod()\" is not implemented on android", call.getError());
        }
    }

    @Test
    public void bridgeCallsResolveAndReject() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PluginCall info = activity.getBridge().call("ZalranexUpdate", "getInfo", new JSObject());
        System.out.println("ZalranexUpdate.getInfo resolved " + info.getResolved());
        // "1.0" is the versionName of the package the test build installs.
        assertEquals("1.0", info.getResolved().optString("versionName"));
        assertNull(info.getError());

        PluginCall missing = activity.getBridge().call("NoSuchPlugin", "getInfo", new JSObject());
        System.out.println("NoSuchPlugin.getInfo rejected: " + missing.getError());
        // A missing plugin neither resolves nor throws; only the error is set.
        assertNull(missing.getResolved());
        assertEquals("\"NoSuchPlugin\" plugin is not implemented on android", missing.getError());
    }
}
