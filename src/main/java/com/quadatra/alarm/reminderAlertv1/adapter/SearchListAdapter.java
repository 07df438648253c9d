/*
 * Lists events whose names contain a search pattern, case-insensitively, in the order of
 * EventListCache.instance.getAllEventListAlphabetically(). The constructor applies a null pattern,
 * so the adapter starts with every event. Each later call to applySearchPattern rebuilds
 * matchingEvents from the cache and tells the RecyclerView to redraw. The view holders get the
 * activity along with each row's position and event.
 */
package com.quadatra.alarm.reminderAlertv1.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.viewHolder.SearchListResultItemViewHolder;

import java.util.ArrayList;

public class SearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Activity activity;
    /**
     * Never null after construction; both item count and binding read it by position.
     */
    private ArrayList<Event> matchingEvents;

    public SearchListAdapter(Activity activity) {
        this.activity = activity;
        // A null pattern makes the first list the full alphabetical list, with no filtering.
        applySearchPattern(null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view =layoutInflater.inflate(R.layout.search_list_item,parent,false);
        return new SearchListResultItemViewHolder(view,activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Event event = matchingEvents.get(position);
        ((SearchListResultItemViewHolder)holder).updateItem(position, event);
    }




    @Override
    public int getItemCount() {
        return matchingEvents.size();
    }

    public void applySearchPattern(String searchPattern) {
        // A new list each call, so matches from an earlier search are not carried over.
        this.matchingEvents = new ArrayList<Event>();
        if(searchPattern == null) {
            // Uses the cache's returned list itself, with no copy, and returns before
            // notifyDataSetChanged, so this branch does not redraw the list by itself.
            this.matchingEvents = EventListCache.instance.getAllEventListAlphabetically();
            return;
        }
        for(Event event : EventListCache.instance.getAllEventListAlphabetically()) {
            // Substring match on lowercased text: pattern "jo" keeps "John" and "Major". An empty
            // string matches every name.
            if(event.getName().toLowerCase().contains(searchPattern.toLowerCase())) {
                matchingEvents.add(event);
            }
        }
        // Redraws after a non-null pattern, since the list has been replaced.
        notifyDataSetChanged();
    }



}
