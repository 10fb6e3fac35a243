/*
 * Runs a foreground service that owns a MediaSessionCompat and a media-style notification, both
 * rebuilt from fields the bound client sets. A client binds through LocalBinder and registers an
 * ActionListener, then calls setMeta and setPlayback. Each of those calls stores its values and
 * calls refresh, which republishes metadata, playback state and the notification under one id.
 * Transport commands come either from the session callback or as start intents from the
 * notification buttons, and both paths end in dispatch, which forwards them to the listener.
 * Failures are caught and written to the static lastError instead of being thrown.
 */
package com.zalranex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service with a MediaSession so the system shows the podcast on
 * the lock screen and in the status bar, and lets media buttons drive playback.
 *
 * This service only publishes the playback state; user actions from the
 * session and the notification are handed to the registered
 * {@link ActionListener}.
 */
public class ZalranexMediaService extends Service {
    public interface ActionListener {
        void onAction(String action, long seekTimeMs);
    }

    /**
     * Holds the latest failure text from onCreate, refresh or shutdown, and is reset to null after
     * a successful onCreate or refresh. It is static and volatile so the plugin's probe can read
     * it without holding the service.
     */
    static volatile String lastError = null;

    private static final String CHANNEL_ID = "zalranex_playback";
    /**
     * startForeground and the notify call in refresh use the same id, so each refresh replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 41;
    /**
     * serviceAction prepends this to a command to build a start intent's action, and
     * onStartCommand removes it again.
     */
    private static final String ACTION_PREFIX = "com.zalranex.app.media.";

    private MediaSessionCompat session;
    private ActionListener listener;
    /**
     * The last values passed to setMeta and setPlayback; refresh and buildNotification build
     * everything from these fields.
     */
    private String title = "";
    private String artist = "";
    private String album = "";
    private boolean playing = false;
    private long durationMs = 0L;
    private long positionMs = 0L;
    private float speed = 1.0f;

    private final IBinder binder = new LocalBinder();

    /**
     * Returns the running instance itself, so the client can call the package-private setters on
     * it directly; this only works when the client runs in the same process.
     */
    public final class LocalBinder extends Binder {
        ZalranexMediaService getService() { return ZalranexMediaService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            session = new MediaSessionCompat(this, "ZalranexPodcast");
            // Each session callback maps to a command name. -1 marks commands with no seek target,
            // and onSeekTo passes its target position in milliseconds.
            session.setCallback(new MediaSessionCompat.Callback() {
                @Override public void onPlay() { dispatch("play", -1); }
                @Override public void onPause() { dispatch("pause", -1); }
                @Override public void onStop() { dispatch("stop", -1); }
                @Override public void onRewind() { dispatch("seekbackward", -1); }
                @Override public void onFastForward() { dispatch("seekforward", -1); }
                @Override public void onSeekTo(long pos) { dispatch("seekto", pos); }
            });
            session.setActive(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            // On O and later a notification needs a channel, and that channel must exist before
            // the notification built below is posted. Low importance keeps the repeated updates
            // silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Podcast playback", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            Notification n = buildNotification();
            // startForeground has to run here because the plugin starts this service with
            // startForegroundService. On Q and later the media playback type is declared
            // explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            lastError = null;
        } catch (Throwable t) {
            lastError = "onCreate: " + t;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification buttons send actions such as com.zalranex.app.media.pause, which the prefix
        // strip turns into pause. Other intents are ignored.
        if (intent != null && intent.getAction() != null
                && intent.getAction().startsWith(ACTION_PREFIX)) {
            String cmd = intent.getAction().substring(ACTION_PREFIX.length());
            dispatch(cmd, -1);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so the
        // client must start it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Nulling the session after release makes any later refresh return early.
        if (session != null) { session.release(); session = null; }
        super.onDestroy();
    }

    void setListener(ActionListener listener) { this.listener = listener; }

    /**
     * Null arguments become empty strings, so the metadata builder and the notification always
     * receive text.
     */
    void setMeta(String title, String artist, String album) {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        refresh();
    }

    /**
     * Position and duration are in milliseconds. The rate is reported to the session only while
     * playing.
     */
    void setPlayback(boolean isPlaying, long pos, long dur, float rate) {
        this.playing = isPlaying;
        this.positionMs = pos;
        this.durationMs = dur;
        this.speed = rate;
        refresh();
    }

    /**
     * Deactivates the session and removes the foreground notification, then asks the service to
     * stop; the session itself is released later in onDestroy.
     */
    void shutdown() {
        try {
            if (session != null) session.setActive(false);
            stopForeground(true);
            stopSelf();
        } catch (Throwable t) {
            lastError = "shutdown: " + t;
        }
    }

    /**
     * Commands that arrive before setListener has been called are discarded.
     */
    private void dispatch(String action, long seek) {
        if (listener != null) {
            listener.onAction(action, seek);
        }
    }

    private void refresh() {
        try {
            if (session == null) return;
            session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
                .build());
            // Every transport action is advertised in every state. Speed is reported as 0 while
            // paused so the system does not advance the shown position. For example, playing at
            // 1.5 from 30000 ms, the system shows about 33000 ms two seconds later.
            session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_REWIND
                    | PlaybackStateCompat.ACTION_FAST_FORWARD
                    | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(playing
                    ? PlaybackStateCompat.STATE_PLAYING
                    : PlaybackStateCompat.STATE_PAUSED,
                    positionMs,
                    playing ? speed : 0.0f)
                .build());
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Reposting under NOTIFICATION_ID updates the existing foreground notification, and
            // setOnlyAlertOnce keeps those updates from alerting again.
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
            lastError = null;
        } catch (Throwable t) {
            lastError = "refresh: " + t;
        }
    }

    private PendingIntent serviceAction(String cmd) {
        Intent i = new Intent(this, ZalranexMediaService.class).setAction(ACTION_PREFIX + cmd);
        // The command's hash serves as the request code, and the action string differs for each
        // command, so back, play, pause and forward each get their own PendingIntent.
        // FLAG_UPDATE_CURRENT reuses that PendingIntent across rebuilds.
        return PendingIntent.getService(this, cmd.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The middle action is Pause or Play depending on the playing flag, so exactly three
        // actions are always added, in the order back, play or pause, forward. setOngoing keeps
        // the notification from being dismissed only while playing.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(artist)
            .setSubText(album)
            .setContentIntent(openPi)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(playing)
            .addAction(new NotificationCompat.Action(
                android.R.drawable.ic_media_rew, "Back", serviceAction("seekbackward")))
            .addAction(playing
                ? new NotificationCompat.Action(
                    android.R.drawable.ic_media_pause, "Pause", serviceAction("pause"))
                : new NotificationCompat.Action(
                    android.R.drawable.ic_media_play, "Play", serviceAction("play")))
            .addAction(new NotificationCompat.Action(
                android.R.drawable.ic_media_ff, "Forward", serviceAction("seekforward")));

        // Indices 0, 1 and 2 select those three actions for the compact view, so any change to the
        // number or order of the addAction calls must update them too.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
            new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2);
        if (session != null) {
            // The session token ties this notification to the session for the system media
            // controls. The session is null only after onDestroy or after creation failed.
            mediaStyle.setMediaSession(session.getSessionToken());
        }
        b.setStyle(mediaStyle);
        return b.build();
    }
}
