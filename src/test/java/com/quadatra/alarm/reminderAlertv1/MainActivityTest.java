package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quadatra.alarm.reminderAlertv1.fragments.EventListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.GregorianCalendar;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheBirthdaysTabWithTheSavedEvents() {
        saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        saveBirthday("Emil", new GregorianCalendar(1991, 6, 9));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BottomNavigationView bottomNavigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.navigation_birthdays, bottomNavigation.getSelectedItemId());
        EventListFragment list = activity.eventListFragment;
        assertTrue(list.isVisible());
        RecyclerView recyclerView = list.getView().findViewById(R.id.event_list_recycler);
        assertEquals(2, recyclerView.getAdapter().getItemCount());
    }
}
