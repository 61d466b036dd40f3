/*
 * Host stand-in for the home screen's widget service (named in robolectric.properties): Robolectric's
 * AppWidgetManager updates widgets by id only, while a launcher also takes an update for every
 * widget of a provider, as TodayWidget sends it.
 */
package ru.raldara.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HostWidgets extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
