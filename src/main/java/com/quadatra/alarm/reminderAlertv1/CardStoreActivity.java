/*
 * Hosts the card store for one event. It puts a CardFragment into the content area under a tag,
 * flags it as opened from the event detail page, and logs the opening once per fresh start. The
 * toolbar shows the event's name from CardTemplateCache as a subtitle. Both the fragment and the
 * toolbar read the same shared cache, so currentCardEvent must be set before this screen starts.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplateCache;
import com.quadatra.alarm.reminderAlertv1.fragments.CardFragment;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

/**
 * The card store opened from an event's detail page, for the event in
 * CardTemplateCache.currentCardEvent. It shows the same CardFragment as the Cards tab, marked as
 * coming from the detail page so the chosen card keeps that event and follow-up action.
 */
public class CardStoreActivity extends AppCompatActivity {

    /**
     * Lets onCreate find the fragment the fragment manager restored after a configuration change,
     * instead of adding a second copy on top.
     */
    private static final String CARD_FRAGMENT_TAG = "cardFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_store);
        initializeToolbar();

        // A recreated screen gets its fragment back from the fragment manager, but the flag is not
        // saved with it, so it is set on either path.
        Fragment existing = getSupportFragmentManager().findFragmentByTag(CARD_FRAGMENT_TAG);
        if (existing instanceof CardFragment) {
            ((CardFragment) existing).setFromEventDetailPage(true);
        } else {
            // Only a fresh start creates the fragment; replace clears anything else in the content
            // area first.
            CardFragment cardFragment = new CardFragment();
            cardFragment.setFromEventDetailPage(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.card_store_content, cardFragment, CARD_FRAGMENT_TAG)
                    .commit();
        }

        // A recreated screen has a saved state, so rotation does not count as a second opening.
        if (savedInstanceState == null) {
            AnalyticsHelper.logCardsActivityOpened(FirebaseAnalytics.getInstance(this), CardTemplateCache.instance.actionAfterwards);
        }
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.Cards);
        // Without an event the toolbar shows only the title.
        if (CardTemplateCache.instance.currentCardEvent != null) {
            toolbar.setSubtitle(CardTemplateCache.instance.currentCardEvent.getName());
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SettingsManager.instance.colorActivityWithAppColor(this, toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes instead of navigating up, so the event detail page that opened the store
            // comes back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
