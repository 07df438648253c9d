/*
 * Binds one event row with a checkbox and keeps the static SelectEventsListAdapter.selectedEvents,
 * shared by every holder, in step with the box. A row tap toggles the box, and its listener adds
 * or removes the current event. Binding sets the box from isSelected and suppresses the listener
 * call this causes, so rebinding never changes the selection.
 */
package com.quadatra.alarm.reminderAlertv1.adapter.viewHolder;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.SelectEventsListAdapter;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.ImageHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;

public class SelectEventsListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView nameTextView;
    private ImageView profileImage;
    private CheckBox checkBox;
    private Activity activity;
    private Event currentDisplayedEvent;
    /**
     * This one-shot flag is set while binding and cleared by the single listener call it
     * suppresses.
     */
    private boolean ignoreNextCheckedChange = false;

    public SelectEventsListItemViewHolder(View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
        nameTextView = itemView.findViewById(R.id.tv_event_name);
        profileImage = itemView.findViewById(R.id.profile_image);
        checkBox = itemView.findViewById(R.id.checkBox_event_selected);

        itemView.setOnClickListener(this);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LH.log("checked change called " + System.currentTimeMillis());
                if (ignoreNextCheckedChange) {
                    ignoreNextCheckedChange = false;
                    return;
                }

                if (isChecked) {
                    // The contains checks keep the list free of duplicates and make removal a
                    // no-op when the event is absent.
                    if (!SelectEventsListAdapter.selectedEvents.contains(currentDisplayedEvent))
                        SelectEventsListAdapter.selectedEvents.add(currentDisplayedEvent);
                } else {
                    if (SelectEventsListAdapter.selectedEvents.contains(currentDisplayedEvent))
                        SelectEventsListAdapter.selectedEvents.remove(currentDisplayedEvent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // toggle() fires the checked-change listener, which does the actual selection update.
        checkBox.toggle();
    }

    public void updateItem(int position, Event event, boolean isSelected) {
        currentDisplayedEvent = event;
        updateDisplayedInformation(isSelected);

        // This is the same position-based naming as in the search result rows, for example
        // "profileImage_id0" for the first row.
        Helper.addTransitionNameIfSupported(profileImage, "profileImage_id" + position);
    }

    private void updateDisplayedInformation(boolean isSelected) {
        String eventNameString = currentDisplayedEvent.getName();
        nameTextView.setText(eventNameString);

        ImageHelper.loadEventImageToImageView(currentDisplayedEvent, profileImage);

        // skip the listener call only when setChecked really changes the state
        if (checkBox.isChecked() != isSelected)
            ignoreNextCheckedChange = true;

        // setChecked calls the listener only when the state actually changes. Setting
        // ignoreNextCheckedChange unconditionally would therefore swallow the user's next real
        // toggle.
        checkBox.setChecked(isSelected);
    }
}
