/*
 * Feeds the two main tabs to a ViewPager: the event list at page 0 and the cards at page 1. The
 * event list fragment is created once in the constructor. The card fragment is created on first
 * request, from either getItem or getCardsFragment, and the same instance is reused after that.
 * Page titles come from string resources through the application context.
 */
package com.quadatra.alarm.reminderAlertv1.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.fragments.CardFragment;
import com.quadatra.alarm.reminderAlertv1.fragments.EventListFragment;

public class MainTabAdapter extends FragmentStatePagerAdapter {
    private MainActivity mainActivity;
    private EventListFragment eventListFragment;
    private CardFragment cardFragment;

    public MainTabAdapter(MainActivity mainActivity) {
        // The activity's support FragmentManager hosts the pages.
        super(mainActivity.getSupportFragmentManager());
        this.mainActivity = mainActivity;
        // Created up front, so getEventListFragment returns the same instance before or after the
        // pager asks for page 0.
        this.eventListFragment = new EventListFragment();
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                // Giving page 0 also stores it on the activity, so the activity holds the instance
                // the pager actually shows.
                mainActivity.eventListFragment = eventListFragment;
                return mainActivity.eventListFragment;
            case 1:
                // Lazily created and kept, so getItem and getCardsFragment hand out the same
                // CardFragment.
                if(cardFragment == null)
                    cardFragment = new CardFragment();
                return cardFragment;
            // Any position other than 0 or 1 falls back to the event list.
            default:
                return eventListFragment;
        }
    }

    @Override
    public int getCount() {
        // Two fixed pages: event list and cards.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position)
        {
            case 0:
                return MyApplication.applicationContext.getString(R.string.tab_event_list);
            case 1:
                return MyApplication.applicationContext.getString(R.string.tab_cards);
            // Matches getItem's default, so an unexpected position gets the event list title.
            default:
                return MyApplication.applicationContext.getString(R.string.tab_event_list);
        }
    }

    public EventListFragment getEventListFragment()
    {
        return this.eventListFragment;
    }

    public CardFragment getCardsFragment() {
        if(cardFragment == null)
            cardFragment = new CardFragment();
        return cardFragment;
    }
}
