/*
 * Binds the event list to a RecyclerView, reading rows from
 * EventListCache.instance.getInUseEventList() on every count and bind. The first row also shows
 * the list header. Two mode flags are stored here for the view holders and the fragment to read.
 * Turning selection mode on starts a new empty selectedEvents list for picked events.
 */
package com.quadatra.alarm.reminderAlertv1.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.viewHolder.EventListItemViewHolder;
import com.quadatra.alarm.reminderAlertv1.fragments.EventListFragment;

import java.util.ArrayList;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private EventListFragment fragment;
    /**
     * Set through setSelectionMode; only stored here, for other code to read through
     * isSelectionMode.
     */
    private boolean isSelectionMode = false;
    private boolean pastBirthdaysMode = false;
    /**
     * Null until selection mode is first turned on; turning it off keeps the last list, and
     * turning it on again replaces it with an empty one.
     */
    public ArrayList<Event> selectedEvents;

    public EventListAdapter(EventListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view =layoutInflater.inflate(R.layout.event_list_item,parent,false);
        return new EventListItemViewHolder(view, fragment);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Reads the cache's current in-use list, which is the same list getItemCount sizes, so
        // positions line up with it.
        Event event = EventListCache.instance.getInUseEventList().get(position);
        EventListItemViewHolder viewHolder = (EventListItemViewHolder)holder;
        viewHolder.updateItem(position, event);
        // The header belongs only to the first row; the else branch clears it on a recycled holder
        // that last showed row 0.
        if(position == 0) {
            viewHolder.showListHeader(true);
        } else {
            viewHolder.showListHeader(false);
        }
    }

    @Override
    public int getItemCount() {
        return EventListCache.instance.getInUseEventList().size();
    }

    public boolean isSelectionMode() {
        return this.isSelectionMode;
    }

    public void setSelectionMode(boolean isSelectionMode) {
        this.isSelectionMode = isSelectionMode;
        // Each switch into selection mode drops earlier picks by starting a new list.
        if(isSelectionMode){
            selectedEvents = new ArrayList<Event>();
        }
    }


    /**
     * Only stored here; nothing in this class filters rows by it.
     */
    public void setPastBirthdaysMode(boolean pastBirthdaysMode) {
        this.pastBirthdaysMode = pastBirthdaysMode;
    }

    public boolean isPastBirthdaysMode() {
        return this.pastBirthdaysMode;
    }
}
