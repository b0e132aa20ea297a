/*
 * Stand-in for the main weather app's WeatherRemoteService, which lives in another app
 * (com.brinedor.temperature.weather) and is not part of this project. It serves the weather read
 * from a small input file (see stubs/weather-sample.txt) through the same AIDL interface.
 */
package com.brinedor.weather.appwidget;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherRemoteService extends IWeatherProviderService.Stub {
    public static final int ERROR_UNREADABLE = 1;
    public static final long FETCH_MILLIS = 1000;

    /** Joined client tokens and the listener each registered (null until it registers). */
    public final Map<IBinder, IWeatherDataListener> clients = new HashMap<>();
    private final File input;

    public WeatherRemoteService(File input) {
        this.input = input;
    }

    /** Each "key: value" line of the input file, the values of a repeated key in file order. */
    private Map<String, List<String>> read() throws IOException {
        Map<String, List<String>> values = new HashMap<>();
        for (String line : Files.readAllLines(input.toPath(), StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (!line.startsWith("#") && colon > 0) {
                values.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>()).add(line.substring(colon + 1).trim());
            }
        }
        return values;
    }

    private WeatherSetModel model() throws IOException {
        Map<String, List<String>> values = read();
        WeatherModel weather = new WeatherModel(values.get("city").get(0), values.get("description").get(0),
                Integer.parseInt(values.get("icon").get(0)), Double.parseDouble(values.get("temperature").get(0)));
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        for (String day : values.getOrDefault("day", new ArrayList<>())) {
            String[] f = day.split("\\s+");
            days.add(new WeatherDailyModel.WeatherDailyInfo(Long.parseLong(f[0]), Double.parseDouble(f[1]),
                    Double.parseDouble(f[2]), Integer.parseInt(f[3])));
        }
        return new WeatherSetModel(weather, new WeatherDailyModel(days));
    }

    @Override
    public WeatherConfig requestWeatherConfig() {
        try {
            return new WeatherConfig(Integer.parseInt(read().get("unit").get(0)));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public int getSupportMiniVersion() {
        try {
            return Integer.parseInt(read().get("minVersion").get(0));
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    @Override
    public void join(IBinder token, String packageName, int type) {
        clients.put(token, null);
    }

    @Override
    public void leave(IBinder token) {
        clients.remove(token);
    }

    @Override
    public void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        if (clients.containsKey(token)) {
            clients.put(token, listener);
        }
    }

    @Override
    public void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        if (clients.containsKey(token)) {
            clients.put(token, null);
        }
    }

    /**
     * Answers the token's listener after FETCH_MILLIS, the time a fetch takes the main app, with the
     * weather of the input file as it is then, or with an error when it can't be read.
     */
    @Override
    public void requestData(IBinder token) {
        final IWeatherDataListener listener = clients.get(token);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    WeatherSetModel model;
                    try {
                        model = model();
                    } catch (IOException | RuntimeException e) {
                        listener.onRequestError(ERROR_UNREADABLE);
                        return;
                    }
                    listener.onLoadWeatherData(model);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }, FETCH_MILLIS);
        }
    }

    /** Tells every registered listener that the main app's settings changed (type 0: the unit). */
    public void announceSettingChange(WeatherConfig config, int type) throws RemoteException {
        for (IWeatherDataListener listener : new ArrayList<>(clients.values())) {
            if (listener != null) {
                listener.onWeatherConfigSettingChanged(config, type);
            }
        }
    }
}
