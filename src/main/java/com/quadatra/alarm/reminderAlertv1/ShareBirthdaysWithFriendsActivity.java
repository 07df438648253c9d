/*
 * Reuses the event selection screen of ToggleEventsBaseActivity to share birthdays. It lists all
 * cached events and, once send is pressed with at least one selected, exports the selection
 * through ExcelExportManager and closes.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.adapter.SelectEventsListAdapter;
import com.quadatra.alarm.reminderAlertv1.importExport.ExcelExportManager;

public class ShareBirthdaysWithFriendsActivity extends ToggleEventsBaseActivity {

    private MaterialDialog mDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.toolbar_title_share));
    }

    @Override
    protected SelectEventsListAdapter getAdapter() {
        return new SelectEventsListAdapter(this, EventListCache.instance.getAllEventList());
    }

    @Override
    protected void handleSendAndAtLeastOneBirthdaySelected() {
        // The selection comes from the adapter's static selectedEvents. The returned dialog is
        // kept so that onDestroy can dismiss it if it is still showing, because finish follows
        // right away.
        mDialog = new ExcelExportManager(this, SelectEventsListAdapter.selectedEvents).startExportFix();
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }
}
