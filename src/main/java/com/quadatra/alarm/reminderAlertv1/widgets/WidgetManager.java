/*
 * Makes every placed widget of this app redraw by sending each of the app's widget providers an
 * ACTION_APPWIDGET_UPDATE broadcast that carries all its widget ids, which reaches the provider's
 * onUpdate.
 */
package com.quadatra.alarm.reminderAlertv1.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.quadatra.alarm.reminderAlertv1.MyApplication;

/**
 * Asks every home-screen widget of this app to redraw. Called from worker threads after each
 * change of the events or the widget settings.
 */
public class WidgetManager {
    public static void updateWidgets() {
        Context context = MyApplication.applicationContext;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            return;
        }
        // getInstalledProviders lists every app's providers, so those of other packages are
        // skipped.
        for (AppWidgetProviderInfo info : appWidgetManager.getInstalledProviders()) {
            if (!info.provider.getPackageName().equals(context.getPackageName())) {
                continue;
            }
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setComponent(info.provider);
            // With no widgets placed the id array is empty and onUpdate has nothing to draw.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(info.provider));
            context.sendBroadcast(intent);
        }
    }
}
