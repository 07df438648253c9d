/*
 * Assembles report text for contact-import and login failures, and in sendReport posts a support
 * message with device details as JSON over the network. The two public builders put their pieces
 * into a local StringBuilder. sendReport builds a nested JSON body, adds authorization and
 * device-id headers and sends it asynchronously, and the outcome is only logged.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHelper {

    public static void sendImportContactsCrashReport(Activity activity, String exportText, String[] notKnownOptions) {

        StringBuilder body = new StringBuilder();
        // Body layout: one tab-indented line per unknown format, then three line breaks, then the
        // full export text.
        body.append("Found the following unknown formats:\n\t");

        body.append(TextUtils.join("\n\t", notKnownOptions));

        body.append("\n\n\n");

        body.append(exportText);
    }

    public static void sendFBLoginCrash(Activity activity, String subject, String body, String locale) {

        StringBuilder bodyBuilder = new StringBuilder();

        // Fields appear in the order locale, exception message, then HTML, each separated by a
        // blank line.
        bodyBuilder.append("Locale: ").append(locale).append("\n\n");
        bodyBuilder.append("Exception message: ").append(subject).append("\n\n");
        bodyBuilder.append("Html: ").append(body);
    }


    private static void sendReport(Activity activity, String name, String reason, String subject, String message, String cardId) {
        try{


            // Without connectivity the report is dropped rather than queued.
            if (!Helper.isNetworkAvailable(activity))return;

            JSONObject postRequest = new JSONObject();

            JSONObject device = new JSONObject();
            // versionName comes from the package manager; the NameNotFoundException it may throw
            // is caught below and only printed.
            device.put("app_version_id", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            device.put("name", Build.MODEL);
            device.put("os_version", Integer.toString(Build.VERSION.SDK_INT));

            TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // The "locale" field carries the network country ISO code reported by the telephony
            // service, not a language.
            device.put("locale", tMgr.getNetworkCountryIso());

            postRequest.put("name", name);
            postRequest.put("email", "");
            postRequest.put("reason", reason);
            postRequest.put("subject", subject);
            postRequest.put("message", message);
            postRequest.put("internal", cardId);
            postRequest.put("device", device);

            // The request runs asynchronously at low priority, so this method returns before any
            // response. Both success and failure are only written to the log through LH.log.
            AndroidNetworking.post("https://api.eventnotes.example/messages")
                    .addHeaders("Authorization", "Basic " + ApiHelper.getApiCredentials())
                    .addHeaders("X-Device-Id", SecurityManager.getXDeviceId())
                    .addJSONObjectBody(postRequest)
                    .setPriority(Priority.LOW)
                    .build()
                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                        @Override
                        public void onResponse(Response r) {
                            LH.log("success send");
                        }

                        @Override
                        public void onError(ANError anError) {
                            LH.log("failed send");
                        }
                    });

        } catch (JSONException e) {
            // A JSON error aborts the report before anything is sent, and is only printed.
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void sendCardFeedback(Activity activity, String idsTogether) {
    }

    public static void sendPremiumPurchaseFeedback(Activity activity, String idsTogether) {
    }

}
