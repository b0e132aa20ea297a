/*
 * Builds one tappable row for each name in background_names, coloured from background_colors at
 * the same index. A tap stores a small bitmap of that colour as Base64 PNG text in the widget
 * preferences, broadcasts the skin action to WidgetProvider and closes the screen.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

/**
 * Background chooser that the widget's skin button opens: one swatch a colour; tapping one keeps
 * it as the widget's background and tells the widget to redraw it.
 */
public class HomeScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        LinearLayout swatches = (LinearLayout) findViewById(R.id.swatches);
        // The loop runs over the names array. An index past the end of the colour array falls back
        // to black through getColor's default.
        TypedArray colors = getResources().obtainTypedArray(R.array.background_colors);
        String[] names = getResources().getStringArray(R.array.background_names);
        // 56 density-independent pixels converted to device pixels, for example 112 at a density
        // of 2.0.
        int height = (int) (56 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < names.length; i++) {
            final int color = colors.getColor(i, Color.BLACK);
            TextView swatch = new TextView(this);
            swatch.setText(names[i]);
            swatch.setTextColor(Color.WHITE);
            swatch.setGravity(Gravity.CENTER);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> chooseBackground(color));
            swatches.addView(swatch, ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        // The TypedArray must be recycled once the last getColor has run.
        colors.recycle();
    }

    private void chooseBackground(int color) {
        // A 16 by 8 bitmap filled with the chosen colour; the widget tests find the drawn
        // background 32 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        PrefsUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", BitmapUtils.encodeBitmap(bitmap));
        WidgetProvider.sendBroadcastAction(this, "com.weather.widget.weatherclockwidgetLA.CLICK_SKIN");
        finish();
    }
}
