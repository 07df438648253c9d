/*
 * Builds email intents and hands them to the system to send. startMailSelection reads an event's
 * contact JSON: with one address it goes straight to startMail, with several it first shows a
 * picker, and with none it does nothing. startMail may attach an image through the app's
 * FileProvider. The feedback overloads all lead to the three-argument version, which puts app and
 * device details into the subject; the cancellation and translation mails use fixed addresses from
 * resources.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailHelper {


    /**
     * The contact JSON must map the key named by json_mail_addresses to an array of objects, each
     * with an "address" string; any JSONException, including a missing key, ends silently without
     * a mail.
     */
    public static void startMailSelection(final Event event, final Activity activity, final String imageFilePath){
        try {
            JSONObject contactInfo = new JSONObject(event.getContactInformation());
            final JSONArray addresses = (JSONArray) contactInfo.get(activity.getString(R.string.json_mail_addresses));
            if (addresses.length() == 0){
                return;
            } else if (addresses.length() == 1){
                startMail(((JSONObject) addresses.get(0)).getString("address"), activity, imageFilePath);
            } else {
                // The picker lists the addresses in array order, so the selected index maps back
                // to the same array entry.
                new MaterialDialog.Builder(activity)
                        .title(R.string.detail_contact_which_mail)
                        .items(getMailLabels(addresses))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                try {
                                    startMail(((JSONObject) addresses.get(which)).getString("address"), activity, imageFilePath);
                                } catch (JSONException e){

                                }
                            }
                        })
                        .show();
            }
        } catch (JSONException e){
            return;
        }

    }

    private static void startMail(String mailAddress, Activity activity, String imageFilePath) {
        String subject = activity.getString(R.string.detail_contact_mail_subject);
        String text = activity.getString(R.string.birthday_mail_body);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // The message/rfc822 type steers the chooser toward mail-capable apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (imageFilePath != null) {
            // Another app may read the file only through the app's FileProvider.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.quadatra.alarm.reminderAlertv1.provider", new File(imageFilePath)));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_mail_chooser)));
    }

    /**
     * The labels are the raw addresses, and label i matches array entry i.
     */
    private static String[] getMailLabels(final JSONArray addresses) throws JSONException {
        String labels[] = new String[addresses.length()];

        for (int i = 0; i < addresses.length();i++){
            labels[i] = ((JSONObject) addresses.get(i)).getString("address");
        }

        return labels;
    }


    /**
     * Sends feedback with an empty body and an empty rate reason.
     */
    public static void createFeedbackMail(Activity activity) {
        createFeedbackMail(activity, "");
    }


    public static void createFeedbackMail(Activity activity, String body){
        createFeedbackMail(activity, body, "");
    }

    public static void createFeedbackMail(Activity activity, String body, String rateReason){
        final String address = activity.getString(R.string.feedback_mail);
        // The six slots are the version name, phone model, SDK level, network country code, a
        // fixed "-" for language, and "P" or "-" for premium; a slot whose lookup fails stays "".
        final String[] data = {"", "", "", "", "", ""};
        try {
            //version name
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            data[0] = pInfo.versionName;
        } catch (Exception e) { }
        //phone model
        data[1] = Build.MODEL;
        //os version code
        data[2] = Integer.toString(Build.VERSION.SDK_INT);
        //countryCode
        final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        data[3] = tm.getNetworkCountryIso();
        //language code
        data[4] = "-";
        //premiumStatus
        boolean premium = PremiumManager.isPremiumUnlocked();
        data[5] = premium ? "P" : "-";

        
        // The subject resource is filled with the six values in order, then rateReason and a
        // closing ")" are appended, e.g. with an empty reason it is the formatted text followed by
        // ")".
        String subject = String.format(activity.getString(R.string.feedback_mail_subject), data[0], data[1], data[2], data[3], data[4], data[5]);
        subject += rateReason;
        subject += ")";

        final Intent emailIntent = new  Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Sends a mail with only a subject and no body text.
     */
    public static void createCancelEmail(Activity activity){
        final String address = activity.getString(R.string.cancel_mail);
        final String subject = activity.getString(R.string.new_owner_part2_support_subject);

        final Intent emailIntent = new  Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(emailIntent, ""));
    }

    public static void createTranslationMail(Activity activity) {
        // Both values come from the application context's locale, e.g. language code "de" gives
        // "[DE]" in the subject and its display name goes into the body.
        final String language = MyApplication.applicationContext.getResources().getConfiguration().locale.getLanguage();
        final String language2 = MyApplication.applicationContext.getResources().getConfiguration().locale.getDisplayLanguage();
        final String address = activity.getString(R.string.feedback_mail);
        final String subject = "Translate Birthdays [" + language.toUpperCase() + "]";

        final String body = "Hello!\n\n I would like to help translating Birthdays into my native language (" + language2 + ")" +
                "\n\nMy name is:\nMy age is:\n\nPlease contact me.\n\nBest wishes!";

        final Uri mailTo = Uri.parse("mailto:" + address);
        // ACTION_SENDTO with a mailto: URI lets only mail apps handle it, and the intent is
        // started without a chooser.
        final Intent emailIntent = new  Intent(Intent.ACTION_SENDTO, mailTo);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(emailIntent);
    }

}
