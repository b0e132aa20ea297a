/*
 * Renders weather into the home-screen widget and handles the widget's custom broadcasts.
 * onReceive lets AppWidgetProvider dispatch its standard callbacks and routes skin, refresh,
 * main-app install and remove, and weather-update actions to helpers that build RemoteViews for
 * the weather_widget layout. renderWeather sends one full update with current conditions and up to
 * five forecast days. Then it layers the background and click bindings on top as partial updates
 * through partiallyUpdateWidgets, which targets every instance of this provider. Clicks point at
 * WeatherClientService with one action per control, and the controls shown depend on whether the
 * main app is installed.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataObservable;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AnalyticsLogger;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.AppInstallUtils;
import com.brinedor.weather.widget.util.FontUtils;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.brinedor.weather.widget.util.DateFormatUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Holds the background string last read from preferences; only updateWidgetBackground writes
     * and reads it.
     */
    private String lastWidgetBackground;

    /**
     * Sends an implicit broadcast carrying only the action; any exception is printed and not
     * passed on, so callers get no sign of failure.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and onDeleted; the switch below only adds the custom actions and leaves any
        // other action alone.
        super.onReceive(context, intent);
        String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.weatherclockwidgetLA.CLICK_SKIN":
                updateWidgetBackground(context);
                break;
            case "com.weather.widget.weatherclockwidgetLA.CLICK_REFRESH":
                AnalyticsLogger.logEvent("点击刷新按钮");
                showRefreshing(context);
                break;
            // Once the main app is installed, the settings icon replaces the logo and the
            // whole-widget click keeps the CLICK_WIDGET action.
            case "com.weather.widget.weatherclockwidgetLA.INSTALLED_MAINAPP":
                showSettingsButton(context);
                bindWidgetClickDefault(context);
                break;
            case "com.weather.widget.weatherclockwidgetLA.REMOVE_MAINAPP":
                AnalyticsLogger.logEvent("移除主天气app");
                showLogoButton(context);
                bindWidgetClick(context);
                break;
            case "com.weather.widget.weatherclockwidgetLA.ACTION_UPDATE_WEATHER": {
                // renderWeather changes nothing when this extra is missing or holds no
                // WeatherModel.
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                renderWeather(context, -1, weatherSetModel);
            }
            break;
        }
    }

    private void updateWidgetBackground(Context context) {
        lastWidgetBackground = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A null or empty stored value leaves the widget's current background as it is.
        if ((lastWidgetBackground != null) && (!lastWidgetBackground.equals(""))) {
            RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            Bitmap bitmap = BitmapUtils.decodeBitmap(lastWidgetBackground);
            mRemoteViews.setImageViewBitmap(R.id.widget_background, BitmapUtils.scaleBitmap(bitmap, 2));
            partiallyUpdateWidgets(context, mRemoteViews);
        }
    }

    /**
     * Set by renderWeather once a model with weather data arrives; while false, onUpdate draws the
     * cached model from WeatherDataObservable.
     */
    private boolean weatherLoaded = false;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Every update from the host restarts the 30-minute alarm and, when online, requests data
        // at once.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        if (!weatherLoaded){
            WeatherSetModel weatherSetModel = WeatherDataObservable.getInstance(context).getWeatherSetModel();
            if (weatherSetModel != null)
                renderWeather(context, 0, weatherSetModel);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance of this widget is placed, so refresh starts without waiting
        // for an update.
        super.onEnabled(context);
        AnalyticsLogger.logEvent("添加桌面小部件");
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        AnalyticsLogger.logEvent("移除桌面小部件");
        // Runs when the last instance is removed; stopping the service and cancelling the alarm
        // leaves no refresh running with no widget to show it.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    private void showRefreshing(final Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // Swaps the refresh icon for a progress indicator; the partial update carrying this is
        // sent at the end of the method, after the restore is scheduled.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // 启动定时更新数据
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // The restore runs 5000 ms later on the Timer's own thread, whether or not new data has
        // arrived, and sends its own partial update that brings the icon back and hides the
        // progress.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                partiallyUpdateWidgets(context, remoteViews);
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 5000);

        partiallyUpdateWidgets(context, remoteViews);
    }

    public void renderWeather(final Context context, final int appWidgetId, WeatherSetModel weatherSetModel) {
        // Does nothing when the model or its WeatherModel is null, and stops before any view is
        // sent when App has no WeatherConfig.
        if (weatherSetModel != null && weatherSetModel.getWeatherModel() != null) {
            weatherLoaded = true;
            WeatherModel weather = weatherSetModel.getWeatherModel();
            WeatherConfig config = App.getInstance().getWeatherConfig();
            if (config == null) return;
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            // A fresh RemoteViews holds only the actions set here, so the full update shows the
            // weather views and hides loading_error whatever they showed before.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.loading_error, View.GONE);
            remoteViews.setTextViewText(R.id.city, weather.getCity());
            remoteViews.setTextViewText(R.id.weather_des, weather.getWeatherDesc());
            int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
            remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weather.getWeatherIconID()));
            // A unit of 0 selects getCurrentTemp, any other value the Fahrenheit getter; the int
            // cast drops the fraction toward zero, so 21.7 shows "21°" and -3.6 shows "-3°".
            // Locale.ENGLISH keeps ASCII digits on any device locale.
            if (config.getTemperatureUnit() == 0) {
                remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.renderTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weather.getCurrentTemp()), FontUtils.getTypeface(), textSize, Color.WHITE));
            } else {
                remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.renderTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weather.getCurrentTempFah()), FontUtils.getTypeface(), textSize, Color.WHITE));
            }

            WeatherDailyModel daily = weatherSetModel.getDailyModel();
            if (daily != null && daily.getWeathers() != null) {
                List<WeatherDailyModel.WeatherDailyInfo> dailyInfoList;
                // Keeps at most five days: with seven entries, subList(0, 5) takes indexes 0 to 4,
                // giving the max_min text from index 0 and four item rows. subList is a view of
                // the model's list, not a copy.
                if (daily.getWeathers().size() > 5)
                    dailyInfoList = daily.getWeathers().subList(0, 5);
                else
                    dailyInfoList = daily.getWeathers();
                // Empties the forecast container first, so the rows it shows are exactly those
                // added in this loop.
                remoteViews.removeAllViews(R.id.linearLayout);
                for (int i = 0; i < dailyInfoList.size(); i++) {
                    WeatherDailyModel.WeatherDailyInfo info = dailyInfoList.get(i);
                    // Index 0 fills only the max_min text in the main area and gets no row; each
                    // later index becomes one item row.
                    if (i == 0) {
                        if (config.getTemperatureUnit() == 0) {
                            remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                        } else {
                            remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                        }
                    } else {
                        RemoteViews tempView = new RemoteViews(context.getPackageName(), R.layout.item);
                        if (config.getTemperatureUnit() == 0) {
                            tempView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                        } else {
                            tempView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                        }
                        tempView.setTextViewText(R.id.item_week, DateFormatUtils.formatWeekDay(info.getDt()));

                        tempView.setImageViewResource(R.id.item_weather, getWeatherIconRes(info.getWeatherIconID()));
                        remoteViews.addView(R.id.linearLayout, tempView);
                    }
                }
            }
            AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, remoteViews);
            // The full update above replaces the whole widget, so the background and the buttons
            // are sent after it, as partial updates that are merged into it.
            updateWidgetBackground(context);
            // The button bindings go on a new, empty RemoteViews, so this partial update changes
            // only the clicks set in bindControlButtons.
            bindControlButtons(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
        }
    }

    /**
     * Each id from 1 to 19 has a case, and any other value, such as 0 or 20, keeps the default
     * R.mipmap.clear. Several ids share a drawable: 6 and 7 both give brokenclouds, and 11 to 14
     * and 19 give rain.
     */
    public int getWeatherIconRes(int iconId) {
        int mResId = R.mipmap.clear;
        switch (iconId) {
            default:
                break;
            case 1:
                mResId = R.mipmap.nt_clear;
                break;
            case 2:
                mResId = R.mipmap.fewclouds;
                break;
            case 3:
                mResId = R.mipmap.nt_fewclouds;
                break;
            case 4:
                mResId = R.mipmap.scatteredclouds;
                break;
            case 5:
                mResId = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                mResId = R.mipmap.brokenclouds;
                break;
            case 7:
                mResId = R.mipmap.brokenclouds;
                break;
            case 8:
                mResId = R.mipmap.fog;
                break;

            case 9:
                mResId = R.mipmap.fog;
                break;
            case 10:
                mResId = R.mipmap.hazy;
                break;
            case 11:
                mResId = R.mipmap.rain;
                break;
            case 12:
                mResId = R.mipmap.rain;
                break;
            case 13:
                mResId = R.mipmap.rain;
                break;
            case 14:
                mResId = R.mipmap.rain;
                break;
            case 15:
                mResId = R.mipmap.snow;
                break;
            case 16:
                mResId = R.mipmap.tstorms;
                break;
            case 17:
                mResId = R.mipmap.snow;
                break;
            case 18:
                mResId = R.mipmap.snow;
                break;
            case 19:
                mResId = R.mipmap.rain;
                break;
        }
        return mResId;
    }

    /**
     * When the package is absent, getLaunchIntentForPackage may return null; the exception from
     * addFlags is then caught and printed, and nothing starts.
     */
    public void launchMainApp(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when the main app is missing: iv_setting shows the logo and its click sends
     * CLICK_WIDGET to WeatherClientService.
     */
    public void showLogoButton(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // Every PendingIntent here uses request code 0 but a different action, and intent
            // equality compares actions, so each control keeps its own PendingIntent;
            // FLAG_UPDATE_CURRENT reuses a matching one.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetLA.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        partiallyUpdateWidgets(context, remoteViews);
    }

    /**
     * Used when the main app is installed: the same image view gets the settings icon and a
     * CLICK_SETTING click.
     */
    public void showSettingsButton(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetLA.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));
        partiallyUpdateWidgets(context, remoteViews);
    }

    /**
     * Binds CLICK_WIDGET on the whole relativeLayout; bindWidgetClickDefault binds the same
     * action, and bindControlButtons picks one by whether the main app is installed.
     */
    public void bindWidgetClick(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetLA.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        partiallyUpdateWidgets(context, remoteViews);
    }

    public void bindWidgetClickDefault(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetLA.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        partiallyUpdateWidgets(context, remoteViews);
    }

    /**
     * Each helper sends its own partial update to the widget, and the skin and refresh clicks go in
     * one more with the given views.
     */
    private void bindControlButtons(Context context, RemoteViews remoteViews) {
        // Each check calls isMainAppInstalled again, choosing the logo or settings icon first and
        // then the matching widget click.
        if (!AppInstallUtils.isMainAppInstalled(context)) {
            showLogoButton(context);
        } else {
            showSettingsButton(context);
        }
        if (!AppInstallUtils.isMainAppInstalled(context)) {
            bindWidgetClick(context);
        } else {
            bindWidgetClickDefault(context);
        }

        // The skin and refresh clicks go to WeatherClientService with the same action names that
        // onReceive here handles as broadcasts.
        Intent intentSkin = new Intent(context, WeatherClientService.class);
        intentSkin.setAction("com.weather.widget.weatherclockwidgetLA.CLICK_SKIN");
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context, 0, intentSkin, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.weatherclockwidgetLA.CLICK_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        partiallyUpdateWidgets(context, remoteViews);
    }

    /**
     * Sends the views to every instance as a partial update, merged into what each one shows.
     */
    private static void partiallyUpdateWidgets(Context context, RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // getAppWidgetIds returns the ids of all placed instances of this provider; with none
        // placed the array is empty and nothing is updated.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), remoteViews);
    }
}
