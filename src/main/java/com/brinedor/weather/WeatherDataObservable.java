/*
 * Keeps the latest weather set as one shared instance per application. The set is loaded from a
 * private file when the instance is built and the file is rewritten on each set, so a new instance
 * in a later process sees what the last one kept. create wraps a read of the shared instance in an
 * Observable that runs on subscription and emits only when a set is kept.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import rx.Observable;

/**
 * Keeps the last weather the widget got, in memory and in a file of the app's own storage, so it
 * outlives the process.
 */
public class WeatherDataObservable {
    private static WeatherDataObservable instance;

    private final Context context;
    private final File file;
    private WeatherSetModel weatherSetModel;

    WeatherDataObservable(Context context) {
        this.context = context;
        file = new File(context.getFilesDir(), "weather_set_model");
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // Reads the two objects in the order setWeatherSetModel writes them, current
                // weather first and forecast second. A file that fails to read leaves the model
                // null and only prints the error.
                weatherSetModel = new WeatherSetModel((WeatherModel) in.readObject(), (WeatherDailyModel) in.readObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One instance for the application the context belongs to.
     */
    public static synchronized WeatherDataObservable getInstance(Context context) {
        // A new instance is built when the stored one belongs to a different application context,
        // as when a test supplies a new Application.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WeatherDataObservable(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Emits the kept weather, or nothing when none is kept.
     */
    public static Observable<WeatherSetModel> create(final Context context) {
        // fromCallable delays the read until subscription, and the filter turns a missing set into
        // a completion with no item.
        return Observable.fromCallable(() -> getInstance(context).getWeatherSetModel())
                .filter(model -> model != null);
    }

    public synchronized WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    public synchronized void setWeatherSetModel(WeatherSetModel weatherSetModel) {
        // Memory is updated before the write, so a failed write still leaves the new set in use
        // for this process; the output stream truncates the old file.
        this.weatherSetModel = weatherSetModel;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(weatherSetModel.getWeatherModel());
            out.writeObject(weatherSetModel.getDailyModel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
