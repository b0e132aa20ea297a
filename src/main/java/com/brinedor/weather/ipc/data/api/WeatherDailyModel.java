/*
 * Holds the forecast as a list of per-day entries, each with a time, a high and a low in Celsius,
 * and an icon id. Fahrenheit values are worked out on demand through WeatherModel.fahrenheit.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * Daily forecast, today first; temperatures are kept in Celsius.
 */
public class WeatherDailyModel implements Serializable {
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * Serializable like its outer class, because the list travels with it through parcels and the
     * weather file.
     */
    public static class WeatherDailyInfo implements Serializable {
        /** Unix seconds. */
        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * For example, a high of 24 gives 24 * 9 / 5 + 32 = 75.2, which the widget tests show as
         * 75°.
         */
        public double getTempMaxFah() {
            return WeatherModel.fahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.fahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
