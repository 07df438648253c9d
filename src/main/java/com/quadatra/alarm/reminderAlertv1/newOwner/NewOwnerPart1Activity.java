/*
 * First information screen of the new-owner flow, opened from NewOwnerDialog. One button logs an
 * event and moves on to NewOwnerPart2Activity. The other button, the toolbar's up arrow and the
 * back key all log or route through goBackToApp, which returns to MainActivity. An event is logged
 * whenever the screen is shown.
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

public class NewOwnerPart1Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_owner_part1);

        AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "no_part1_shown");

        initializeToolbar();
        initializeViews();
    }

    private void initializeToolbar() {
        Toolbar toolbar =  findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.new_owner_part1_headline));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initializeViews() {
        findViewById(R.id.btn_use_right_of_objection).setOnClickListener(view -> {
            AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "no_part1_object");
            // Finishing before starting part 2 removes this screen from the back stack, so leaving
            // part 2 does not return here.
            finish();
            startActivity(new Intent(getApplicationContext(), NewOwnerPart2Activity.class));
        });

        findViewById(R.id.btn_go_to_app).setOnClickListener(view -> {
            AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "no_part1_continue");
            goBackToApp();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up arrow is handled like the continue button, apart from not logging an event.
            case android.R.id.home:
                goBackToApp();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and clears the activities
     * above it in the task, instead of stacking a new copy on top.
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
