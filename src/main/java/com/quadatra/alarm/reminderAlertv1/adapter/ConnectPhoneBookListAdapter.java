/*
 * Lists events in a RecyclerView of checkable rows, giving each row holder the activity along with
 * the row's position and event. The events live in a static field that the constructor overwrites.
 * So the list given to the most recently built adapter is the one that every instance, and any
 * code reading the field, sees.
 */
package com.quadatra.alarm.reminderAlertv1.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.viewHolder.ConnectPhoneBookListItemViewHolder;

import java.util.ArrayList;

public class ConnectPhoneBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Activity activity;
    /**
     * Static, so assigning it through this in the constructor replaces the shared list for all
     * instances, not only this one.
     */
    public static ArrayList<Event> allEvents;


    public ConnectPhoneBookListAdapter(Activity activity,ArrayList<Event> allEvents) {
        this.activity = activity;
        this.allEvents = allEvents;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view =layoutInflater.inflate(R.layout.checkable_event_list_item,parent,false);
        return new ConnectPhoneBookListItemViewHolder(view,activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The position indexes allEvents directly; getItemCount returns its size, so the range
        // matches only while the list is not changed without notifying the adapter.
        Event event = allEvents.get(position);
        ((ConnectPhoneBookListItemViewHolder)holder).updateItem(position, event);
    }




    @Override
    public int getItemCount() {
        return allEvents.size();
    }

}
