/*
 * Stand-in for the system's AppWidgetManager service and the launcher that hosts the widget:
 * Robolectric 4.18.1 leaves updateAppWidget(ComponentName, RemoteViews) empty and has no partial
 * update, so this sends such an update to every widget of that provider, and keeps for each widget
 * what the system keeps: the last full update, with the partial updates since merged into it.
 */
package com.brinedor.weather.system;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {
    private final Map<Integer, RemoteViews> kept = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        kept.put(appWidgetId, views);
        super.updateAppWidget(appWidgetId, views);
    }

    /** A partial update before any full one stands as the full one, as in the system. */
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews merged = views;
            if (kept.containsKey(appWidgetId)) {
                merged = new RemoteViews(kept.get(appWidgetId));
                merged.mergeRemoteViews(views);
            }
            updateAppWidget(appWidgetId, merged);
        }
    }
}
