/*
 * Base activity that turns a request for Permission values into either an immediate grant callback
 * or a system prompt, then routes the system's answer to permissionsGranted or permissionsDenied
 * by request code. The static methods check which permissions are still missing, treat some as
 * granted by API level, put an explanation dialog before the notification prompt and record that
 * notifications were asked for. checkIfShouldRequestNotificationPermission uses that record to
 * stop asking once the system no longer shows its prompt.
 */
package com.quadatra.alarm.reminderAlertv1.permissions;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

/**
 * Base of the screens that need runtime permissions. A screen asks with
 * requestPermissions(requestCode, permissions) and gets the answer in permissionsGranted(requestCode)
 * or permissionsDenied(requestCode). When everything asked for is already granted, no prompt is
 * shown and permissionsGranted is called at once.
 * <p>
 * The static methods hold the permission logic itself; TutorialActivity (an AppIntro, so it can't
 * extend this class) uses them too.
 */
public abstract class PermissionManagementActivity extends AppCompatActivity {

    /**
     * Request code of the notification permission. Its system prompt is preceded by an explanation.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 111;

    /** plain pref: the notification permission was asked for at least once */
    private static final String NOTIFICATION_PERMISSION_ASKED = "permission_notification_asked";

    /**
     @return TRUE if permission was granted
     */
    public boolean hasPermissions(String[] permissions) {
        // Uses the static check, so permissions granted by API level count as held here too.
        return checkPermissions(this, permissions);
    }

    public String[] createStringArray(Permission... permissions) {
        return toPermissionStrings(permissions);
    }

    public void requestPermissions(int requestCode, Permission[] permissions) {
        // A null onCancel makes cancelling the explanation count as a denial.
        requestPermissions(requestCode, null, permissions);
    }

    /**
     * Like requestPermissions(int, Permission[]), but cancelling the explanation shown before the
     * system prompt runs onCancel instead of permissionsDenied(requestCode).
     */
    public void requestPermissions(int requestCode, Runnable onCancel, Permission[] permissions) {
        String[] permissionsStringArray = createStringArray(permissions);

        // Checking first matters: askForPermissions returns without any callback when nothing is
        // missing, so without this the screen would never hear back.
        if (hasPermissions(permissionsStringArray)) {
            permissionsGranted(requestCode);
            return;
        }

        // Only the missing permissions reach the system; the answer arrives later in
        // onRequestPermissionsResult, not here.
        askForPermissions(this, requestCode, permissionsStringArray,
                onCancel != null ? onCancel : () -> permissionsDenied(requestCode));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was interrupted; that counts as denied.
        if (grantResults.length > 0 && PermissionUtils.verifyPermissions(grantResults)) {
            // verifyPermissions is true only when every result is a grant, so one refusal among
            // several makes the whole request denied.
            permissionsGranted(requestCode);
        } else {
            permissionsDenied(requestCode);
        }
    }

    /**
     * Called with the request code once everything asked for is granted.
     */
    protected abstract void permissionsGranted(int requestCode);

    /**
     * Called with the request code when the user refused. Tells the user that the step needs the
     * permission.
     */
    protected void permissionsDenied(int requestCode) {
        // The notification request gets its own message; every other code shares the general one.
        LH.log("permissions denied for request " + requestCode);
        Toast.makeText(getApplicationContext(),
                requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE ? R.string.permission_error : R.string.permission_denied_general,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for the notification permission (request code 111) if reminders can't be posted
     * without it. Not before the tutorial was shown (it asks itself), and not again once the
     * system stopped showing its prompt ("don't ask again").
     */
    protected void checkIfShouldRequestNotificationPermission() {
        // Below API 33 notifications need no runtime grant, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // Before the tutorial has been shown, the tutorial asks for this itself.
        if (!SettingsManager.instance.getBPref(SettingsManager.Settings.TUTORIAL_SHOWN, false)) {
            return;
        }
        if (hasPermissions(createStringArray(Permission.POST_NOTIFICATION))) {
            return;
        }
        boolean askedBefore = SettingsManager.instance.getBPref(NOTIFICATION_PERMISSION_ASKED, false);
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // "don't ask again"; the stored flag tells the two apart, so only the second case stops
        // here.
        if (askedBefore && !ActivityCompat.shouldShowRequestPermissionRationale(this, Permission.POST_NOTIFICATION.toString())) {
            LH.log("notification permission permanently denied");
            return;
        }
        // Goes through the instance method, so the explanation dialog comes first and cancelling
        // it leads to permissionsDenied.
        requestPermissions(NOTIFICATION_PERMISSION_REQUEST_CODE, new Permission[]{Permission.POST_NOTIFICATION});
    }

    // ----- shared permission logic (also used by TutorialActivity) -----

    public static String[] toPermissionStrings(Permission... permissions) {
        // Keeps the order of the input, so index i of the result matches permissions[i].
        String[] resultArray = new String[permissions.length];

        for (int i = 0; i < permissions.length; i++) {
            resultArray[i] = permissions[i].toString();
        }

        return resultArray;
    }

    /**
     * @return true if every permission is granted. WRITE_EXTERNAL_STORAGE counts as granted from
     * API 30 on (it can't be granted there, and the app only writes its own external files folder),
     * POST_NOTIFICATIONS below API 33 (notifications need no runtime grant there).
     */
    public static boolean checkPermissions(Context context, String[] permissions) {
        // An empty list of permissions counts as all granted.
        return getMissingPermissions(context, permissions).length == 0;
    }

    public static String[] getMissingPermissions(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Permissions granted by API level are never sent to the system, so a request made
            // only of them shows no prompt.
            if (isGrantedByApiLevel(permission)) {
                continue;
            }
            if (!PermissionUtils.hasSelfPermissions(context, permission)) {
                missing.add(permission);
            }
        }
        // An empty result means nothing needs to be asked.
        return missing.toArray(new String[0]);
    }

    private static boolean isGrantedByApiLevel(String permission) {
        if (Permission.WRITE_EXTERNAL_STORAGE.toString().equals(permission)) {
            // From API 30 on this permission counts as granted without a prompt.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        }
        if (Permission.POST_NOTIFICATION.toString().equals(permission)) {
            // Below API 33 notifications are allowed without a runtime grant.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
        }
        return false;
    }

    /**
     * Shows the system prompt for the permissions that are still missing; the result arrives in
     * the activity's onRequestPermissionsResult under requestCode. The notification request (111)
     * is explained first; cancelling that explanation runs onCancel (may be null) and asks nothing.
     */
    public static void askForPermissions(final Activity activity, final int requestCode, String[] permissions, final Runnable onCancel) {
        final String[] missing = getMissingPermissions(activity, permissions);
        // Returns without running onCancel or any result callback; callers that need an answer
        // check for missing permissions first.
        if (missing.length == 0) {
            return;
        }

        // Only the notification request code gets the explanation; every other code goes straight
        // to the system prompt.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // explain the notification permission before asking for it
            new MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.permission_rationale_title))
                    .content(activity.getString(R.string.permission_rationale_notification))
                    .positiveText(R.string.dialog_continue)
                    .negativeText(R.string.dialog_cancel)
                    // The system request starts only after the user accepts the explanation.
                    .onPositive((dialog, which) -> requestFromSystem(activity, requestCode, missing))
                    .onNegative((dialog, which) -> {
                        // onCancel may be null, and then cancelling does nothing more.
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    })
                    .show();
        } else {
            requestFromSystem(activity, requestCode, missing);
        }
    }

    private static void requestFromSystem(Activity activity, int requestCode, String[] permissions) {
        for (String permission : permissions) {
            if (Permission.POST_NOTIFICATION.toString().equals(permission)) {
                // The flag is set before the prompt appears, so it stays set even if the user
                // dismisses the prompt without answering.
                SettingsManager.instance.setPref(NOTIFICATION_PERMISSION_ASKED, true);
            }
        }
        // The result goes to the activity's onRequestPermissionsResult under the same request
        // code.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
