/*
 * Checks that a kept weather set survives a new WeatherDataObservable instance, as it would a new
 * process, and that create emits nothing before any set is kept.
 */
package com.brinedor.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataObservableTest {

    @Test
    public void keptWeatherOutlivesTheProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // With no file yet, the stream completes empty instead of emitting null.
        assertTrue(WeatherDataObservable.create(app).toList().toBlocking().single().isEmpty());
        WeatherDataObservable.getInstance(app).setWeatherSetModel(new WeatherSetModel(
                new WeatherModel("Faro", "Sunny", 0, 28), new WeatherDailyModel(Collections.emptyList())));
        // The package-private constructor reads the file again, as a new process would.
        WeatherSetModel kept = new WeatherDataObservable(app).getWeatherSetModel();
        assertEquals("Faro", kept.getWeatherModel().getCity());
        // create now emits the kept set exactly once.
        assertEquals("Faro", WeatherDataObservable.create(app).toBlocking().single().getWeatherModel().getCity());
    }
}
