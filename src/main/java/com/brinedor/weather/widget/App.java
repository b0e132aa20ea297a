package com.brinedor.weather.widget;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class App extends Application {
    /**
     * Null until onCreate runs. Statics that call getInstance need the application to be created
     * first.
     */
    private static App instance;

    /**
     * Null until the main app hands one over; the widget draws nothing without it.
     */
    private WeatherConfig weatherConfig;
    /**
     * 0 until the main app sets it, so isRefreshEnabled passes for every version code that is 0 or
     * more.
     */
    private int supportMiniVersion;
    /**
     * Identifies this process to the main app's service in every call.
     */
    private final IBinder clientToken = new Binder();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }

    public IBinder getClientToken() {
        return clientToken;
    }

    /**
     * Blocking work like file and IPC access goes on the io pool, off the main thread.
     */
    public Scheduler getScheduler() {
        return Schedulers.io();
    }
}
