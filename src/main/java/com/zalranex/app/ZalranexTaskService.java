package com.zalranex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps the app running while the web layer works on a long task, such as
 * creating an episode. It shows an ongoing notification titled {@link #taskTitle} with
 * indeterminate progress until the plugin stops it.
 */
public class ZalranexTaskService extends Service {
    /**
     * Set by the plugin before it starts the service.
     */
    static volatile String taskTitle = "";

    /**
     * Last failure from onStartCommand. A successful start clears it. The plugin's probe reads it.
     */
    static volatile String lastError = null;

    private static final String CHANNEL_ID = "zalranex_task";
    private static final int NOTIFICATION_ID = 42;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start posts the notification again, so a new task's title replaces the old one.
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Background tasks", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(taskTitle)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            lastError = null;
        } catch (Throwable t) {
            lastError = "onStartCommand: " + t;
        }
        return START_NOT_STICKY;
    }
}
