/*
 * Binds one Event to a row of ConnectEventsWithPhoneBookActivity, showing its name, image and a
 * link or unlink icon. Tapping the row toggles the connection through the activity's connect or
 * disconnect method. The connected state is read from the activity's connectedContacts map keyed
 * by the event, so the activity passed in must be that class.
 */
package com.quadatra.alarm.reminderAlertv1.adapter.viewHolder;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.ConnectEventsWithPhoneBookActivity;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.ImageHelper;

public class ConnectPhoneBookListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Activity activity;
    private TextView nameTextView;
    private ImageView isConnectedIcon;
    private CheckBox checkBox;
    private ImageView profileImage;
    private Event currentDisplayedEvent;

    public ConnectPhoneBookListItemViewHolder(View convertView, Activity activity) {
        super(convertView);
        this.activity = activity;
        this.nameTextView = convertView.findViewById(R.id.tv_event_name);
        this.profileImage = convertView.findViewById(R.id.profile_image);
        this.checkBox = convertView.findViewById(R.id.checkBox_event_selected);
        isConnectedIcon = convertView.findViewById(R.id.iv_is_connected);
        // The connection icon is always shown in this list. The checkbox is hidden on each bind
        // instead.
        isConnectedIcon.setVisibility(View.VISIBLE);
        convertView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A connected event is disconnected and an unconnected one is connected, judged from the
        // map at the moment of the tap.
        if (isConnected()) {
            ((ConnectEventsWithPhoneBookActivity) activity).disconnect(currentDisplayedEvent);

        } else {
            ((ConnectEventsWithPhoneBookActivity) activity).connect(currentDisplayedEvent);
        }
    }

    /**
     * Stores the event before refreshing the views. It must run before any click, since onClick
     * reads the stored event.
     */
    public void updateItem(int position, Event event) {
        this.currentDisplayedEvent = event;
        updateDisplayedInformation();
    }

    private void updateDisplayedInformation() {
        checkBox.setVisibility(View.GONE);

        if (isConnected()) {
            isConnectedIcon.setBackgroundResource(R.drawable.ic_link_fb);
        } else {
            isConnectedIcon.setBackgroundResource(R.drawable.ic_unlink_fb);
        }

        nameTextView.setText(currentDisplayedEvent.getName());
        ImageHelper.loadEventImageToImageView(currentDisplayedEvent, profileImage);
    }


    /**
     * Uses a key lookup, so the result depends on Event's equals and hashCode.
     */
    private boolean isConnected() {
        return ((ConnectEventsWithPhoneBookActivity) activity).connectedContacts.containsKey(currentDisplayedEvent);
    }
}
