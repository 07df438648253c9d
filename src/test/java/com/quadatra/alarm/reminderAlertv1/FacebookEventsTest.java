/*
 * Covers the Facebook birthday flows end to end in Robolectric. A MockWebServer over HTTPS serves
 * an iCalendar feed that FacebookImportManager imports into the main list.
 * ToggleFacebookEventsActivity switches deselected events off, and
 * ConnectEventsWithPhoneBookActivity merges an event with a picked phone-book contact. Events are
 * seeded with saveFacebookEvent and read back by source id through EventDao, while waitFor polls
 * until asynchronous results appear. The TLS setup sets JVM-wide system properties, which stay set
 * for any later test in the same JVM.
 */
package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.contactManagement.FacebookImportManager;
import com.quadatra.alarm.reminderAlertv1.contactManagement.PhoneBookTest;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** J12: the birthday feed import (its dialog is off: FacebookHelper.isImportNOTWorking), the toggle and connect screens. */
public class FacebookEventsTest extends AppTestBase {

    @Test
    public void birthdayFeedImportListsItsBirthdaysAsFacebookEvents() throws Exception {
        try (MockWebServer feed = new MockWebServer()) {
            feed.useHttps(trustedTls().getSocketFactory(), false); // a webcal link is fetched over https
            // The feed holds one all-day VEVENT whose UID carries the id after a leading "b"; the
            // import is expected to store 100042 as the source id and to mark the date as having
            // no year.
            feed.enqueue(new MockResponse().setBody("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART;VALUE=DATE:20250517\r\n"
                    + "SUMMARY:Anna Berg\r\nUID:b100042@facebook.com\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            // The mock server only answers https, so the URL's scheme is swapped for webcal to
            // exercise the importer's own handling of that scheme.
            FacebookImportManager.startImport(main, main.eventListFragment, feed.url("/birthdays.ics").toString().replace("https:", "webcal:"));

            RecyclerView list = main.eventListFragment.getView().findViewById(R.id.event_list_recycler);
            // The test polls until the list adapter shows the single imported row before querying
            // the database; querying earlier could find nothing.
            waitFor(() -> list.getAdapter().getItemCount() == 1);
            Event anna = EventDao.getFacebookEventsBySourceId("100042").get(0);
            assertEquals("Anna Berg", anna.getName());
            assertEquals(Source.FACEBOOK, anna.getSource());
            assertTrue(anna.hasNoYear());
        }
    }

    @Test
    public void deselectedEventIsSwitchedOff() {
        saveFacebookEvent("Anna", "100042");
        saveFacebookEvent("Ben", "100043");
        ToggleFacebookEventsActivity toggle = Robolectric.buildActivity(ToggleFacebookEventsActivity.class).setup().get();

        // Clicking a row deselects it; only Anna is clicked, so Ben must stay activated.
        row(toggle, "Anna").performClick();
        shadowOf(toggle).clickMenuItem(R.id.toolbar_send);

        waitFor(toggle::isFinishing);
        assertFalse(EventDao.getFacebookEventsBySourceId("100042").get(0).isActivated());
        assertTrue(EventDao.getFacebookEventsBySourceId("100043").get(0).isActivated());
        // After saving, the toggle screen moves on to the phone-book connect screen.
        assertEquals(ConnectEventsWithPhoneBookActivity.class.getName(), shadowOf(toggle).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectedEventTakesTheCombinedSourceIdPhotoAndBirthdayOfTheContact() throws IOException {
        PhoneBookTest.Contacts.register();
        PhoneBookTest.Contacts.add(7, "Anna Berg", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, "1990-05-17");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        saveFacebookEvent("Anna", "100042");
        ConnectEventsWithPhoneBookActivity connect = Robolectric.buildActivity(ConnectEventsWithPhoneBookActivity.class).setup().get();

        // Tapping a row starts an ACTION_PICK for a contact, which is answered with contact 7's
        // content URI.
        row(connect, "Anna").performClick();
        Intent pick = shadowOf(connect).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(connect).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        shadowOf(connect).clickMenuItem(R.id.toolbar_send);

        waitFor(connect::isFinishing);
        Event anna = EventDao.getFacebookEventsBySourceId("100042").get(0);
        assertEquals(Source.FACEBOOK_WITH_PHONE_CONTACT, anna.getSource());
        // The combined source id joins the phone contact id and the Facebook id with "##!##",
        // phone id first.
        assertEquals("7##!##100042", anna.getAssembledSourceId());
        // The date is taken from the contact's birthday and replaces the date the event was seeded
        // with.
        assertEquals("1990-05-17", Helper.getSimpleDate(anna.getDate()));
        assertEquals(ImageType.IMPORTED_FROM_PHONEBOOK, anna.getImageType());
        assertEquals(MainActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    /** A TLS context with the key of feed.p12, whose certificate the app's http client trusts from here on. */
    private static SSLContext trustedTls() throws Exception {
        // The same PKCS12 file serves as the client trust store through system properties and as
        // the server's key store below.
        String keyStore = FacebookEventsTest.class.getResource("/feed.p12").getPath();
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; passing null for the trust managers and the random source
        // selects the defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    /** An imported Facebook birthday with its downloaded picture (so no picture is fetched again). */
    private void saveFacebookEvent(String name, String facebookId) {
        // The file name follows fb_image_<id>.jpg in the birthdays folder; one byte is written so
        // that the file exists and is not empty.
        String picture = FileHelper.getBirthdaysFolderPath() + "/fb_image_" + facebookId + ".jpg";
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(1);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        EventDao.saveEventToDatabase(app, Event.getBluePrint(name, EventType.BIRTHDAY, inDays(3, 9999), picture,
                ImageType.FACEBOOK_IMAGE, false, Source.FACEBOOK, facebookId, ""));
    }

    private static View row(Activity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.event_list);
        // A RecyclerView creates no child rows until it is measured and laid out; the 1000 by 5000
        // box is large enough for the few seeded rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowName = list.getChildAt(i).findViewById(R.id.tv_event_name);
            if (rowName.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Failing with the name makes a missing row clear, instead of a null pointer on the click.
        throw new AssertionError(name + " is not listed");
    }
}
