/*
 * Shows events as checkable rows and tracks which ones are selected, in three static lists shared
 * by every instance. The constructor sets the event list and starts both selection lists empty.
 * initializeForToggleFacebookEventsActivity then marks every activated event as selected in both
 * lists. defaultSelectedEvents keeps that starting selection apart from later changes to
 * selectedEvents.
 */
package com.quadatra.alarm.reminderAlertv1.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.viewHolder.SelectEventsListItemViewHolder;

import java.util.ArrayList;

public class SelectEventsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Activity activity;
    /**
     * Static, so each new adapter replaces the list that every instance and any other reader sees.
     */
    public static ArrayList<Event> allEvents;
    public static ArrayList<Event> selectedEvents;
    /**
     * A separate list from selectedEvents with the same starting members, so adding to or removing
     * from selectedEvents leaves the starting set unchanged.
     */
    public static ArrayList<Event> defaultSelectedEvents;

    public SelectEventsListAdapter(Activity activity,ArrayList<Event> allEvents) {
        this.activity = activity;
        this.allEvents = allEvents;
        // Both selection lists start empty on each construction, dropping choices made through an
        // earlier adapter.
        this.selectedEvents = new ArrayList<>();
        this.defaultSelectedEvents = new ArrayList<>();
        this.selectedEvents.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view =layoutInflater.inflate(R.layout.checkable_event_list_item,parent,false);
        return new SelectEventsListItemViewHolder(view,activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Event event = allEvents.get(position);
        ((SelectEventsListItemViewHolder)holder).updateItem(position, event, selectedEvents.contains(event));
    }




    @Override
    public int getItemCount() {
        return allEvents.size();
    }

    /**
     * Call once after construction: each call adds every activated event again, so a second call
     * would put duplicates in both lists.
     */
    public void initializeForToggleFacebookEventsActivity() {
        for(Event event : allEvents) {
            if(event.isActivated()) {
                selectedEvents.add(event);
                defaultSelectedEvents.add(event);
            }
        }
    }
}
