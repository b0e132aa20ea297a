/*
 * Loads the bundled DejaVu Sans font from assets on first use and hands the same Typeface to later
 * callers; App.onCreate must have run first.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

import com.brinedor.weather.widget.App;

public class FontUtils {
    private static Typeface typeface;

    public static Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/DejaVuSans.ttf");
        }
        return typeface;
    }
}
