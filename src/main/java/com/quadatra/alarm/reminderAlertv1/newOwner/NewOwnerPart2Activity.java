/*
 * Second screen of the new-owner flow, reached from NewOwnerPart1Activity's objection button. One
 * button logs an event and hands off to MailHelper.createCancelEmail to contact support. The other
 * button, the up arrow and the back key all return to MainActivity through goBackToApp.
 */
package com.quadatra.alarm.reminderAlertv1.newOwner;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.MailHelper;

public class NewOwnerPart2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_owner_part2);

        AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "no_part2_shown");

        initializeToolbar();
        initializeViews();
    }

    private void initializeToolbar() {
        Toolbar toolbar =  findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.new_owner_part2_headline));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initializeViews() {
        findViewById(R.id.btn_contact_support).setOnClickListener(view -> {
            AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "no_part2_support");
            // Unlike the continue button, this does not finish the screen, so the user comes back
            // here after the mail step.
            MailHelper.createCancelEmail(this);
        });
        findViewById(R.id.btn_go_to_app).setOnClickListener(view -> {
            AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "no_part2_continue");
            goBackToApp();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up arrow goes back the same way as the continue button but logs no event.
            case android.R.id.home:
                goBackToApp();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Same return path as in part 1: finish this screen and bring MainActivity forward with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void goBackToApp() {
        finish();
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        goBackToApp();
    }
}
