/*
 * Drives the ZalranexMediaSession plugin through the Bridge and checks what reaches the media
 * service, its session and the notifications. Robolectric does not bind or run services by itself,
 * so the tests register the service's binder for bindService, idle the main looper to deliver the
 * connection, and build ZalranexTaskService from the intent the plugin started. Private session
 * state is read by reflection, and listener events are collected to check what comes back to the
 * web layer.
 */
package com.zalranex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** ZalranexMediaSession's media session and background task, driven through the Bridge. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {

    private Application app;
    private ShadowNotificationManager notifications;
    private Bridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        bridge = Robolectric.setupActivity(MainActivity.class).getBridge();
    }

    private JSObject call(String method, JSObject options) {
        // Returns only the resolved payload, so a rejected call shows up as null.
        return bridge.call("ZalranexMediaSession", method, options).getResolved();
    }

    @Test
    public void sessionShowsWhatTheWebLayerSetsAndSendsActionsBack() {
        // Binding is the host's part: Robolectric hands the service's binder to bindService.
        ZalranexMediaService service = Robolectric.buildService(ZalranexMediaService.class).create().get();
        // Makes bindService for ZalranexMediaService connect to this already created service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, ZalranexMediaService.class), service.onBind(null));
        List<JSObject> actions = new ArrayList<>();
        // Collects every "action" event the plugin emits, in order.
        bridge.addListener("ZalranexMediaSession", "action", actions::add);

        call("setMetadata", new JSObject().put("title", "Cell biology").put("artist", "Ann").put("album", "Week 3"));
        call("setPositionState", new JSObject().put("duration", 300.5).put("position", 12.3456).put("playbackRate", 1.5));
        call("setPlaybackState", new JSObject().put("playbackState", "playing"));
        assertEquals(ZalranexMediaService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Before the looper runs the bind is still pending, so the probe reports connecting;
        // idling delivers the connection and it then reports serviceBound.
        assertTrue(call("probe", new JSObject()).optBoolean("connecting"));
        ShadowLooper.idleMainLooper();
        assertTrue(call("probe", new JSObject()).optBoolean("serviceBound"));

        MediaSessionCompat session = ReflectionHelpers.getField(service, "session");
        Object sessionImpl = ReflectionHelpers.getField(session, "mImpl");
        MediaMetadataCompat metadata = ReflectionHelpers.getField(sessionImpl, "mMetadata");
        assertEquals("Cell biology", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Ann", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Week 3", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        // Seconds become milliseconds: 300.5 s gives 300500.
        assertEquals(300500, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        PlaybackStateCompat state = session.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // 12.3456 s is 12345.6 ms, stored as 12345, so the fraction is cut off rather than
        // rounded.
        assertEquals(12345, state.getPosition());
        assertEquals(1.5f, state.getPlaybackSpeed(), 0f);

        // Id 41 is the media notification; its second action reads Pause while playing and Play
        // while paused.
        Notification shown = notifications.getNotification(41);
        assertEquals("Cell biology", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause", shown.actions[1].title);

        // The notification's Pause button and the session's seek both reach the web layer.
        service.onStartCommand(shadowOf(shown.actions[1].actionIntent).getSavedIntent(), 0, 2);
        MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(sessionImpl, "getCallback");
        // 90500 ms reaches the web layer as seekTime 90.5 seconds.
        callback.onSeekTo(90500);
        assertEquals("{\"action\":\"pause\"}", actions.get(0).toString());
        assertEquals("{\"action\":\"seekto\",\"seekTime\":90.5}", actions.get(1).toString());

        call("setPlaybackState", new JSObject().put("playbackState", "paused"));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getController().getPlaybackState().getState());
        assertEquals("Play", notifications.getNotification(41).actions[1].title);

        call("setPlaybackState", new JSObject().put("playbackState", "none"));
        // Moving to "none" unbinds: no bound connection remains and exactly one was released.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(call("probe", new JSObject()).optBoolean("serviceBound"));
    }

    @Test
    public void stopBeforeTheBindConnectsDropsTheBind() {
        ZalranexMediaService service = Robolectric.buildService(ZalranexMediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, ZalranexMediaService.class), service.onBind(null));
        call("setPlaybackState", new JSObject().put("playbackState", "playing"));
        // Stop arrives before the looper has delivered the connection; after idling nothing is
        // left bound, so the late connection must not revive the bind.
        call("setPlaybackState", new JSObject().put("playbackState", "none"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(call("probe", new JSObject()).optBoolean("serviceBound"));
    }

    @Test
    public void taskNotificationShowsTitleUntilStopped() {
        call("startTask", new JSObject().put("title", "Making episode 3"));
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the plugin's own start intent and run by hand, since
        // Robolectric only records the started intent.
        ServiceController<ZalranexTaskService> task =
            Robolectric.buildService(ZalranexTaskService.class, started).create().startCommand(0, 1);
        Notification shown = notifications.getNotification(42);
        assertEquals("Making episode 3", shown.extras.getString(Notification.EXTRA_TITLE));
        // Progress is indeterminate and the notification is ongoing, so it stays in place while
        // the task runs.
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Without a title, startTask falls back to "Creating your episode", and the second start
        // command reposts notification 42 with it.
        call("startTask", new JSObject());
        task.startCommand(0, 2);
        assertEquals("Creating your episode", notifications.getNotification(42).extras.getString(Notification.EXTRA_TITLE));

        call("stopTask", new JSObject());
        // stopTask stops the same component startTask started; destroying the service then removes
        // its notification, leaving none.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        task.destroy();
        assertEquals(0, notifications.size());
    }
}
