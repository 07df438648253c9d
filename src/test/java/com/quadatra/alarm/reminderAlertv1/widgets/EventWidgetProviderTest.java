/*
 * Installs EventWidgetProvider in the shadow AppWidgetManager, creates a widget from the
 * event_widget layout, and reads its rows in order. One event is then marked VIP and
 * ONLY_VIPS_ON_WIDGET is set before WidgetManager.updateWidgets redraws it. The same View is read
 * again, so the shadow must apply the new content to that view.
 */
package com.quadatra.alarm.reminderAlertv1.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadatra.alarm.reminderAlertv1.AppTestBase;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/** J17: the home-screen widget, redrawn through WidgetManager. */
public class EventWidgetProviderTest extends AppTestBase {

    @Test
    public void widgetListsTheNextEventsAndOnlyVipsWhenSet() {
        Event later = saveBirthday("Later", inDays(20, 1990));
        saveBirthday("Soon", inDays(2, 1990));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, EventWidgetProvider.class);
        // The provider must be installed before createWidget can make an instance of it.
        widgets.addInstalledProvider(info);
        View widget = widgets.getViewFor(widgets.createWidget(EventWidgetProvider.class, R.layout.event_widget));
        // Rows follow the next occurrence: Soon in 2 days, then Later in 20.
        assertEquals(List.of("Soon", "Later"), names(widget));

        later.setIsFavorite(true);
        // The VIP flag is written through EventDao so that the redraw reads it from storage.
        EventDao.updateVipStatus(later);
        SettingsManager.instance.setPref(SettingsManager.Settings.ONLY_VIPS_ON_WIDGET, true);
        WidgetManager.updateWidgets();
        // Idling runs the redraw that updateWidgets posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Later"), names(widget));

        // Tapping the widget's root opens MainActivity.
        widget.findViewById(R.id.event_widget_root).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    private static List<String> names(View widget) {
        // Reads the name of each child row in the widget's list, in order.
        ViewGroup list = widget.findViewById(R.id.event_widget_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.event_widget_row_name)).getText().toString());
        }
        return names;
    }
}
