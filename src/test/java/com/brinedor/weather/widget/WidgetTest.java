package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.system.Phone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/**
 * A phone with the main app's stand-in serving a copy of the sample weather, and one widget.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File input;
    protected WeatherRemoteService mainApp;
    protected Phone phone;
    protected int widgetId;

    @Before
    public void serveTheSample() throws IOException {
        input = new File(folder.getRoot(), "weather.txt");
        // Files.copy fails if the target exists; TemporaryFolder gives each test a fresh root, so
        // it never does.
        Files.copy(Paths.get("stubs/weather-sample.txt"), input.toPath());
        mainApp = new WeatherRemoteService(input);
    }

    protected void start(boolean mainAppInstalled) {
        phone = new Phone(mainApp, mainAppInstalled);
        widgetId = phone.addWidget();
    }

    /** Changes a line of the weather the main app serves. */
    protected void serve(String line, String newLine) throws IOException {
        String text = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8);
        Files.write(input.toPath(), text.replace(line, newLine).getBytes(StandardCharsets.UTF_8));
    }

    protected static WeatherSetModel model(String city, int days) {
        WeatherDailyModel.WeatherDailyInfo[] daily = new WeatherDailyModel.WeatherDailyInfo[days];
        // Every day shares this one info instance, with a high of 30 and a low of 20.
        Arrays.fill(daily, new WeatherDailyModel.WeatherDailyInfo(1797249600L, 30, 20, 0));
        return new WeatherSetModel(new WeatherModel(city, "Sunny", 0, 28), new WeatherDailyModel(Arrays.asList(daily)));
    }

    protected View view(int id) {
        return phone.widgetView(widgetId).findViewById(id);
    }

    /** The text of a view the widget shows, or null when it or a parent is hidden. */
    protected String text(int id) {
        // Checks the view itself, then each ancestor, stopping at the root, whose parent is not a
        // View.
        for (View v = view(id); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return null;
            }
        }
        return ((TextView) view(id)).getText().toString();
    }

    protected int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    protected void click(int id) {
        view(id).performClick();
        phone.settle();
    }

    /** Turns the screen on after the given time has passed, and lets what it starts run. */
    protected void screenOnAfter(Duration time) {
        // The clock moves first, so whatever the screen-on broadcast starts sees the elapsed time.
        ShadowSystemClock.advanceBy(time);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        phone.settle();
    }

    protected ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    protected void offline() {
        // A null active network is how ConnectivityManager reports no connection.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
