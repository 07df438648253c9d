/*
 * Screen of seven buttons, each opening one dialog from DialogHelper or NewOwnerDialog so it can
 * be looked at by hand. Up and back both close the screen through Helper.finishActivity.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;
import com.quadatra.alarm.reminderAlertv1.newOwner.NewOwnerDialog;

public class DialogTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_test);

        initializeToolbar();
        initializeViews();
    }

    private void initializeToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Dialog test");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Each button id maps to exactly one dialog call; adding a button needs a matching view in
     * activity_dialog_test.
     */
    private void initializeViews(){
        findViewById(R.id.btn_1).setOnClickListener(view ->
                NewOwnerDialog.show(this));

        findViewById(R.id.btn_2).setOnClickListener(view ->
                DialogHelper.showShareDialog(this));

        findViewById(R.id.btn_3).setOnClickListener(view ->
                DialogHelper.showLoader("Test", this , true));

        // The same dialog_okay string fills the title, message and button.
        findViewById(R.id.btn_4).setOnClickListener(view ->
                DialogHelper.showMessageDialog(this, R.string.dialog_okay, R.string.dialog_okay, R.string.dialog_okay));

        // Passes the static analytics object held by MainActivity.
        findViewById(R.id.btn_5).setOnClickListener(view ->
                DialogHelper.showAnalyticsAgreementRational(this, MainActivity.analytics));

        findViewById(R.id.btn_6).setOnClickListener(view ->
                DialogHelper.showAndroidSAlarmPermissionRevokedDialog(this));

        findViewById(R.id.btn_7).setOnClickListener(view ->
                DialogHelper.showDisableHibernationDialog(this));
    }

    /**
     * Only Up is handled here; every other menu item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Helper.finishActivity(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Helper.finishActivity(this);
    }
}
