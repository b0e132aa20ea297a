/*
 * Reacts to install and uninstall broadcasts for the main weather app's package and keeps the
 * widget in step with them. An install sends the widget INSTALLED_MAINAPP through
 * WidgetProvider.sendBroadcastAction. The first install seen also logs an event. If
 * AppInstallUtils reports the app installed, it launches the app and starts the periodic refresh
 * through PeriodicRefreshReceiver. A full uninstall logs an event and sends REMOVE_MAINAPP.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AnalyticsLogger;
import com.brinedor.weather.widget.util.AppInstallUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null && intent.getData() != null){
            // The package data URI has the form "package:<name>", so its scheme-specific part is
            // the bare package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED://安装
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        // Every install tells the widget; the "first_installed" flag makes the
                        // launch and logging run once.
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherclockwidgetLA.INSTALLED_MAINAPP");
                        if (PrefsUtils.getBoolean(context, "first_installed", false) == false) {
                            // The flag is written before the launch is tried, so a failed launch
                            // is not retried on a later install.
                            PrefsUtils.putBoolean(context, "first_installed", true);
                            AnalyticsLogger.logEvent("激活天气主app");
                            if (AppInstallUtils.isMainAppInstalled(context)) {
                                PackageManager pm = context.getPackageManager();
                                try {
                                    // getLaunchIntentForPackage can return null, and addFlags then
                                    // throws; the empty catch drops any such failure, so the
                                    // refresh below is still scheduled.
                                    Intent mainAppIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                    // NEW_TASK is required to start an activity from a receiver's
                                    // non-activity context.
                                    mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(mainAppIntent);
                                } catch (Exception e) {
                                }
                                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                            }
                        }
                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED://卸载
                    // An update removes the old version with EXTRA_REPLACING and adds the new one,
                    // so the app stays installed.
                    if ("com.brinedor.temperature.weather".equals(packageName) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        AnalyticsLogger.logEvent("移除主天气app");
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherclockwidgetLA.REMOVE_MAINAPP");
                    }
                    break;
            }
        }
    }
}
