/*
 * Calls the ZalranexUpdate, ZalranexShareTargets and DoNotDisturb plugins through a fresh
 * MainActivity's Bridge and checks each reply together with the system state it changes: started
 * activities, dynamic shortcuts and the notification interruption filter. Robolectric shadows of
 * the application, package manager and notification manager let the tests decide which activities
 * resolve and whether policy access is granted.
 */
package com.zalranex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ZalranexUpdate, ZalranexShareTargets and DoNotDisturb, called through the Bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private Application app;
    private Bridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bridge = Robolectric.setupActivity(MainActivity.class).getBridge();
    }

    private PluginCall call(String plugin, String method, JSObject options) {
        // Returns the whole PluginCall so tests can read either the resolved object or the error.
        return bridge.call(plugin, method, options);
    }

    @Test
    public void openStoreStartsStorePageOrRejects() {
        // With activity checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, which openStore turns into this rejection.
        shadowOf(app).checkActivities(true);
        assertEquals("No app can open the store page",
            call("ZalranexUpdate", "openStore", new JSObject()).getError());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalranex.app"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "StoreActivity";
        // Once a handler is registered for the exact market URI, openStore resolves with an empty
        // object.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        assertEquals("{}", call("ZalranexUpdate", "openStore", new JSObject()).getResolved().toString());
        Intent started = shadowOf(app).getNextStartedActivity();
        // filterEquals compares action and data, so the started intent is the store intent itself.
        assertTrue(started.filterEquals(store));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private List<String> sharingShortcuts() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            // Every dynamic shortcut must carry the share category, be long-lived and open
            // MainActivity with text/plain, as setTargets builds them.
            assertTrue(shortcut.getCategories().contains("com.zalranex.app.category.SHARE_TARGET"));
            assertTrue(shortcut.isLongLived());
            assertEquals(MainActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
            assertEquals("text/plain", shortcut.getIntent().getType());
            ids.add(shortcut.getId() + "=" + shortcut.getShortLabel());
        }
        // Sorting makes the comparison independent of the order in which the shortcut manager
        // returns shortcuts.
        Collections.sort(ids);
        return ids;
    }

    private static JSObject targets(JSObject... targets) {
        // Wraps the targets in a JSON array under "targets", the key setTargets reads.
        return new JSObject().put("targets", new JSONArray(List.of(targets)));
    }

    @Test
    public void setTargetsReplacesSharingShortcuts() {
        call("ZalranexShareTargets", "setTargets", targets(
            new JSObject().put("id", "chat-1").put("label", "Biology group"),
            new JSObject().put("id", "chat-2").put("label", "Ann")));
        assertEquals(List.of("chat-1=Biology group", "chat-2=Ann"), sharingShortcuts());

        // The second target lacks a label, so the call is rejected before setDynamicShortcuts
        // runs; chat-3 is not added either and the earlier two shortcuts remain.
        PluginCall bad = call("ZalranexShareTargets", "setTargets", targets(
            new JSObject().put("id", "chat-3").put("label", "Tom"), new JSObject().put("id", "chat-4")));
        assertEquals("Each target needs an id and a label", bad.getError());
        assertEquals(List.of("chat-1=Biology group", "chat-2=Ann"), sharingShortcuts());

        // An empty list removes all sharing shortcuts.
        call("ZalranexShareTargets", "setTargets", targets());
        assertEquals(List.of(), sharingShortcuts());
    }

    @Test
    public void getSharedReturnsTheShareThatOpenedTheApp() {
        // The activity from setUp was not opened by a share, so getShared resolves an empty
        // object.
        assertEquals("{}", call("ZalranexShareTargets", "getShared", new JSObject()).getResolved().toString());

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Mitosis notes").putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-2");
        // Building the activity with the share intent makes it the launch intent that getShared
        // reads.
        Bridge shared = Robolectric.buildActivity(MainActivity.class, share).setup().get().getBridge();
        assertEquals("{\"text\":\"Mitosis notes\",\"shortcutId\":\"chat-2\"}",
            shared.call("ZalranexShareTargets", "getShared", new JSObject()).getResolved().toString());
    }

    @Test
    public void doNotDisturbChangesFilterOnlyWithAccess() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("{\"granted\":false}", call("DoNotDisturb", "checkPermission", new JSObject()).getResolved().toString());
        // Without policy access, enable reports enabled false and the filter stays at ALL.
        assertEquals("{\"enabled\":false}", call("DoNotDisturb", "enable", new JSObject()).getResolved().toString());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        call("DoNotDisturb", "requestPermission", new JSObject());
        // requestPermission opens the system screen for granting notification policy access.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        assertEquals("{\"granted\":true}", call("DoNotDisturb", "checkPermission", new JSObject()).getResolved().toString());
        assertEquals("{\"enabled\":true}", call("DoNotDisturb", "enable", new JSObject()).getResolved().toString());
        // With access granted, enable switches the filter to PRIORITY, which getStatus reports as
        // active with filter "priority".
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals("{\"active\":true,\"filter\":\"priority\"}",
            call("DoNotDisturb", "getStatus", new JSObject()).getResolved().toString());
        // disable restores ALL, which getStatus then reports as inactive.
        assertEquals("{\"enabled\":false}", call("DoNotDisturb", "disable", new JSObject()).getResolved().toString());
        assertEquals("{\"active\":false,\"filter\":\"all\"}",
            call("DoNotDisturb", "getStatus", new JSObject()).getResolved().toString());
    }
}
