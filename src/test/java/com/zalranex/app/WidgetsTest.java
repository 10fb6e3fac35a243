/*
 * Robolectric tests of the home-screen widgets, from the data the web layer sends to what the
 * widgets paint and open. Each test places widgets through the shadow AppWidgetManager and pushes
 * data with Bridge.call into the ZalranexWidget plugin. The resulting broadcasts are handed to
 * their named receivers by deliver(). The tests then read the painted views, the shared
 * preferences file, the intents that taps start, and WorkManager's unique refresh work.
 * WorkManager must be set up before MainActivity is created, and receivers are unregistered so
 * that nothing runs until deliver().
 */
package com.zalranex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/** The widgets as AppWidgetManager drives them, their data from the Bridge, and their refresh worker. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * setUp assigns these fields before each test, and Robolectric gives each test a fresh
     * application, so stored preferences and placed widgets start empty.
     */
    private Application app;
    private ShadowAppWidgetManager widgets;
    private SharedPreferences prefs;
    private Bridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // On a device androidx.startup initializes WorkManager; here the host does.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The tests read and seed this file directly, so its name must match the one the widget
        // code uses.
        prefs = app.getSharedPreferences("zalranex_widget_prefs", Context.MODE_PRIVATE);
        // setupActivity runs onCreate, which builds the Bridge from the plugins MainActivity
        // registered; a call to an unregistered plugin name would only come back rejected.
        bridge = Robolectric.setupActivity(MainActivity.class).getBridge();
        // Robolectric hands an explicit broadcast to every manifest receiver whose filter takes its
        // action, where a device hands it to the named component alone; deliver() does the latter.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Once these are unregistered, sent broadcasts are only recorded in the shadow's list,
            // and they reach no receiver until deliver() runs.
            app.unregisterReceiver(receiver.broadcastReceiver);
        }
    }

    /**
     * Each captured intent must name its component; an implicit intent has a null component and
     * would fail here. A new receiver is built through its no-argument constructor for each
     * intent.
     */
    private void deliver() throws Exception {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            Class<?> receiver = Class.forName(intent.getComponent().getClassName());
            ((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        // Clearing the list keeps a later deliver() from replaying broadcasts that were already
        // handled.
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * The call's answer is set when bridge.call returns, but the widgets repaint only once
     * deliver() has passed on the broadcasts the plugin sent.
     */
    private PluginCall update(JSObject data) throws Exception {
        PluginCall call = bridge.call("ZalranexWidget", "updateWidgetData", data);
        deliver();
        return call;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Gives the drawable resource the dot was created from, so it can be compared with the
     * R.drawable ids.
     */
    private static int dot(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The intent that tapping the view would start. */
    private Intent tap(View widget, int id) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each tap reads
        // only its own intent, or null if the click started nothing.
        widget.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateWidgetDataRepaintsPlacedWidgetsAndKeepsOneRefreshWork() throws Exception {
        int study = widgets.createWidget(ZalranexWidgetProvider.class, R.layout.zalranex_widget);
        // Both widget kinds are placed so the test can show that one update repaints every
        // provider.
        int streak = widgets.createWidget(ZalranexStreakWidgetProvider.class, R.layout.zalranex_streak_widget);

        // weekDays holds one character per day. Index 1 is '1', so dot_1 is drawn done even though
        // todayIndex is also 1: a done day keeps the done dot.
        update(new JSObject().put("streak", 5).put("dueReviews", 3).put("weekDays", "1100000")
            .put("todayIndex", 1).put("lastSlideId", "7"));
        View view = widgets.getViewFor(study);
        assertEquals("5", text(view, R.id.txt_streak));
        assertEquals("5", text(widgets.getViewFor(streak), R.id.txt_streak));
        assertEquals(R.drawable.widget_dot_done, dot(view, R.id.dot_1));
        assertEquals(R.drawable.widget_dot_empty, dot(view, R.id.dot_2));
        // With dueReviews 3 above zero, the review message and the Smart Review link win; the
        // space in the page name is percent-encoded as %20.
        assertEquals("READY FOR YOU", text(view, R.id.txt_next_label));
        assertEquals("3 cards to review", text(view, R.id.txt_next));
        assertEquals("REVIEW", text(view, R.id.btn_resume));
        assertEquals("com.zalranex.app://dashboard/?page=Smart%20Review",
            tap(view, R.id.btn_resume).getDataString());
        assertEquals(ZalranexWidgetWorker.currentWeekStamp(), prefs.getString("weekStamp", null));

        // A partial update: negative counts keep the stored ones, absent keys stay, -1 is stored.
        PluginCall call = update(new JSObject().put("streak", -4).put("dueReviews", 0)
            .put("nextSubject", "Chemistry").put("nextTime", "14:00").put("todayIndex", 2));
        assertEquals("{\"success\":true}", call.getResolved().toString());
        view = widgets.getViewFor(study);
        // Streak -4 is ignored, so the earlier 5 stays.
        assertEquals("5", text(view, R.id.txt_streak));
        assertEquals(R.drawable.widget_dot_today, dot(view, R.id.dot_2));
        // With no due reviews, the subject is shown and nextTime is added to the label.
        assertEquals("NEXT · 14:00", text(view, R.id.txt_next_label));
        assertEquals("Chemistry", text(view, R.id.txt_next));
        assertEquals("CONTINUE", text(view, R.id.btn_resume));
        // courseId 7 comes from the lastSlideId stored by the first update, which shows that an
        // absent key keeps its stored value.
        assertEquals("com.zalranex.app://dashboard/?page=Courses&courseId=7",
            tap(view, R.id.btn_resume).getDataString());
        update(new JSObject().put("todayIndex", -1));
        assertEquals(-1, prefs.getInt("todayIndex", 0));
        assertEquals("1100000", prefs.getString("weekDays", null));

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zalranex_widget_refresh").get();
        // Three updates still leave exactly one entry under the unique work name.
        assertEquals(1, work.size());
    }

    @Test
    public void studyWidgetMessageFollowsItsOrder() throws Exception {
        int study = widgets.createWidget(ZalranexWidgetProvider.class, R.layout.zalranex_widget);
        View view = widgets.getViewFor(study);
        assertEquals("TODAY", text(view, R.id.txt_next_label));
        // With no data stored, the defaults are shown, and both the button and the root open
        // MainActivity directly with no deep link.
        assertEquals("Nothing due yet", text(view, R.id.txt_next));
        assertEquals("START", text(view, R.id.btn_resume));
        assertEquals(MainActivity.class.getName(), tap(view, R.id.btn_resume).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tap(view, R.id.widget_root).getComponent().getClassName());

        // The name is stored trimmed and is only shown at the end, once nothing ranks above the
        // greeting.
        update(new JSObject().put("firstName", " Mia ").put("dueReviews", 1));
        view = widgets.getViewFor(study);
        // A count of one takes the singular form.
        assertEquals("1 card to review", text(view, R.id.txt_next));
        update(new JSObject().put("dueReviews", 0).put("nextSubject", "Physics"));
        // Without nextTime the label falls back to NEXT UP.
        assertEquals("NEXT UP", text(widgets.getViewFor(study), R.id.txt_next_label));
        // A blank subject counts as none, so the streak message takes over. The order is due
        // reviews, then subject, then streak, then greeting.
        update(new JSObject().put("nextSubject", " ").put("streak", 1));
        view = widgets.getViewFor(study);
        assertEquals("STREAK ALIVE", text(view, R.id.txt_next_label));
        assertEquals("Day one done", text(view, R.id.txt_next));
        update(new JSObject().put("streak", 12));
        assertEquals("12 days, unbroken", text(widgets.getViewFor(study), R.id.txt_next));
        update(new JSObject().put("streak", 0));
        assertEquals("Ready when you are, Mia", text(widgets.getViewFor(study), R.id.txt_next));
    }

    @Test
    public void streakAndChatWidgetsOpenTheApp() {
        // The preference is seeded before createWidget because placing the widget triggers its
        // first paint from stored data, with no Bridge call.
        prefs.edit().putInt("streak", 9).apply();
        View streak = widgets.getViewFor(widgets.createWidget(ZalranexStreakWidgetProvider.class, R.layout.zalranex_streak_widget));
        assertEquals("9", text(streak, R.id.txt_streak));
        assertEquals(MainActivity.class.getName(), tap(streak, R.id.streak_inner).getComponent().getClassName());

        View chat = widgets.getViewFor(widgets.createWidget(ZalranexChatWidgetProvider.class, R.layout.zalranex_chat_widget));
        Intent compose = tap(chat, R.id.chat_pill);
        assertEquals("com.zalranex.app://dashboard/?page=AI%20Tutor&compose=1", compose.getDataString());
        // The chat root and the pill share the compose link.
        assertEquals(compose.getDataString(), tap(chat, R.id.chat_widget_root).getDataString());
        Intent voice = tap(chat, R.id.chat_btn_mic);
        assertEquals("com.zalranex.app://dashboard/?page=AI%20Tutor&voice=1", voice.getDataString());
        // This checks that the manifest sends the deep-link data intent to MainActivity.
        assertEquals(MainActivity.class.getName(),
            app.getPackageManager().resolveActivity(voice, 0).activityInfo.name);
    }

    @Test
    public void refreshWorkerStartsNewWeekAndRepaints() throws Exception {
        int study = widgets.createWidget(ZalranexWidgetProvider.class, R.layout.zalranex_widget);
        update(new JSObject().put("weekDays", "1111111"));
        // get(0) relies on the single unique entry that the earlier test proves.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zalranex_widget_refresh").get().get(0);
        // An older stamp marks the stored strip as belonging to a past week.
        prefs.edit().putString("weekStamp", "2020-01-06").putInt("todayIndex", -1).apply();

        // Running the periodic worker resets the strip and stamp and repaints through broadcasts,
        // which deliver() passes to the providers.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
        deliver();
        assertEquals("0000000", prefs.getString("weekDays", null));
        assertEquals(ZalranexWidgetWorker.currentWeekStamp(), prefs.getString("weekStamp", null));
        int today = ZalranexWidgetWorker.currentTodayIndex();
        assertEquals(today, prefs.getInt("todayIndex", -1));
        // todayIndex is stored as the current day, so that day's dot draws as today on the cleared
        // strip.
        assertEquals(R.drawable.widget_dot_today, dot(widgets.getViewFor(study), DOTS[today]));

        // With no stamp stored, the strip is kept and only the week is recorded.
        prefs.edit().remove("weekStamp").putString("weekDays", "1010000").apply();
        // No deliver() follows, because only stored values are checked here.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
        assertEquals("1010000", prefs.getString("weekDays", null));
        assertEquals(ZalranexWidgetWorker.currentWeekStamp(), prefs.getString("weekStamp", null));
    }

    /**
     * The day index selects a dot view, so the worker's currentTodayIndex must fall between 0 and
     * 6 or the lookup fails.
     */
    private static final int[] DOTS = {R.id.dot_0, R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4, R.id.dot_5, R.id.dot_6};

    @Test
    public void requestPinWidgetResolvesLauncherAnswerOrRejects() {
        PluginCall refused = bridge.call("ZalranexWidget", "requestPinWidget", new JSObject());
        // The shadow reports pinning as unsupported by default, so the call is rejected and its
        // resolved data stays null.
        assertNull(refused.getResolved());
        assertEquals("Pinning widgets is not supported on this device's launcher", refused.getError());

        widgets.setRequestPinAppWidgetSupported(true);
        PluginCall asked = bridge.call("ZalranexWidget", "requestPinWidget", new JSObject());
        // Once pinning is supported, the plugin resolves with the launcher's answer to the pin
        // request.
        assertEquals("{\"requested\":true}", asked.getResolved().toString());
    }
}
