/*
 * The widget's start. The widget is hosted code, so this plays the phone: with the main app's
 * stand-in serving the weather of an input file, it adds one widget to the home screen as a
 * launcher does, lets the broadcasts and services run, prints what the widget shows and writes a
 * PNG of it drawn in native graphics. Run by the README's start command, never by `mvn test`:
 *   -Dweather.input=FILE   the weather input (default stubs/weather-sample.txt)
 *   -Dmainapp=absent       runs without the main app installed
 *   -Dwidget.png=FILE      the picture (default target/widget.png)
 */
package com.brinedor.weather.system;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.FontUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class WidgetStart {
    private Phone phone;

    @Test
    public void start() throws Exception {
        File input = new File(System.getProperty("weather.input", "stubs/weather-sample.txt"));
        boolean mainApp = !"absent".equals(System.getProperty("mainapp"));
        phone = new Phone(new WeatherRemoteService(input), mainApp);
        System.out.println("Weather input: " + input + "; main app " + (mainApp ? "installed" : "not installed"));
        View widget = phone.widgetView(phone.addWidget());

        System.out.println("The widget shows:");
        print(widget, "  ");

        Resources res = phone.app.getResources();
        int width = res.getDimensionPixelSize(R.dimen.widget_sp) * 10;
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(width / 2, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, width / 2);
        Bitmap picture = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        File png = new File(System.getProperty("widget.png", "target/widget.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? null : phone.app.getResources().getResourceEntryName(view.getId());
        if (id != null && view instanceof TextView) {
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        } else if (id != null && view instanceof ImageView) {
            System.out.println(indent + id + ": " + describe(id, ((ImageView) view).getDrawable()));
        } else if (view instanceof ProgressBar) {
            System.out.println(indent + id + ": spinning");
        }
        if (view instanceof ViewGroup) {
            String inner = id == null ? indent : indent + "  ";
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), inner);
            }
        }
    }

    private String describe(String id, Drawable drawable) {
        if (drawable instanceof BitmapDrawable && id.equals("temp")) {
            return "image of the text " + readTemperature(((BitmapDrawable) drawable).getBitmap());
        }
        if (drawable == null) {
            return "nothing";
        }
        int resId = shadowOf(drawable).getCreatedFromResId();
        return resId > 0 ? phone.app.getResources().getResourceEntryName(resId) : drawable.getClass().getSimpleName();
    }

    /** Finds which temperature text the image holds by drawing each one as the widget does. */
    private String readTemperature(Bitmap shown) {
        int size = phone.app.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        for (int t = -100; t <= 200; t++) {
            String text = String.format(Locale.ENGLISH, "%d°", t);
            if (BitmapUtils.renderTextBitmap(phone.app, text, FontUtils.getTypeface(), size, Color.WHITE).sameAs(shown)) {
                return text;
            }
        }
        return "(unreadable)";
    }
}
