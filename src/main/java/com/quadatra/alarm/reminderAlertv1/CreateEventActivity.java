/*
 * Fills the shared create-or-edit form for a new birthday or anniversary and saves it as a new
 * event. initializeContent clears the form, sets up contact suggestions when allowed, and adapts
 * the screen to the event type taken from the intent. processSave builds the event with source
 * PHONEBOOK when a contact is connected, or LOCALLY_CREATED otherwise. It then stores the event,
 * invalidates the event cache and closes the screen.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.contactManagement.PhoneBook;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.permissions.Permission;

import java.util.GregorianCalendar;

public class CreateEventActivity extends CreateOrEditEventActivity{

    /**
     * Type being created, read from the intent extras; it is also copied into the inherited
     * eventType.
     */
    EventType eventToCreateType;

    @Override
    public void initializeContent() {
        setName(null);
        setDate(null);
        toggleConnectButton(true);
        // Suggestions need the setting (default true) and READ_CONTACTS together. With the setting
        // on but the permission missing, the permission is requested with code 102. With the
        // setting off, neither happens.
        boolean suggestFromContacts = SettingsManager.instance.getBPref(SettingsManager.Settings.SUGGEST_FROM_PHONE_BOOK, true);
        boolean arePermissionsGranted = hasPermissions(createStringArray(Permission.READ_CONTACTS));
        if(suggestFromContacts && arePermissionsGranted){
            initializeContactSuggestions();
        }
        else if (suggestFromContacts && !arePermissionsGranted){
            requestPermissions(102, new Permission[]{Permission.READ_CONTACTS});
        }

        eventToCreateType = obtainEventToCreateType(getIntent().getExtras());
        eventType = eventToCreateType;
        adaptForEventType(eventToCreateType);
        setTitle(getString(eventToCreateType == EventType.BIRTHDAY ? R.string.toolbar_title_new_birthday : R.string.toolbar_title_new_anniversary));
        changeNameLabelIcon(eventToCreateType);
    }

    @Override
    public void processSave() {
        if(requiredFieldsSet()){
            GregorianCalendar date = handleNoYearSet();
            Event eventToSave;
            // A connected contact supplies the source id and the contact information; without one,
            // both are empty strings.
            if(connectedContact != null){
                eventToSave = Event.getBluePrint(getName(), eventToCreateType, date, copyImageAndGetImagePath(), selectedImageType, false,
                        Source.PHONEBOOK, connectedContact.getId(), PhoneBook.getContactInformation(connectedContact, getApplicationContext()));
            }
            else{
                eventToSave = Event.getBluePrint(getName(), eventToCreateType, date, copyImageAndGetImagePath(), selectedImageType, false,
                        Source.LOCALLY_CREATED, "", "");
            }
            // Notes are attached only when the JSON is non-empty.
            if (!notesJson.isEmpty()) {
                eventToSave.setNotes(notesJson);
            }
            EventDao.saveEventToDatabase(this, eventToSave);
            // The event is stored before super.processSave runs and before the cache is
            // invalidated.
            super.processSave();
            EventListCache.instance.invalidate();
            MainActivity.JUST_ADDED_MANUALLY_CONTACT = true;
            finish();
        }
        else{
            showPleaseFillInAllFieldsDialog(eventToCreateType);
        }
    }

    private void showDialog(String message){
        new MaterialDialog.Builder(this).title("Name ung\u00fcltig").content(message).positiveText(R.string.dialog_okay).show();
    }

    /**
     * Falls back to BIRTHDAY when there are no extras or the "eventToCreateType" key is absent.
     */
    private EventType obtainEventToCreateType(Bundle extras){
        if(extras!=null) {
            if (extras.containsKey("eventToCreateType")) {
                return EventType.getFromId(extras.getInt("eventToCreateType"));
            }
        }
        return EventType.BIRTHDAY;
    }

}
