/*
 * Host stand-in for the home screen's widget service (named in robolectric.properties): Robolectric's
 * AppWidgetManager updates widgets by id only, while a launcher also takes an update for every
 * widget of a provider, as TodayWidget sends it. place() puts a widget on the home screen as a
 * person would: the widget is bound, then its provider gets the update broadcast for it.
 */
package ru.raldara.host;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

    /** Places one more widget of the provider on the home screen; returns its id. */
    public static int place(Context context, Class<? extends AppWidgetProvider> provider) {
        AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
        ComponentName name = new ComponentName(context, provider);
        int id = manager.getAppWidgetIds(name).length + 1;
        manager.bindAppWidgetId(id, name);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(name)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }
}
