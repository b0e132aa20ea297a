package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;

public class WidgetJobsTest extends WidgetTest {

    @Test
    public void widgetAddedSchedulesRefreshAndStartsTheService() throws Exception {
        start(true);
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, shadowOf(alarms).getNextScheduledAlarm().interval);
        assertNotNull(phone.service(WeatherClientService.class));
    }

    @Test
    public void weatherFromTheMainAppIsDrawn() throws Exception {
        start(true);
        assertEquals("Lisbon", text(R.id.city));
        assertEquals("Few clouds", text(R.id.weather_des));
        assertEquals(R.mipmap.fewclouds, image(R.id.icon_weather));
        assertEquals("24°/15°", text(R.id.max_min));
        LinearLayout rows = (LinearLayout) view(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        assertEquals("Tue", ((TextView) rows.getChildAt(0).findViewById(R.id.item_week)).getText().toString());
        assertEquals("22°/14°", ((TextView) rows.getChildAt(0).findViewById(R.id.item_temp)).getText().toString());
        assertEquals(null, text(R.id.loading_error));
    }

    @Test
    public void refreshButtonShowsTheSpinnerAndAsksAgain() throws Exception {
        start(true);
        serve("Lisbon", "Porto");
        click(R.id.iv_refresh);
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals("Porto", text(R.id.city));
    }
}
