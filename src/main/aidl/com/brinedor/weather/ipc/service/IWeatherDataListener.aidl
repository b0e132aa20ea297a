package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

interface IWeatherDataListener {
    void onWeatherConfigSettingChanged(in WeatherConfig config, int type);
    void onLoadWeatherPager(in WeatherPager pagerModel);
    void onLoadWeatherData(in WeatherSetModel data);
    void onRequestError(int code);
    void onLoadedData(int pageIndex, String weatherJson);
}
