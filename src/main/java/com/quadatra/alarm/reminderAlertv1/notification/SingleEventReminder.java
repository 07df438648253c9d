/*
 * Broadcast receiver that looks up an event by the id in its intent and posts that event's
 * notification again; a missing id or a missing event ends it quietly, apart from a log line.
 */
package com.quadatra.alarm.reminderAlertv1.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.LH;

/**
 * Posts one event's reminder again, at the hour the user picked with the notification's "later"
 * button (LaterButtonActivity). The event comes in the int extra "eventId".
 */
public class SingleEventReminder extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the default when the extra is absent, so it marks an intent without an event.
        int eventId = intent.getIntExtra("eventId", -1);
        if (eventId == -1) {
            return;
        }
        // null when the event was deleted or deactivated in the meantime
        Event event = EventDao.getEventById(eventId);
        if (event == null) {
            LH.log("later reminder: no event " + eventId);
            return;
        }
        // Posts with the application context, not the receiver's own context.
        NotificationHelper.showEventNotification(context.getApplicationContext(), event);
    }
}
