/*
 * Renders the study widget from the values ZalranexWidgetPlugin and ZalranexWidgetWorker store in
 * shared preferences. onUpdate rebuilds each requested widget with the streak count, a seven-dot
 * week strip, one message chosen by priority, and a button. The button's label and target come
 * from the same review-then-last-slide test. Tapping the widget body opens MainActivity; the
 * button opens a custom-scheme deep link or, without one, the same activity intent.
 */
package com.zalranex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Zalranex "command center" widget.
 *
 * Shows the streak + weekly dots, a "next up / what's ready" message, and one
 * primary action button.
 *
 * Tapping the widget opens the app. The action button deep-links via the
 * custom URL scheme:
 *   • reviews due         → page=Smart Review
 *   • last slide known    → page=Courses&courseId={lastSlideId}
 *   • otherwise           → opens the app
 */
public class ZalranexWidgetProvider extends AppWidgetProvider {

    /**
     * Must match the name used by the plugin and worker, or the widget reads an empty store and
     * shows only defaults.
     */
    private static final String PREFS_NAME = "zalranex_widget_prefs";

    // week_row children, in render order Mon..Sun.
    private static final int[] DOT_IDS = {
            R.id.dot_0, R.id.dot_1, R.id.dot_2, R.id.dot_3,
            R.id.dot_4, R.id.dot_5, R.id.dot_6
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Missing keys fall back to zeros and empty strings; todayIndex -1 matches no dot, so no
        // day gets the today accent.
        int streak = prefs.getInt("streak", 0);
        int dueReviews = prefs.getInt("dueReviews", 0);
        String lastSlideId = prefs.getString("lastSlideId", "");
        String nextSubject = prefs.getString("nextSubject", "");
        String nextTime = prefs.getString("nextTime", "");
        String firstName = prefs.getString("firstName", "");
        String weekDays = prefs.getString("weekDays", "0000000");
        int todayIndex = prefs.getInt("todayIndex", -1);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.zalranex_widget);

        // ── Streak ──
        views.setTextViewText(R.id.txt_streak, String.valueOf(streak));

        // ── Weekly dot strip ──
        if (weekDays == null) weekDays = "0000000";
        // A studied day beats the today accent, and positions past the end of weekDays count as
        // not studied. Example: weekDays "1000000" with todayIndex 2 gives dot 0 done, dot 2 today
        // and the rest empty; with "1010000", dot 2 shows done instead.
        for (int i = 0; i < DOT_IDS.length; i++) {
            boolean studied = i < weekDays.length() && weekDays.charAt(i) == '1';
            boolean isToday = i == todayIndex;
            int res = studied ? R.drawable.widget_dot_done
                    : isToday ? R.drawable.widget_dot_today
                    : R.drawable.widget_dot_empty;
            views.setImageViewResource(DOT_IDS[i], res);
        }

        // ── Dynamic message ──
        String greetName = firstName != null ? firstName.trim() : "";
        boolean hasNext = nextSubject != null && !nextSubject.trim().isEmpty();
        boolean hasReview = dueReviews > 0;
        // Messages are checked in the order reviews, next subject, streak, greeting, and the first
        // that applies wins; for example, dueReviews 3 with a next subject still shows "3 cards to
        // review".
        if (hasReview) {
            views.setTextViewText(R.id.txt_next_label, "READY FOR YOU");
            views.setTextViewText(R.id.txt_next, dueReviews == 1
                    ? "1 card to review"
                    : dueReviews + " cards to review");
        } else if (hasNext) {
            String label = (nextTime != null && !nextTime.trim().isEmpty())
                    ? "NEXT · " + nextTime : "NEXT UP";
            views.setTextViewText(R.id.txt_next_label, label);
            views.setTextViewText(R.id.txt_next, nextSubject);
        } else if (streak > 0) {
            views.setTextViewText(R.id.txt_next_label, "STREAK ALIVE");
            views.setTextViewText(R.id.txt_next, streak == 1
                    ? "Day one done" : streak + " days, unbroken");
        } else {
            views.setTextViewText(R.id.txt_next_label, "TODAY");
            views.setTextViewText(R.id.txt_next, greetName.isEmpty()
                    ? "Nothing due yet"
                    : "Ready when you are, " + greetName);
        }

        // Single primary CTA.
        boolean hasLast = lastSlideId != null && !lastSlideId.trim().isEmpty();
        // Uses the same hasReview then hasLast order as the deep-link choice below, so the label
        // matches what the button opens.
        views.setTextViewText(R.id.btn_resume, hasReview ? "REVIEW"
                : hasLast ? "CONTINUE" : "START");

        // ── Click: whole widget → open the app ──
        Intent openAppIntent = new Intent(context, MainActivity.class);
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The request code is offset by the widget id so each placed widget gets its own
        // PendingIntent, rather than sharing one that FLAG_UPDATE_CURRENT would replace on every
        // render.
        PendingIntent openAppPending = PendingIntent.getActivity(
                context,
                appWidgetId + 1000,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_root, openAppPending);

        // ── Click: action button → deep-link ──
        String deepLink;
        // The review link wins over resume; for example, a stored lastSlideId of abc with no due
        // reviews yields page=Courses&courseId=abc.
        if (hasReview) {
            deepLink = "com.zalranex.app://dashboard/?page=Smart%20Review";
        } else if (hasLast) {
            deepLink = "com.zalranex.app://dashboard/?page=Courses&courseId=" + lastSlideId;
        } else {
            deepLink = null;
        }
        if (deepLink != null) {
            Intent deepIntent = new Intent(Intent.ACTION_VIEW);
            deepIntent.setData(Uri.parse(deepLink));
            // Restricting the intent to this package keeps the VIEW action from resolving to
            // another app's handler for the scheme.
            deepIntent.setPackage(context.getPackageName());
            deepIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A different offset from the open-app code keeps one widget's two intents apart.
            PendingIntent deepPending = PendingIntent.getActivity(
                    context,
                    appWidgetId + 2000,
                    deepIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.btn_resume, deepPending);
        } else {
            // With nothing to resume, the button reuses the whole-widget intent and just opens the
            // app.
            views.setOnClickPendingIntent(R.id.btn_resume, openAppPending);
        }

        // Replaces the widget's entire view with this RemoteViews, so each field above is set
        // again on every render.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
