package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    /**
     * The short English weekday ("Mon") of a time in Unix seconds.
     */
    public static String formatWeekDay(long dt) {
        // Seconds to milliseconds. The weekday is taken in the device's default time zone;
        // Locale.ENGLISH keeps the names English on every device.
        return new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date(dt * 1000));
    }
}
