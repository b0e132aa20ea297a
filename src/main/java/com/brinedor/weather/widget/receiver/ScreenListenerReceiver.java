/*
 * Ignores screen-off and throttles screen-on to one refresh per ten minutes. A handled screen-on
 * starts the periodic refresh if the main app is installed, or else sends the widget a
 * CLICK_REFRESH broadcast.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppInstallUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final long MIN_REFRESH_INTERVAL_MILLIS = 10 * 60 * 1000;
    private static final String TAG = "ScreenListenerReceiver";

    public ScreenListenerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    break;
                case Intent.ACTION_SCREEN_ON:
                    handleScreenOn(context);
                    break;
            }
        }
    }

    private void handleScreenOn(Context context) {
        final long lastScreenOnMillis = PrefsUtils.getLong(context, "screen_on", 0L);
        final long currentTimeMillis = System.currentTimeMillis();
        // With the default of 0, the first screen-on always passes; one 5 minutes (300,000 ms)
        // after the last handled one fails the 600,000 ms check. A clock set back gives a negative
        // difference, so events are skipped.
        boolean handleScreenOnEvent = (currentTimeMillis - lastScreenOnMillis >= MIN_REFRESH_INTERVAL_MILLIS);
        if (handleScreenOnEvent) {
            // Stored only when handled, so the ten minutes count from the last refresh, not the
            // last screen-on.
            PrefsUtils.putLong(context, "screen_on", currentTimeMillis);
            if (AppInstallUtils.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherclockwidgetLA.CLICK_REFRESH");
            }
        }
    }
}
