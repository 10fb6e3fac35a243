package com.zalranex.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps the home-screen widget fresh even when the app hasn't been opened.
 *
 * Runs on a periodic WorkManager schedule (enqueued by ZalranexWidgetPlugin when
 * the web layer writes widget data). Each run it:
 *   1. resolves today's index (Mon=0..Sun=6) and rolls the Mon-anchored week
 *      stamp, resetting the dot strip when a new week starts,
 *   2. re-broadcasts APPWIDGET_UPDATE to the Zalranex widgets so the
 *      "today" dot advances as days pass.
 *
 * Any exception asks WorkManager to retry the run.
 */
public class ZalranexWidgetWorker extends Worker {

    private static final String PREFS_NAME = "zalranex_widget_prefs";

    public ZalranexWidgetWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Monday-first day index for "now". Mon=0 … Sun=6. */
    public static int currentTodayIndex() {
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // 1=Sun … 7=Sat
        // DAY_OF_WEEK gives 1=Sun … 7=Sat, and (dayOfWeek + 5) % 7 shifts that to Monday first. For
        // example, Mon 2→0, Sat 7→5 and Sun 1→6.
        return (dayOfWeek + 5) % 7; // Mon=0 … Sun=6
    }

    /** ISO date (yyyy-MM-dd) of the Monday that starts the current week. */
    public static String currentWeekStamp() {
        Calendar cal = Calendar.getInstance();
        // Stepping back by the Monday-based index lands on Monday. add() rolls across month and
        // year boundaries, so a Wednesday steps back 2 days even into the previous month.
        int offset = currentTodayIndex(); // days since Monday
        cal.add(Calendar.DAY_OF_MONTH, -offset);
        // Locale.US keeps the digits ASCII, so stamps written by the plugin and compared here
        // match under any device locale.
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Keep today's index fresh.
            int todayIndex = currentTodayIndex();
            String curStamp = currentWeekStamp();
            String storedStamp = prefs.getString("weekStamp", null);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("todayIndex", todayIndex);

            // When no stamp is stored yet, only the week is recorded and the strip is left as it
            // is.
            if (storedStamp == null) {
                editor.putString("weekStamp", curStamp);
            } else if (!storedStamp.equals(curStamp)) {
                // New week → reset the strip.
                editor.putString("weekStamp", curStamp);
                editor.putString("weekDays", "0000000");
            }
            editor.apply();

            // Repaint the "today" accent on the Zalranex widgets.
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            broadcast(context, mgr, ZalranexWidgetProvider.class);
            broadcast(context, mgr, ZalranexStreakWidgetProvider.class);

            return Result.success();
        } catch (Exception e) {
            // Never hard-fail the schedule — let WorkManager retry.
            return Result.retry();
        }
    }

    private void broadcast(Context context, AppWidgetManager mgr, Class<?> widgetClass) {
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, widgetClass));
        if (ids == null || ids.length == 0) return;
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
