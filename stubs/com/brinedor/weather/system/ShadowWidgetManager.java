/*
 * Stand-in for the system's AppWidgetManager service and the launcher that hosts the widget:
 * Robolectric 4.18.1 leaves updateAppWidget(ComponentName, RemoteViews) empty, so this sends such
 * an update to every widget of that provider, as the system does.
 */
package com.brinedor.weather.system;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
