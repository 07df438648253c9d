/*
 * Shows one search result, the event's name and image, and opens that event's detail screen
 * through MainActivity when the row is tapped. updateItem must run before any click, because
 * onClick reads currentDisplayedEvent.
 */
package com.quadatra.alarm.reminderAlertv1.adapter.viewHolder;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.ImageHelper;

public class SearchListResultItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView nameTextView;
    private ImageView profileImage;
    private Activity activity;
    private Event currentDisplayedEvent;

    public SearchListResultItemViewHolder(View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
        nameTextView = itemView.findViewById(R.id.tv_event_name);
        profileImage = itemView.findViewById(R.id.profile_image);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) activity).startEventDetailScreen(profileImage, currentDisplayedEvent.getId());
    }

    public void updateItem(int position, Event event) {
        currentDisplayedEvent = event;
        updateDisplayedInformation();

        // The transition name is built from the position: position 3 gives "profileImage_id3", so
        // each row's image gets a distinct name.
        Helper.addTransitionNameIfSupported(profileImage, "profileImage_id" + position);
    }

    private void updateDisplayedInformation() {
        String eventNameString = currentDisplayedEvent.getName();
        nameTextView.setText(eventNameString);

        ImageHelper.loadEventImageToImageView(currentDisplayedEvent, profileImage);
    }
}
