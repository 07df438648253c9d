/*
 * Builds the widget's RemoteViews from the stored widget settings and the soonest events, then
 * pushes them to every widget of this provider. onUpdate calls createViews once. createViews reads
 * the flags, colours and font size, queries EventDao for at most EVENT_LIMIT events, and adds one
 * row RemoteViews per event into the list container, styling each text with styleText. Nothing is
 * kept between calls, so every update reads the settings and the database afresh.
 */
package com.quadatra.alarm.reminderAlertv1.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.WidgetSettingsActivity;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.ImageHelper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager.Settings;

import java.util.List;

/**
 * The home-screen widget: the next events of every type, drawn with the widget settings
 * (pictures, only VIPs, colours, font size). A tap opens the app. WidgetManager.updateWidgets()
 * redraws it after every change.
 */
public class EventWidgetProvider extends AppWidgetProvider {

    /**
     * Cap handed to the event query, so the widget never shows more than five rows and a sixth
     * event stays off it.
     */
    private static final int EVENT_LIMIT = 5;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Built once, outside the loop, because nothing in it depends on the widget id; with an
        // empty id array the views are built but never sent.
        RemoteViews views = createViews(context);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private static RemoteViews createViews(Context context) {
        boolean showAvatar = SettingsManager.instance.getBPref(Settings.SHOW_AVATAR_ON_WIDGET, WidgetSettingsActivity.DEFAULT_SHOW_AVATAR);
        boolean onlyVips = SettingsManager.instance.getBPref(Settings.ONLY_VIPS_ON_WIDGET, WidgetSettingsActivity.DEFAULT_ONLY_VIPS);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so the
        // stored colours must be in a form it accepts, such as #RRGGBB.
        int backgroundColor = Color.parseColor(WidgetSettingsActivity.getStoredColor(context, Settings.WIDGET_BACKGROUND_COLOR));
        int fontColor = Color.parseColor(WidgetSettingsActivity.getStoredColor(context, Settings.WIDGET_FONT_COLOR));
        int fontSize = SettingsManager.instance.getIPref(Settings.WIDGET_FONT_SIZE, WidgetSettingsActivity.DEFAULT_FONT_SIZE);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.event_widget);
        views.setInt(R.id.event_widget_root, "setBackgroundColor", backgroundColor);
        styleText(views, R.id.event_widget_title, fontColor, fontSize);
        // The empty message is styled even when it ends up hidden, so it matches the other texts
        // whenever it shows.
        styleText(views, R.id.event_widget_empty, fontColor, fontSize);

        List<Event> events = EventDao.getEventsSortedFromDatabase(null, EVENT_LIMIT, onlyVips);
        // The empty message shows only when the query returned no events; otherwise GONE also
        // frees its space in the layout.
        views.setViewVisibility(R.id.event_widget_empty, events.isEmpty() ? View.VISIBLE : View.GONE);
        // Clears the list container first so it holds exactly the rows added below.
        views.removeAllViews(R.id.event_widget_list);
        for (Event event : events) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.event_widget_row);
            row.setTextViewText(R.id.event_widget_row_name, event.getName());
            row.setTextViewText(R.id.event_widget_row_remaining,
                    DateFormatHelper.getRemainingTimeString(context, event.getRemainingDaysTillNextDateOccurrence(), true));
            styleText(row, R.id.event_widget_row_name, fontColor, fontSize);
            styleText(row, R.id.event_widget_row_remaining, fontColor, fontSize);
            if (showAvatar) {
                // The avatar is requested at 32 dp converted to pixels; the cast drops any
                // fraction, so a result of 84.5 becomes 84.
                Bitmap avatar = ImageHelper.loadEventImage(event, (int) Helper.dipToPixels(context, 32));
                if (avatar != null) {
                    row.setImageViewBitmap(R.id.event_widget_row_avatar, avatar);
                } else {
                    // When no picture can be loaded, the row falls back to the default avatar, so
                    // every row has an image while avatars are on.
                    row.setImageViewResource(R.id.event_widget_row_avatar, R.drawable.avatar_default);
                }
            } else {
                row.setViewVisibility(R.id.event_widget_row_avatar, View.GONE);
            }
            views.addView(R.id.event_widget_list, row);
        }

        Intent openApp = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every redraw reuse one PendingIntent for
        // the whole widget; FLAG_IMMUTABLE gives the mutability flag that newer Android versions
        // require.
        views.setOnClickPendingIntent(R.id.event_widget_root,
                PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    private static void styleText(RemoteViews views, int viewId, int color, int sizeSp) {
        views.setTextColor(viewId, color);
        // Sizes are in sp, so the text also follows the user's system font scale.
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }
}
