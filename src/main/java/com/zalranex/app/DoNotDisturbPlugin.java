/*
 * Exposes Android's Do Not Disturb control to the JavaScript side as a Capacitor plugin named
 * DoNotDisturb. Each call fetches the system NotificationManager anew. checkPermission reports
 * whether notification policy access is granted, and requestPermission opens the system screen
 * where the user grants it. enable, disable and getStatus switch or read the interruption filter.
 * enable and disable check that access first; without it they change nothing and resolve with
 * enabled false.
 */
package com.zalranex.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DoNotDisturb")
public class DoNotDisturbPlugin extends Plugin {

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @PluginMethod
    public void checkPermission(PluginCall call) {
        NotificationManager nm = getNotificationManager();
        JSObject result = new JSObject();
        result.put("granted", nm.isNotificationPolicyAccessGranted());
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The call resolves as soon as the settings screen is launched, not when the user decides,
        // so the outcome must be read later with checkPermission. NEW_TASK lets the screen start
        // from a context that need not be an Activity.
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void enable(PluginCall call) {
        NotificationManager nm = getNotificationManager();
        JSObject result = new JSObject();

        if (!nm.isNotificationPolicyAccessGranted()) {
            result.put("enabled", false);
            call.resolve(result);
            return;
        }

        // Priority mode lets only priority interruptions through, and enabled true is reported
        // only after the filter call returns.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        result.put("enabled", true);
        call.resolve(result);
    }

    @PluginMethod
    public void disable(PluginCall call) {
        NotificationManager nm = getNotificationManager();
        JSObject result = new JSObject();

        if (!nm.isNotificationPolicyAccessGranted()) {
            result.put("enabled", false);
            call.resolve(result);
            return;
        }

        // Restoring INTERRUPTION_FILTER_ALL turns Do Not Disturb off. The enabled false here
        // matches the no-access branch, so checkPermission is what tells the two apart.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        result.put("enabled", false);
        call.resolve(result);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        NotificationManager nm = getNotificationManager();
        JSObject result = new JSObject();
        int current = nm.getCurrentInterruptionFilter();
        // Any filter value other than priority is reported as inactive with filter all, so only
        // priority mode counts as active.
        result.put("active", current == NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        result.put("filter", current == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                ? "priority" : "all");
        call.resolve(result);
    }
}
