/*
 * Drives the widget end to end under Robolectric through the shared WidgetTest helpers. In these
 * tests phone plays the device and mainApp the main app, and start sets the widget up with or
 * without the main app installed. Each test performs one action, such as adding the widget,
 * tapping a button, firing the alarm or turning the screen on, and then checks what is drawn or
 * started.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataObservable;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.system.Phone;
import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** One test a job, each through the widget as the system and the launcher run it. */
public class WidgetJobsTest extends WidgetTest {

    @Test
    public void widgetAddedSchedulesRefreshAndStartsTheService() {
        start(true);
        // The refresh alarm repeats every half hour.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm().interval);
        assertNotNull(phone.service(WeatherClientService.class));
        // The set is kept before the widget is created, so the new widget draws Faro from it.
        WeatherDataObservable.getInstance(phone.app).setWeatherSetModel(model("Faro", 2));
        phone.widgets().createWidget(WidgetProvider.class, R.layout.weather_widget);
        assertEquals("Faro", text(R.id.city));
    }

    @Test
    public void weatherFromTheMainAppIsDrawn() {
        start(true);
        // These values come from the main app's sample data, drawn in Celsius.
        assertEquals("Lisbon", text(R.id.city));
        assertEquals("Few clouds", text(R.id.weather_des));
        assertEquals(R.mipmap.fewclouds, image(R.id.icon_weather));
        assertEquals("24°/15°", text(R.id.max_min));
        LinearLayout rows = (LinearLayout) view(R.id.linearLayout);
        // Four rows, one for each forecast day after today; the rules test draws two rows for a
        // three-day model.
        assertEquals(4, rows.getChildCount());
        assertEquals("Tue", ((TextView) rows.getChildAt(0).findViewById(R.id.item_week)).getText().toString());
        assertEquals("22°/14°", ((TextView) rows.getChildAt(0).findViewById(R.id.item_temp)).getText().toString());
        assertNull(text(R.id.loading_error));
        assertEquals("Lisbon", WeatherDataObservable.getInstance(phone.app).getWeatherSetModel().getWeatherModel().getCity());
    }

    @Test
    public void keptWeatherIsDrawnWithoutTheMainApp() {
        start(false);
        // With no main app, no config arrives, so the test sets Celsius itself; with a null config
        // nothing would be drawn.
        App.getInstance().setWeatherConfig(new WeatherConfig(0));
        WeatherDataObservable.getInstance(phone.app).setWeatherSetModel(model("Faro", 2));
        // A request with no main app to answer it still draws the kept Faro set.
        WeatherClientService.startWithAction(phone.app, WeatherClientService.requestWeatherDataAction);
        phone.settle();
        assertEquals("Faro", text(R.id.city));
    }

    @Test
    public void unitChangeInTheMainAppRedrawsTheKeptWeather() throws Exception {
        start(true);
        // Unit 1 means Fahrenheit: the sample's 24 and 15 become 75.2 and 59, shown as 75°/59°.
        mainApp.announceSettingChange(new WeatherConfig(1), 0);
        phone.settle();
        assertEquals("75°/59°", text(R.id.max_min));
    }

    @Test
    public void refreshButtonShowsTheSpinnerAndAsksAgain() throws Exception {
        start(true);
        // The main app's answer changes from Lisbon to Porto, so Porto shows that a fresh request
        // was answered.
        serve("Lisbon", "Porto");
        // While the request is pending, the click shows the spinner and hides the refresh button,
        // and the old city stays until the answer lands.
        view(R.id.iv_refresh).performClick();
        phone.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals("Lisbon", text(R.id.city));
        phone.settle();
        assertEquals("Porto", text(R.id.city));
        // Waits five seconds to show that nothing later puts the old city back.
        Thread.sleep(5000);
        assertEquals("Porto", text(R.id.city));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skinButtonKeepsTheChosenBackground() throws Exception {
        // Runs under native graphics, so the stored background holds real pixels that getPixel can
        // read back.
        start(true);
        click(R.id.iv_skin);
        Intent chooser = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), chooser.getComponent().getClassName());
        // Builds the chooser from the started intent; the third swatch is tapped next, and its
        // colour is checked below as 0xFFBF360C.
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, chooser).setup().get();
        ((ViewGroup) activity.findViewById(R.id.swatches)).getChildAt(2).performClick();
        phone.settle();
        assertTrue(activity.isFinishing());
        assertEquals("Lisbon", text(R.id.city));
        // A unit change forces a full redraw before the background is read.
        mainApp.announceSettingChange(new WeatherConfig(1), 0);
        phone.settle();
        Bitmap background = ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap();
        assertEquals(0xFFBF360C, background.getPixel(0, 0));
        // The 16-pixel-wide bitmap the chooser stores is drawn 32 pixels wide.
        assertEquals(32, background.getWidth());
    }

    @Test
    public void settingsButtonOpensTheMainAppsSettings() {
        start(true);
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));
        click(R.id.iv_setting);
        // The main app's settings screen is started by its class name.
        assertEquals("com.brinedor.weather.view.acitivity.OtherSettingActivity",
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetClickLaunchesTheMainApp() {
        start(true);
        // A tap on the widget's root layout launches the main app.
        click(R.id.relativeLayout);
        assertEquals(Phone.MAIN_APP, shadowOf(phone.app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void installingAndRemovingTheMainAppSwitchesTheButton() {
        start(false);
        // An install switches the button to settings and also launches the main app. A removal
        // switches it back to the logo, and a later install switches it again.
        phone.installMainApp();
        phone.announcePackage(Intent.ACTION_PACKAGE_ADDED, Phone.MAIN_APP);
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));
        assertEquals(Phone.MAIN_APP, shadowOf(phone.app).getNextStartedActivity().getComponent().getPackageName());
        phone.removeMainApp();
        phone.announcePackage(Intent.ACTION_PACKAGE_REMOVED, Phone.MAIN_APP);
        assertEquals(R.mipmap.weather_logo, image(R.id.iv_setting));
        phone.installMainApp();
        phone.announcePackage(Intent.ACTION_PACKAGE_ADDED, Phone.MAIN_APP);
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));
    }

    @Test
    public void periodicAlarmAsksForFreshWeather() throws Exception {
        start(true);
        serve("Lisbon", "Porto");
        // Fires the alarm's PendingIntent by hand, as the system would every half hour.
        alarm().operation.send();
        phone.settle();
        assertEquals("Porto", text(R.id.city));
    }

    @Test
    public void screenOnAsksForFreshWeather() throws Exception {
        start(true);
        serve("Lisbon", "Porto");
        // A screen-on ten minutes after the last one counts as due.
        screenOnAfter(Duration.ofMinutes(10));
        assertEquals("Porto", text(R.id.city));
    }

    @Test
    public void widgetRemovedStopsTheServiceAndTheAlarm() {
        start(true);
        // The system sends this broadcast when the last widget is removed.
        phone.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(phone.app, WidgetProvider.class));
        phone.settle();
        // The service stops, its token leaves the main app's clients, its one binding is undone,
        // the screen-on receiver is unregistered and the alarm is cancelled.
        assertNull(phone.service(WeatherClientService.class));
        assertTrue(mainApp.clients.isEmpty());
        assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
        assertFalse(shadowOf(phone.app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertNull(alarm());
    }

    @Test
    public void serviceRunsInTheForegroundAndRestartsItself() {
        start(true);
        WeatherClientService service = phone.service(WeatherClientService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // START_STICKY asks the system to recreate the service after it is killed, and a null
        // intent is what such a restart delivers.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 99));
        assertEquals(WeatherClientService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
    }
}
