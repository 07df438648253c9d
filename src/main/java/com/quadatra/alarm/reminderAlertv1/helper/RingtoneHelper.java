/*
 * Resolves the notification sound to play. A URI string stored under the "customNotificationSound"
 * preference is read through SettingsManager's shared preferences, parsed, and turned into a
 * Ringtone. It falls back to the system default notification sound when nothing is stored or when
 * the stored URI yields no Ringtone. SettingsManager.initialize must have run first, because the
 * preferences object comes from that instance.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

public class RingtoneHelper {

    public static RingtoneHelper instance = new RingtoneHelper();

    public void showRingtoneSelection(AppCompatActivity activity, final NotificationRecipient notificationRecipient) {
    }

    private Ringtone getDefaultRingtone(Context context) {
        return RingtoneManager.getRingtone(context, getDefaultRingtoneUri());
    }

    private Uri getDefaultRingtoneUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * There are two fallbacks to the default sound: no stored URI at all, or a stored URI that
     * RingtoneManager cannot turn into a Ringtone and returns null for.
     */
    public Ringtone getSelectedRingtone(Context context) {
        Uri currentSelectedUri = getSelectedRingtoneUri();

        if (currentSelectedUri == null) {
            return getDefaultRingtone(context);
        }

        Ringtone currentRingtone = RingtoneManager.getRingtone(context, currentSelectedUri);
        if (currentRingtone != null) {
            return currentRingtone;
        } else {
            return getDefaultRingtone(context);
        }
    }

    /**
     * Returns null instead of a default when the key is absent, so callers can tell an explicit
     * choice from no choice.
     */
    public Uri getSelectedRingtoneUri() {
        SharedPreferences prefs = SettingsManager.instance.getPrefs();
        String currentUri = prefs.getString("customNotificationSound", null);

        LH.log("current " + currentUri);

        if (currentUri == null) {
            return null;
        }

        return Uri.parse(currentUri);
    }

    private void saveSelectedRingtoneUri(Uri selectedUri) {
        try {
            SettingsManager.instance.getPrefs().edit().putString("customNotificationSound", selectedUri.toString()).commit();
        } catch (Exception e) {
        }
    }

}
