/*
 * Holds the current city, description, icon id and Celsius temperature, and converts Celsius to
 * Fahrenheit both for itself and for the daily forecast.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * Current weather; temperatures are kept in Celsius.
 */
public class WeatherModel implements Serializable {
    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return fahrenheit(currentTemp);
    }

    /**
     * Package-private so WeatherDailyInfo can share it. The double arithmetic keeps fractions, so
     * 28 gives 82.4 and -40 stays -40.
     */
    static double fahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }
}
