package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts the attached service and itself in the foreground under one notification, then stops
 * itself, so the attached service keeps the foreground state.
 */
public class ForegroundService extends Service {
    /**
     * The same id in both calls, so both services share one notification.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * When null, only this service enters the foreground before it stops.
     */
    private static Service attached;

    public static void attach(Service service) {
        attached = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification();
        if (attached != null) {
            attached.startForeground(NOTIFICATION_ID, notification);
        }
        startForeground(NOTIFICATION_ID, notification);
        // Stopping right away leaves the notification with the attached service, which used the
        // same id.
        stopSelf();
        // Not restarted if killed; its work is done by now.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
