/*
 * Shows the stored study streak on every instance of the home-screen widget and makes each one
 * open MainActivity when tapped. onUpdate reads the count once, then for each widget id builds
 * fresh RemoteViews, fills in the number, attaches the launch intent and hands the views to the
 * AppWidgetManager.
 */
package com.zalranex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Small home-screen widget that shows the study streak. Tapping it opens the app.
 */
public class ZalranexStreakWidgetProvider extends AppWidgetProvider {

    /**
     * The plugin writes to this store and the worker updates it.
     */
    private static final String PREFS_NAME = "zalranex_widget_prefs";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Falls back to 0 until a streak has been written, so a new widget shows "0"; every widget
        // gets the same value.
        int streak = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("streak", 0);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.zalranex_streak_widget);
            views.setTextViewText(R.id.txt_streak, String.valueOf(streak));

            Intent openAppIntent = new Intent(context, MainActivity.class);
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the widget id as request code keeps one PendingIntent per widget rather than
            // one shared by all of them.
            PendingIntent openAppPending = PendingIntent.getActivity(context, appWidgetId, openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.streak_inner, openAppPending);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
