/*
 * Loads an existing event from the event cache into the shared form and writes the form back to
 * that same event on save. initializeContent restores the name, date, no-year flag, phone contact
 * link and image type. For Facebook-sourced events it also starts a background avatar download,
 * and processSave prefers that downloaded file when it has finished. processSave first adjusts the
 * source and link, then overwrites name, date and image. Finally it updates the database and
 * invalidates the cache.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.contactManagement.ContactImportHelper;
import com.quadatra.alarm.reminderAlertv1.contactManagement.PhoneBook;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.TemporaryEvent;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.util.Calendar;

public class EditEventActivity extends CreateOrEditEventActivity {

    /**
     * Null when the id is missing or not cached; initializeContent then finishes the activity at
     * once.
     */
    private Event eventToEdit;


    @Override
    public void initializeContent() {
        eventToEdit = obtainEventToEdit(getIntent().getExtras());
        if(eventToEdit == null){
            finish();
            return;
        }
        eventType = eventToEdit.getEventType();
        // Notes are hidden while editing, and processSave does not write notes.
        hideNotesSection();
        setName(eventToEdit.getName());
        setDate(DateFormatHelper.copyDate( eventToEdit.getDate() ));
        // A stored year equal to DateFormatHelper.yearWhenNoYearIsSet marks a date saved without a
        // year, so the checkbox is restored.
        if(eventToEdit.getDate().get(Calendar.YEAR) == DateFormatHelper.yearWhenNoYearIsSet){
            saveWithoutYear.setChecked(true);
        }
        if(Source.PHONEBOOK == eventToEdit.getSource() || Source.FACEBOOK_WITH_PHONE_CONTACT == eventToEdit.getSource()){
            // The contact is rebuilt from the stored source id, which serves both as the contact
            // id and for looking up the current photo.
            connectedContact = new TemporaryEvent(eventToEdit.getName(), eventToEdit.getSourceId(), getCurrentProfileImageUri(eventToEdit.getSourceId()), null, eventToEdit.getDate());
        }
        // Phone book and custom images restore their parsed path into the matching field; Facebook
        // and no-image only restore the type.
        switch (eventToEdit.getImageType()){
            case IMPORTED_FROM_PHONEBOOK:
                selectedImageType = ImageType.IMPORTED_FROM_PHONEBOOK;
                currentlyConnectedPhoneContactAvatar = Uri.parse(eventToEdit.getImagePath());
                break;
            case CUSTOM_IMAGE:
                selectedImageType = ImageType.CUSTOM_IMAGE;
                customAvatar = Uri.parse(eventToEdit.getImagePath());
                break;
            case FACEBOOK_IMAGE:
                selectedImageType = ImageType.FACEBOOK_IMAGE;
                break;
            case NO_IMAGE_SET:
                selectedImageType = ImageType.NO_IMAGE_SET;
                break;
            default:
                break;
        }
        // The stored path becomes the fallback, while a fresh avatar is downloaded.
        if(Source.FACEBOOK == eventToEdit.getSource() || Source.FACEBOOK_WITH_PHONE_CONTACT == eventToEdit.getSource()){
            defaultFacebookUri = Uri.parse(eventToEdit.getImagePath());
            loadFacebookImage();
        }
        refreshEventAvatar();
        initializeConnectButton();
        adaptForEventType(eventToEdit.getEventType());
        setTitle(getString(eventToEdit.getEventType() == EventType.BIRTHDAY ? R.string.toolbar_title_edit_birthday : R.string.toolbar_title_edit_anniversary));
        changeNameLabelIcon(eventToEdit.getEventType());
    }

    private void hideNotesSection() {
        notesChipGroup.setVisibility(View.GONE);
        addChipBtn.setVisibility(View.GONE);
        notesLabel.setVisibility(View.GONE);
    }

    /**
     * Downloads the avatar into the birthdays folder as "fb_image_<id>.jpg", so Facebook id 100
     * gives ".../fb_image_100.jpg". Only a completed download sets
     * facebookAvatarLoadedFromInternet; a failure leaves it unset, so saving uses
     * defaultFacebookUri.
     */
    private void loadFacebookImage(){
        Uri imageUrl = Uri.parse(FacebookHelper.getAvatarUrl(eventToEdit.getFacebookSourceId()));
        Uri destination = Uri.parse(FileHelper.getBirthdaysFolderPath()+"/fb_image_"+eventToEdit.getFacebookSourceId()+".jpg");
        DownloadRequest request = new DownloadRequest(imageUrl)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destination)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                        facebookAvatarLoadedFromInternet = destination;
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {}

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {}
                });
        ThinDownloadManager downloadManager = new ThinDownloadManager();
        downloadManager.add(request);
    }

    private void initializeConnectButton(){
        // Linked events hide the connect button and show the contact's name instead.
        if(Source.PHONEBOOK == eventToEdit.getSource() || Source.FACEBOOK_WITH_PHONE_CONTACT == eventToEdit.getSource()){
            toggleConnectButton(false);
            connectedContactInformationLayout.setVisibility(View.VISIBLE);
            updateConnectedContactInformationLayout(connectedContact.getName());
        }
        else{
            toggleConnectButton(true);
        }
    }

    private Uri getCurrentProfileImageUri(String phoneBookId){
        return ContactImportHelper.getPhotoUriById(getApplicationContext(), phoneBookId);
    }

    @Override
    protected void disconnectConnectedContact() {
        super.disconnectConnectedContact();
    }

    @Override
    public void processSave() {
        if(requiredFieldsSet()){
            // Source changes on save. LOCALLY_CREATED plus a contact becomes PHONEBOOK. FACEBOOK
            // plus a contact becomes FACEBOOK_WITH_PHONE_CONTACT. PHONEBOOK without a contact
            // becomes LOCALLY_CREATED. FACEBOOK_WITH_PHONE_CONTACT without a contact becomes
            // FACEBOOK. A phone link moved to another contact takes that contact's id and
            // information. Every other combination keeps its source.
            if(eventToEdit.getSource() == Source.LOCALLY_CREATED && connectedContact != null){//save phonebook link
                eventToEdit.setSource(Source.PHONEBOOK);
                eventToEdit.setSourceId(connectedContact.getId());
                eventToEdit.setContactInformation(PhoneBook.getContactInformation(connectedContact, getApplicationContext()));
            }
            else if(eventToEdit.getSource() == Source.FACEBOOK && connectedContact != null){//link fb entry + phonebook contact
                eventToEdit.setSource(Source.FACEBOOK_WITH_PHONE_CONTACT);
                String facebookId = eventToEdit.getFacebookSourceId();
                String sourceId = connectedContact.getId()+"##!##"+facebookId;
                eventToEdit.setSourceId(sourceId);
                eventToEdit.setContactInformation(PhoneBook.getContactInformation(connectedContact, getApplicationContext()));
            }
            else if(eventToEdit.getSource() == Source.PHONEBOOK && connectedContact == null){//removed phonebook link
                eventToEdit.setSource(Source.LOCALLY_CREATED);
                eventToEdit.setContactInformation("");
            }
            else if(eventToEdit.getSource() == Source.FACEBOOK_WITH_PHONE_CONTACT && connectedContact == null){//removed phone link from fb contact
                eventToEdit.setSource(Source.FACEBOOK);
                eventToEdit.setContactInformation("");
                eventToEdit.setSourceId(eventToEdit.getFacebookSourceId());
            }
            else if((eventToEdit.getSource() == Source.PHONEBOOK || eventToEdit.getSource() == Source.FACEBOOK_WITH_PHONE_CONTACT) && connectedContact != null && !connectedContact.getId().equals(eventToEdit.getSourceId())){//phone link moved to another contact
                eventToEdit.setSourceId(eventToEdit.getSource() == Source.PHONEBOOK ? connectedContact.getId() : connectedContact.getId()+"##!##"+eventToEdit.getFacebookSourceId());
                eventToEdit.setContactInformation(PhoneBook.getContactInformation(connectedContact, getApplicationContext()));
            }

            // Name and date are written on every save; updateDateUniformed runs after the new date
            // is set.
            eventToEdit.setName(getName());
            eventToEdit.setDate(handleNoYearSet());
            eventToEdit.updateDateUniformed();
            eventToEdit.setImageType(selectedImageType);
            // Phone book and custom images are copied to get a path. Facebook images use the
            // downloaded file if one exists, otherwise the stored path. Any other type clears the
            // path.
            if(ImageType.IMPORTED_FROM_PHONEBOOK == selectedImageType || ImageType.CUSTOM_IMAGE == selectedImageType){
                eventToEdit.setImagePath(copyImageAndGetImagePath());
            }
            else if(ImageType.FACEBOOK_IMAGE == selectedImageType){
                if(facebookAvatarLoadedFromInternet != null)
                    eventToEdit.setImagePath(facebookAvatarLoadedFromInternet.getPath());
                else
                    eventToEdit.setImagePath(defaultFacebookUri.getPath());
            }
            else{
                eventToEdit.setImagePath("");
            }
            // The database is updated before the cache is invalidated and before super.processSave
            // runs.
            eventToEdit.updateEditScreenChangesInDatabase();
            EventListCache.instance.invalidate();
            super.processSave();
            finish();
        }
        else{
            showPleaseFillInAllFieldsDialog(eventToEdit.getEventType());
        }
    }

    /**
     * Returns null when there are no extras, the "eventToUpdateId" key is absent, or the cache has
     * no event with that id.
     */
    private Event obtainEventToEdit(Bundle extras){
        Event event = null;
        if(extras!=null){
            if(extras.containsKey("eventToUpdateId")){
                int eventId = extras.getInt("eventToUpdateId");
                event = EventListCache.instance.getEventById(eventId);
            }
        }
        return event;
    }

    @Override
    protected void processEditImageClicked() {
        // Facebook-sourced events need a network connection before the image can be edited; when
        // the check fails, the method returns without calling the superclass.
        if(eventToEdit.getSource() == Source.FACEBOOK || eventToEdit.getSource() == Source.FACEBOOK_WITH_PHONE_CONTACT) {
            if(!Helper.isNetworkAvailableIfNotShowDialog(getApplicationContext(), true, this)){
                return;
            }
        }
        super.processEditImageClicked();
    }
}
