package com.zalranex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

/**
 * Registered as "ZalranexWidget"; the web layer calls these methods through that name.
 */
@CapacitorPlugin(name = "ZalranexWidget")
public class ZalranexWidgetPlugin extends Plugin {

    /**
     * The provider and the worker open this same prefs file, so the three names must stay
     * identical or each reads a separate store.
     */
    private static final String PREFS_NAME = "zalranex_widget_prefs";
    private static final String WORK_NAME = "zalranex_widget_refresh";

    // Stores the widget data supplied by the web layer.
    // Partial-update safe: only writes keys that were actually supplied.
    @PluginMethod
    public void updateWidgetData(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("Context is null");
            return;
        }

        try {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit();

            // -1 marks "not supplied", so a negative is never stored and a partial update keeps
            // the previous value.
            int streak = call.getInt("streak", -1);
            if (streak >= 0) editor.putInt("streak", streak);

            int dueReviews = call.getInt("dueReviews", -1);
            if (dueReviews >= 0) editor.putInt("dueReviews", dueReviews);

            String lastSlideId = call.getString("lastSlideId", null);
            if (lastSlideId != null) editor.putString("lastSlideId", lastSlideId);

            String lastSlideName = call.getString("lastSlideName", null);
            if (lastSlideName != null) editor.putString("lastSlideName", lastSlideName);

            // Today timetable preview — what's next up
            String nextSubject = call.getString("nextSubject", null);
            if (nextSubject != null) editor.putString("nextSubject", nextSubject);
            String nextTime = call.getString("nextTime", null);
            if (nextTime != null) editor.putString("nextTime", nextTime);

            // First name for personalisation
            String firstName = call.getString("firstName", null);
            if (firstName != null) editor.putString("firstName", firstName);

            // Weekly completion dots (7-char binary Mon..Sun)
            String weekDays = call.getString("weekDays", null);
            // Writing the strip also stamps this week's Monday, so the worker's week check treats
            // the new strip as current and resets it only after the next Monday.
            if (weekDays != null) {
                editor.putString("weekDays", weekDays);
                editor.putString("weekStamp", ZalranexWidgetWorker.currentWeekStamp());
            }

            // -99 is the absent marker here, so any other value, including -1 or another negative,
            // is stored as given.
            int todayIndex = call.getInt("todayIndex", -99);
            if (todayIndex != -99) editor.putInt("todayIndex", todayIndex);

            // apply() updates the in-memory prefs at once and writes to disk later, so the
            // broadcasts below already see the new values.
            editor.apply();

            // Notify the study widget and the streak widget.
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            broadcastUpdate(context, mgr, ZalranexWidgetProvider.class);
            broadcastUpdate(context, mgr, ZalranexStreakWidgetProvider.class);

            // Make sure the periodic refresh worker is scheduled.
            ensureRefreshWorker(context);

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Error updating widget data: " + e.getMessage());
        }
    }

    // Enqueue the periodic workmanager-backed widget refresh once.
    private void ensureRefreshWorker(Context context) {
        try {
            // Runs every 3 hours. KEEP leaves an existing schedule untouched, so calling this on
            // every data write never restarts the period.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                    ZalranexWidgetWorker.class, 3, TimeUnit.HOURS
            ).build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Throwable ignored) {
            // Scheduling is best-effort — widget still updates on data writes.
        }
    }

    // Sends APPWIDGET_UPDATE to every placed instance of the given widget class.
    private void broadcastUpdate(Context context, AppWidgetManager mgr, Class<?> widgetClass) {
        // No broadcast is sent for a widget class with no placed instance.
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, widgetClass));
        if (ids == null || ids.length == 0) return;

        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    // ── requestPinWidget ────────────────────────────────────────────────────
    // Fires the OS-level "add to home screen" flow directly from the app. The
    // call resolves {requested} so the UI can react when the launcher refuses.

    @PluginMethod
    public void requestPinWidget(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("Context is null");
            return;
        }
        // requestPinAppWidget exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("Pinning widgets requires Android 8.0 (Oreo) or higher");
            return;
        }

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, ZalranexWidgetProvider.class);
        if (!mgr.isRequestPinAppWidgetSupported()) {
            call.reject("Pinning widgets is not supported on this device's launcher");
            return;
        }

        // Callback broadcast sent to the widget provider once the widget is pinned.
        Intent callbackIntent = new Intent(context, ZalranexWidgetProvider.class);
        // From API 31 a PendingIntent must state its mutability. Mutable lets the system add
        // extras to the callback when it sends it.
        PendingIntent successCallback = PendingIntent.getBroadcast(context, 100,
                callbackIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // true only means the launcher took the request, not that the user placed the widget.
        boolean requested = mgr.requestPinAppWidget(provider, null, successCallback);
        JSObject result = new JSObject();
        result.put("requested", requested);
        call.resolve(result);
    }
}
