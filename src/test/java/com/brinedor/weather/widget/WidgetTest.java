package com.brinedor.weather.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.system.Phone;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A phone with the main app's stand-in serving a copy of the sample weather, and one widget.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File input;
    protected WeatherRemoteService mainApp;
    protected Phone phone;
    protected int widgetId;

    protected void start(boolean mainAppInstalled) throws IOException {
        input = new File(folder.getRoot(), "weather.txt");
        Files.copy(Paths.get("stubs/weather-sample.txt"), input.toPath());
        mainApp = new WeatherRemoteService(input);
        phone = new Phone(mainApp, mainAppInstalled);
        widgetId = phone.addWidget();
    }

    /** Changes a line of the weather the main app serves. */
    protected void serve(String line, String newLine) throws IOException {
        String text = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8);
        Files.write(input.toPath(), text.replace(line, newLine).getBytes(StandardCharsets.UTF_8));
    }

    protected View view(int id) {
        return phone.widgetView(widgetId).findViewById(id);
    }

    protected String text(int id) {
        for (View v = view(id); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return null;
            }
        }
        return ((TextView) view(id)).getText().toString();
    }

    protected int image(int id) {
        return Shadows.shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    protected void click(int id) {
        view(id).performClick();
        phone.settle();
    }
}
