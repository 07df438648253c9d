/*
 * Flips an Event's favorite flag and saves it through the event's own database method. It then
 * shows a long toast that fills the event's name into either the set_vip or the remove_vip format
 * string.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.widget.Toast;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.R;

public class VipHelper {


    public static void toggleVipStatus(Event current, Activity activityWhereOptionMenuItemVipIsShownAndShouldBeUpdated) {
        // The flag is toggled before saving and before the message is chosen, so both the database
        // and the toast reflect the new state.
        current.setIsFavorite(!current.isFavorite());
        current.saveVipStateInDatabase();

        showVipToggledMessage(current, activityWhereOptionMenuItemVipIsShownAndShouldBeUpdated);
    }

    private static void showVipToggledMessage(Event current, Activity activity) {
        if (current.isFavorite()) {
            Toast.makeText(activity.getApplicationContext(), String.format(activity.getString(R.string.set_vip), current.getName()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity.getApplicationContext(), String.format(activity.getString(R.string.remove_vip), current.getName()), Toast.LENGTH_LONG).show();
        }
    }

}
