/*
 * Bridges the JavaScript media-session calls to ZalranexMediaService and also starts and stops
 * ZalranexTaskService. The plugin keeps its own copy of metadata and playback state, so calls made
 * before the service is bound are not lost. setPlaybackState starts and binds the service,
 * onServiceConnected registers a listener and pushes the stored state, and setters called after
 * that push at once. The connecting flag stops a second start while a bind is pending, and
 * stopMediaService removes both the binding and the service.
 */
package com.zalranex.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge to {@link ZalranexMediaService}. Forwards remote-control
 * actions back to JS via an `action` event (`play`, `pause`, `stop`,
 * `seekbackward`, `seekforward`, `seekto`).
 */
@CapacitorPlugin(name = "ZalranexMediaSession")
public class ZalranexMediaSessionPlugin extends Plugin {

    private ZalranexMediaService service;
    private boolean connecting = false;
    private String title = "";
    private String artist = "";
    private String album = "";
    private boolean playing = false;
    private long positionMs = 0L;
    private long durationMs = 0L;
    private float speed = 1.0f;

    /**
     * On connect, the listener turns service commands into action events. seekTime is sent in
     * seconds, so a seekto at 90500 ms arrives as 90.5, while the -1 used by the other commands
     * leaves the key out.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            connecting = false;
            service = ((ZalranexMediaService.LocalBinder) binder).getService();
            service.setListener((action, seekTimeMs) -> {
                JSObject data = new JSObject();
                data.put("action", action);
                if (seekTimeMs >= 0) data.put("seekTime", seekTimeMs / 1000.0);
                notifyListeners("action", data);
            });
            push();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The stored fields are kept, so the next start pushes the same state to the new
            // instance.
            connecting = false;
            service = null;
        }
    };

    private void push() {
        // Before a connection exists this does nothing; onServiceConnected calls it again once the
        // service is available.
        if (service == null) return;
        service.setMeta(title, artist, album);
        service.setPlayback(playing, positionMs, durationMs, speed);
    }

    @PluginMethod
    public void setMetadata(PluginCall call) {
        try {
            // Keys missing from the call keep their previous values.
            title = call.getString("title", title);
            artist = call.getString("artist", artist);
            album = call.getString("album", album);
            push();
            call.resolve();
        } catch (Throwable t) {
            call.reject("setMetadata: " + t);
        }
    }

    @PluginMethod
    public void setPlaybackState(PluginCall call) {
        try {
            String state = call.getString("playbackState", "none");
            // none stops and unbinds the service. Any other value keeps the service, and only
            // playing counts as playing, so paused leaves the notification up in its paused form.
            if ("none".equals(state)) {
                playing = false;
                stopMediaService();
                call.resolve();
                return;
            }
            playing = "playing".equals(state);
            // A fresh start pushes through onServiceConnected, so push is needed here only when
            // the service is already bound.
            if (service == null) startMediaService(); else push();
            call.resolve();
        } catch (Throwable t) {
            call.reject("setPlaybackState: " + t);
        }
    }

    @PluginMethod
    public void setPositionState(PluginCall call) {
        try {
            Double d = call.getDouble("duration");
            Double p = call.getDouble("position");
            Double r = call.getDouble("playbackRate");
            // JavaScript sends seconds and the service expects milliseconds, with the fraction
            // truncated, so 12.3456 s becomes 12345 ms. A rate of zero or below is ignored and the
            // previous speed stays.
            if (d != null) durationMs = (long) (d * 1000.0);
            if (p != null) positionMs = (long) (p * 1000.0);
            if (r != null && r > 0) speed = r.floatValue();
            push();
            call.resolve();
        } catch (Throwable t) {
            call.reject("setPositionState: " + t);
        }
    }

    @PluginMethod
    public void probe(PluginCall call) {
        JSObject data = new JSObject();
        // Returns a diagnostic snapshot of the binding state and of the last errors recorded by
        // both services.
        data.put("serviceBound", service != null);
        data.put("connecting", connecting);
        data.put("lastError", ZalranexMediaService.lastError);
        data.put("taskError", ZalranexTaskService.lastError);
        call.resolve(data);
    }

    @PluginMethod
    public void startTask(PluginCall call) {
        try {
            // The title is stored in a static field of ZalranexTaskService before that service
            // starts. It defaults to Creating your episode.
            ZalranexTaskService.taskTitle = call.getString("title", "Creating your episode");
            Context ctx = getContext();
            ContextCompat.startForegroundService(ctx, new Intent(ctx, ZalranexTaskService.class));
            call.resolve();
        } catch (Throwable t) {
            call.reject("startTask: " + t);
        }
    }

    @PluginMethod
    public void stopTask(PluginCall call) {
        try {
            Context ctx = getContext();
            ctx.stopService(new Intent(ctx, ZalranexTaskService.class));
            call.resolve();
        } catch (Throwable t) {
            call.reject("stopTask: " + t);
        }
    }

    private void startMediaService() {
        // Returns while a bind is pending, so repeated setPlaybackState calls before the
        // connection arrives do not start and bind twice.
        if (connecting) return;
        connecting = true;
        Context ctx = getContext();
        Intent intent = new Intent(ctx, ZalranexMediaService.class);
        // Starting the service, not only binding it, keeps it alive independently of the binding.
        // The service meets the foreground-start requirement by calling startForeground in
        // onCreate.
        ContextCompat.startForegroundService(ctx, intent);
        ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void stopMediaService() {
        Context ctx = getContext();
        if (service != null) {
            service.shutdown();
            // unbindService throws IllegalArgumentException when the connection is not registered;
            // that exception is ignored here.
            try { ctx.unbindService(connection); } catch (IllegalArgumentException ignored) {}
            service = null;
        } else if (connecting) {
            // A bind still pending is dropped too, so the service never connects after the stop.
            try { ctx.unbindService(connection); } catch (IllegalArgumentException ignored) {}
        }
        connecting = false;
        // stopService runs in every case, so a service that was started but never finished binding
        // is stopped as well.
        ctx.stopService(new Intent(ctx, ZalranexMediaService.class));
    }
}
