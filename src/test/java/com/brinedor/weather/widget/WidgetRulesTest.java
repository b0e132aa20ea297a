/*
 * Checks the rules the widget's jobs rest on, through the shared WidgetTest helpers. These are:
 * how icon ids map to drawables, that drawing waits for a config, how setting-change announcements
 * store the unit or ask again, how package broadcasts and store links behave, when periodic and
 * screen-on refreshes are dropped, and when a dropped binding is restored.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.LinearLayout;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.system.Phone;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The rules, branches and error paths that the jobs rest on. */
public class WidgetRulesTest extends WidgetTest {

    @Test
    public void weatherIconsFollowTheIconIds() {
        WidgetProvider provider = new WidgetProvider();
        // Ids 6 and 7 share one icon, and an unmapped id such as 42 falls back to clear.
        assertEquals(R.mipmap.nt_clear, provider.getWeatherIconRes(1));
        assertEquals(R.mipmap.brokenclouds, provider.getWeatherIconRes(6));
        assertEquals(R.mipmap.brokenclouds, provider.getWeatherIconRes(7));
        assertEquals(R.mipmap.clear, provider.getWeatherIconRes(42));
    }

    @Test
    public void renderingNeedsAConfigAndDrawsARowForEachDayAfterToday() {
        start(false);
        WidgetProvider provider = new WidgetProvider();
        // With widget id -1 and no config nothing is drawn. Once Celsius is set, a three-day model
        // draws Faro with two rows, one for each day after today.
        provider.renderWeather(phone.app, -1, model("Faro", 3));
        assertNull(text(R.id.city));
        App.getInstance().setWeatherConfig(new WeatherConfig(0));
        provider.renderWeather(phone.app, -1, model("Faro", 3));
        assertEquals("Faro", text(R.id.city));
        assertEquals(2, ((LinearLayout) view(R.id.linearLayout)).getChildCount());
    }

    @Test
    public void configChangesStoreTheConfigAndAskOnlyWhenNeeded() throws Exception {
        // With the input file removed, start has no weather to draw. Copying it back lets the unit
        // change with second argument 0 draw the sample in Fahrenheit.
        Files.delete(input.toPath());
        start(true);
        assertNull(text(R.id.city));
        Files.copy(Paths.get("stubs/weather-sample.txt"), input.toPath());
        mainApp.announceSettingChange(new WeatherConfig(1), 0);
        phone.settle();
        assertEquals("75°/59°", text(R.id.max_min));

        serve("Lisbon", "Porto");
        // With second argument 1, the city stays at Lisbon and the new unit is not stored; the
        // unit stays 1.
        mainApp.announceSettingChange(new WeatherConfig(0), 1);
        phone.settle();
        assertEquals("Lisbon", text(R.id.city));
        assertEquals(1, App.getInstance().getWeatherConfig().getTemperatureUnit());

        // Second argument 2 both stores Celsius and brings in the fresh Porto answer.
        mainApp.announceSettingChange(new WeatherConfig(0), 2);
        phone.settle();
        assertEquals("Porto", text(R.id.city));
        assertEquals("24°/15°", text(R.id.max_min));
    }

    @Test
    public void mainAppNotInstalledShowsTheLogoAndSendsClicksToTheStore() {
        start(false);
        App.getInstance().setWeatherConfig(new WeatherConfig(0));
        new WidgetProvider().renderWeather(phone.app, -1, model("Faro", 2));
        phone.settle();
        // Without the main app the button shows the logo, and a click opens the store page for the
        // main app's package.
        assertEquals(R.mipmap.weather_logo, image(R.id.iv_setting));
        click(R.id.iv_setting);
        Intent store = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id=" + Phone.MAIN_APP));
    }

    @Test
    public void installationActsOnceAndOnlyForTheMainApp() {
        start(false);
        phone.installMainApp();
        // Only the main app's package counts, and a repeated add launches nothing. A removal
        // announced with the third argument true keeps the settings icon.
        phone.announcePackage(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        phone.announcePackage(Intent.ACTION_PACKAGE_ADDED, Phone.MAIN_APP);
        assertEquals(Phone.MAIN_APP, shadowOf(phone.app).getNextStartedActivity().getComponent().getPackageName());
        phone.announcePackage(Intent.ACTION_PACKAGE_ADDED, Phone.MAIN_APP);
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        phone.announcePackage(Intent.ACTION_PACKAGE_REMOVED, Phone.MAIN_APP, true);
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));
    }

    @Test
    public void periodicTickIsDroppedWhenRefreshIsNotEnabledOrOffline() throws Exception {
        start(true);
        serve("Lisbon", "Porto");
        // A minimum version of 2 is above this widget's, so the tick is dropped. With 1 the tick
        // passes that check, but being offline drops it.
        App.getInstance().setSupportMiniVersion(2);
        alarm().operation.send();
        phone.settle();
        assertEquals("Lisbon", text(R.id.city));
        App.getInstance().setSupportMiniVersion(1);
        offline();
        alarm().operation.send();
        phone.settle();
        assertEquals("Lisbon", text(R.id.city));
    }

    @Test
    public void screenOnWithinTenMinutesOfTheLastDoesNothing() throws Exception {
        start(true);
        screenOnAfter(Duration.ofMinutes(10));
        serve("Lisbon", "Porto");
        // Nine minutes after the last screen-on is too soon, so no request goes out.
        screenOnAfter(Duration.ofMinutes(9));
        assertEquals("Lisbon", text(R.id.city));
    }

    @Test
    public void screenOnWithoutTheMainAppActsAsARefreshClick() {
        start(false);
        // Without the main app, a due screen-on shows the spinner as a refresh click would.
        screenOnAfter(Duration.ofMinutes(10));
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
    }

    @Test
    public void droppedMainAppServiceIsBoundAgainOnlyWhileOnline() throws Exception {
        Files.delete(input.toPath());
        start(true);
        Files.copy(Paths.get("stubs/weather-sample.txt"), input.toPath());
        // The connection the widget bound at start.
        ServiceConnection connection = shadowOf(phone.app).getBoundServiceConnections().get(0);
        mainApp.announceSettingChange(new WeatherConfig(1), 0);
        // Online, a dropped connection is bound again and the client token is registered afresh.
        // Offline it is not, which leaves two bindings in all.
        connection.onServiceDisconnected(null);
        phone.settle();
        assertEquals("Lisbon", text(R.id.city));
        assertTrue(mainApp.clients.containsKey(App.getInstance().getClientToken()));
        offline();
        connection.onServiceDisconnected(null);
        phone.settle();
        assertFalse(mainApp.clients.containsKey(App.getInstance().getClientToken()));
        assertEquals(2, shadowOf(phone.app).getBoundServiceConnections().size());
    }
}
