/*
 * Holds two event utilities. The first is a background job that recomputes and saves the date of
 * every cached event, then restarts the main screen. The second builds the sentence about one
 * event's next occurrence. That sentence comes from one of twelve string resources, chosen by
 * whether the event has a year, whether it is a birthday, and whether it falls today, tomorrow or
 * later.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

public class EventHelper {

    /**
     * Shows a loader, then does the database work off the UI thread; afterwards the calling
     * activity is finished and a new main screen is started, so callers should expect to lose
     * their activity.
     */
    public static void repairOrder(Activity activity){
        MaterialDialog loader = DialogHelper.showLoader(activity.getString(R.string.dialog_loader_repair_order), activity);

        new Thread(new Runnable() {
            @Override
            public void run() {

                for (Event e : EventListCache.instance.getAllEventList()){
                    // Each event recomputes its date from its own current date and is written back
                    // immediately, before the next event is handled.
                    e.recalculateDateUniformed(e.getDate());
                    e.updateEditScreenChangesInDatabase();
                }
                // Runs once, only after every event in the list has been recalculated and saved.
                EventListCache.instance.invalidate();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dialogs may only be touched on the UI thread, hence the post from the
                        // worker thread.
                        loader.dismiss();
                    }
                });

                // A fresh MainActivity is started and this one finished, so the repaired events
                // are shown on a new screen.
                Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
                activity.startActivity(i);
                activity.finish();
            }
        }).start();
    }

    public static String getDateInformation(Context context, Event event){

        // Abbreviated weekday of the next occurrence; a period is appended only when the formatted
        // text lacks one, so "Mon" becomes "Mon." while "Mo." is left as is.
        String weekDay = DateFormatHelper.formatDate(event.getNextDateOccurrence(), "EEE");
        if(!weekDay.endsWith("."))
            weekDay +=".";

        //information for no year
        if(event.hasNoYear()) {
            // Without a year no age is known, so these strings take at most the remaining days and
            // the weekday.
            if (EventType.BIRTHDAY == event.getEventType()) {
                if (event.isDateOccurenceToday()) {
                    return String.format(context.getString(R.string.detail_information_birthday_no_year_set_today));
                } else if (1 == event.getRemainingDaysTillNextDateOccurrence()) {
                    return String.format(context.getString(R.string.detail_information_birthday_no_year_set_tomorrow));
                }  else {
                    return String.format(context.getString(R.string.detail_information_birthday_no_year_set),
                            event.getRemainingDaysTillNextDateOccurrence(),
                            weekDay);
                }
            }
            else {
            //event type not birthday
                if (event.isDateOccurenceToday()) {
                    return String.format(context.getString(R.string.detail_information_anniversary_no_year_set_today));
                } else if (1 == event.getRemainingDaysTillNextDateOccurrence()) {
                    return String.format(context.getString(R.string.detail_information_anniversary_no_year_set_tomorrow));
                }  else {
                    return String.format(context.getString(R.string.detail_information_anniversary_no_year_set),
                            event.getRemainingDaysTillNextDateOccurrence(),
                            weekDay);
                }
            }
        }
        else {
            //information for event with a year set
            if (EventType.BIRTHDAY == event.getEventType()) {
                // With a year set, every string here also takes getNextBirthdayAge as its first
                // argument.
                if (event.isDateOccurenceToday()) {
                    return String.format(context.getString(R.string.detail_information_birthday_year_set_today),
                            event.getNextBirthdayAge());
                } else if (1 == event.getRemainingDaysTillNextDateOccurrence()) {
                    return String.format(context.getString(R.string.detail_information_birthday_year_set_tomorrow),
                            event.getNextBirthdayAge());
                }  else {
                    return String.format(context.getString(R.string.detail_information_birthday_year_set),
                            event.getNextBirthdayAge(),
                            event.getRemainingDaysTillNextDateOccurrence(),
                            weekDay);
                }
            }
            else {
               // Non-birthday events also pass getNextBirthdayAge as the count in the anniversary
               // wording.
               if (event.isDateOccurenceToday()) {
                    return String.format(context.getString(R.string.detail_information_anniversary_year_set_today),
                            event.getNextBirthdayAge());
                } else if (1 == event.getRemainingDaysTillNextDateOccurrence()) {
                    return String.format(context.getString(R.string.detail_information_anniversary_year_set_tomorrow),
                            event.getNextBirthdayAge());
                }  else {
                    // Arguments go in the order count, remaining days, weekday, so the resource's
                    // placeholders must follow that order.
                    return String.format(context.getString(R.string.detail_information_anniversary_year_set),
                            event.getNextBirthdayAge(),
                            event.getRemainingDaysTillNextDateOccurrence(),
                            weekDay);
                }
            }
        }
    }
}
