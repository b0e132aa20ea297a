/*
 * Drives the widget's timed weather refresh through AlarmManager. schedulePeriodicRefresh asks
 * WeatherClientService for data at once, then sets a repeating wakeup alarm every 30 minutes.
 * cancelPeriodicRefresh removes that alarm through an equal PendingIntent. onReceive turns
 * PERIODIC_ALARM_ACTION into a weather request only while connected and with refresh enabled.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.ConnectivityUtils;
import com.brinedor.weather.widget.util.AppInstallUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 定时刷新小部件天气数据
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final int ONE_MINUTE_MILLIS = 60 * 1000;
    public static final long MICROS_PER_SECOND = 1000000;
    /**
     * 60,000 × 60 = 3,600,000 ms; the scheduling code uses half of it, 1,800,000 ms, as both the
     * first delay and the interval.
     */
    public static final int ONE_HOUR_MILLIS = ONE_MINUTE_MILLIS * 60;
    public static final int MILLIS_PER_SECOND = 1000;

    public static final String PERIODIC_ALARM_ACTION =
            "com.weather.widget.weatherclockwidgetLA.receiver.action.widget.PERIODIC_ALARM";
    public PeriodicRefreshReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Offline or with refresh disabled, the broadcast is dropped without retry.
        if (ConnectivityUtils.isConnected() && AppInstallUtils.isRefreshEnabled(context)) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null)
                    switch (action) {
                        case PERIODIC_ALARM_ACTION:
                            WeatherClientService.startWithAction(context, WeatherClientService.requestWeatherDataAction);
                            break;
                    }
            }
        }
    }

    /**
     * 开启定时器，每30分刷新一次数据
     *
     * @param context
     */
    public static void schedulePeriodicRefresh(Context context) {
        // Offline, nothing is requested and an existing alarm is left as it was.
        if (ConnectivityUtils.isConnected()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //立即执行
            WeatherClientService.startWithAction(context, WeatherClientService.requestWeatherDataAction);
            // Request code 0 with the same component and action makes this equal to the
            // PendingIntent built in cancelPeriodicRefresh, which is how that method reaches the
            // alarm.
            PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(alarmIntent);
            // ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device; being
            // inexact, each tick may be shifted by the system to batch it with other alarms.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ONE_HOUR_MILLIS/2, ONE_HOUR_MILLIS/2, alarmIntent);
        }
    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with a fresh equal one, and
        // AlarmManager matches by intent equality, so the cancel below still removes the alarm.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(alarmIntent);
    }
}
