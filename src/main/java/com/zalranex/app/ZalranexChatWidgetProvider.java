/*
 * Builds the home-screen widget's views and binds each tappable element to a PendingIntent that
 * opens an in-app deep link. onUpdate runs updateAppWidget for every widget id the system passes.
 * Each update wires two links through deepLink: one shared by the root and the chat pill, and one
 * for the mic button.
 */
package com.zalranex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Home-screen chat widget. A thin launcher: every tap deep-links into the app
 * on the AI Tutor page, either to compose a message or to start voice input.
 */
public class ZalranexChatWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, id);
        }
    }

    private void updateAppWidget(Context context, AppWidgetManager manager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.zalranex_chat_widget);

        // Adding the widget id to a fixed offset gives each widget instance its own request code,
        // with 6000 for the compose link and 7000 for the voice link, so widget 3 gets 6003 and
        // 7003.
        PendingIntent openIntent = deepLink(context, widgetId + 6000,
                "com.zalranex.app://dashboard/?page=AI%20Tutor&compose=1");
        views.setOnClickPendingIntent(R.id.chat_widget_root, openIntent);
        views.setOnClickPendingIntent(R.id.chat_pill, openIntent);

        PendingIntent micIntent = deepLink(context, widgetId + 7000,
                "com.zalranex.app://dashboard/?page=AI%20Tutor&voice=1");
        views.setOnClickPendingIntent(R.id.chat_btn_mic, micIntent);

        manager.updateAppWidget(widgetId, views);
    }

    private PendingIntent deepLink(Context context, int requestCode, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // setPackage limits the VIEW intent to this app's own package, so the custom-scheme link
        // resolves only to this app's activities.
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
