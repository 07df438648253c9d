/*
 * Receives a CSV file that another app opens with this one, shows a loading dialog and hands the
 * file's URI to ExcelImportManager for import. The activity is also the NotificationRecipient of
 * that import, so an EXCEL_IMPORTED notice clears the event cache and returns to MainActivity
 * after a delay. An intent that is not a VIEW action of type text/csv with a data URI gets an
 * error toast and the same return path.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;
import com.quadatra.alarm.reminderAlertv1.importExport.ExcelImportManager;

public class ImportCSVActivity extends Activity
        implements NotificationRecipient {
    /**
     * Assigned at the start of onCreate; startMain dismisses it, so it must exist before any path
     * can reach startMain.
     */
    private MaterialDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // onCreate is called When an CSV document is received
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        dialog = DialogHelper.showLoader(getString(R.string.dialog_import_csv), this);
        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A null type and any type other than exactly "text/csv" both end in showError.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            if ("text/csv".equals(type)) {
                handleCSVSend(intent); // Handle the CSV file being sent
            } else {
                showError();
            }
        } else {
            showError();
        }
    }

    private void handleCSVSend(Intent intent) {
        if (intent.getData() != null) {
            // This activity is passed twice: as the context and as the recipient whose
            // notifyDataReady is called with the import result.
            new ExcelImportManager(this, intent.getData().getPath(), this).startImport(intent.getData());
        } else {
            showError();
        }
    }

    private void showError() {
        Toast.makeText(this, getString(R.string.excel_import_file_not_found), Toast.LENGTH_LONG).show();
        startMain();
    }

    private void startMain() {
        // Clearing the cache makes MainActivity load the events again, including any that were
        // just imported.
        EventListCache.instance.invalidate();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                // Created inside runOnUiThread, so the Handler is bound to the main thread's
                // looper; it waits 4000 ms before opening MainActivity and finishing this screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 4000);
            }
        });
    }

    @Override
    public void notifyDataReady(NotificationCode notificationCode) {
        // Any other code is ignored, and the loader stays on screen.
        if (NotificationCode.EXCEL_IMPORTED == notificationCode) {
            startMain();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
