/*
 * Opens the event edit screen once storage access is held, plus contacts access for phonebook
 * events. If those permissions are missing, it asks for them under request code 105. After the
 * grant, openEditScreenPermissionGranted launches the screen, passing the event id as an intent
 * extra.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quadatra.alarm.reminderAlertv1.EditEventActivity;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.permissions.Permission;
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity;

public class EditEventActivityHelper {

    public static int eventToEditId;

    public static void processOpenEditScreenButtonClicked(PermissionManagementActivity permissionManagementActivity, Event event){
        //determine permissions

        Permission[] permissions = new Permission[]{Permission.WRITE_EXTERNAL_STORAGE};

        // Phonebook events also need READ_CONTACTS, so the array is replaced with both entries;
        // every other source needs only storage.
        if(event.getSource() == Source.PHONEBOOK)
            permissions = new Permission[]{Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_CONTACTS};

        if(permissionManagementActivity.hasPermissions(permissionManagementActivity.createStringArray(permissions)))
            openEditScreen(permissionManagementActivity, event);
        else
            permissionManagementActivity.requestPermissions(105, permissions);
    }

    public static void openEditScreenPermissionGranted(Activity activity, Event event){
        // A null event is ignored, so no edit screen opens.
        if(event != null)
            openEditScreen(activity, event);
    }

    private static void openEditScreen(Activity activity, Event event){
        //open view
        Intent i = new Intent(activity.getApplicationContext(), EditEventActivity.class);

        Bundle b = new Bundle();
        // Only the id is passed, not the event, and this key has to match the one the edit screen
        // reads.
        b.putInt("eventToUpdateId", event.getId());
        i.putExtras(b);
        activity.startActivity(i);
    }
}
