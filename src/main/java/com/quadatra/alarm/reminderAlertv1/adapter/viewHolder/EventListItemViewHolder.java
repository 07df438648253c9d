/*
 * Binds one event to a row of the event list and handles taps on that row. updateItem stores the
 * event and rebuilds the row: texts and image first, then the card foreground, then the marked
 * icon, whose state follows the adapter's selection mode and its selectedEvents. A tap opens the
 * detail screen, or in selection mode adds or removes the event and rebinds at once. A long click
 * turns selection mode on and selects the event. The click listeners set the flags
 * justClickedOnItem and the static firstOneSelected, and the next bind reads and clears them, so
 * the icon animates only right after a user action.
 */
package com.quadatra.alarm.reminderAlertv1.adapter.viewHolder;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.fragments.EventListFragment;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.ImageHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;

public class EventListItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Static, so it is shared by every holder. A long click sets it, and the first
     * handlePopUpAnimation call in any holder clears it.
     */
    private static boolean firstOneSelected = false;
    private TextView nameTextView;
    private TextView descriptionTextView;
    private TextView remainingTimeTextView;
    private ImageView profileImage;
    private ImageView markedIcon;
    private CardView cardView;
    private EventListFragment fragment;
    private LinearLayout contentLayer;
    private FrameLayout listItemWrapper;
    private ImageView potentialListHeader;
    /**
     * This is the event last passed to updateItem. Both listeners read it, so a tap acts on
     * whatever event this recycled holder is showing at that moment.
     */
    private Event currentDisplayedEvent;
    private int cardViewElevationDefault = 2;
    private int contentLayerElevationDefault = 3;
    private int cardViewElevationLifted = 6;
    private int contentLayerElevationLifted = 7;
    /**
     * A tap in selection mode sets this flag so the rebind right after it animates the icon.
     * Either animation method clears it once it has run.
     */
    private boolean justClickedOnItem = false;

    public EventListItemViewHolder(View itemView, EventListFragment fragment) {
        super(itemView);
        this.fragment = fragment;
        nameTextView = itemView.findViewById(R.id.tv_event_name);
        descriptionTextView = itemView.findViewById(R.id.tv_event_description);
        remainingTimeTextView = itemView.findViewById(R.id.tv_event_remaining_days);
        profileImage = itemView.findViewById(R.id.profile_image);
        markedIcon = itemView.findViewById(R.id.iv_marked);
        cardView = itemView.findViewById(R.id.item_cardview);
        contentLayer = itemView.findViewById(R.id.content_layer);
        listItemWrapper = itemView.findViewById(R.id.list_item_wrapper);
        potentialListHeader = itemView.findViewById(R.id.list_header);

        // Every row inflates the header view, but only showListHeader makes it visible. Clicks on
        // it are passed to the fragment.
        potentialListHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.headerClicked();
            }
        });

        initializeOnClickListener();
    }

    private void initializeOnClickListener() {
        listItemWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection state belongs to the fragment's adapter, not to this holder, so
                // every row reads the same selectedEvents.
                if (!fragment.eventListAdapter.isSelectionMode()) {
                    openDetailPage();
                } else {
                    // if the item was already selected, remove it and vice-versa
                    if (fragment.eventListAdapter.selectedEvents.contains(currentDisplayedEvent)) {
                        fragment.eventListAdapter.selectedEvents.remove(currentDisplayedEvent);
                        fragment.updateSelectionModeToolbar();
                        // Removing the last selected event calls toggleToolbar(false). The cast
                        // needs the fragment to be hosted by MainActivity.
                        if (fragment.eventListAdapter.selectedEvents.isEmpty()) {
                            ((MainActivity) fragment.getActivity()).toggleToolbar(false);
                        }
                        justClickedOnItem = true;
                    } else {
                        fragment.eventListAdapter.selectedEvents.add(currentDisplayedEvent);
                        fragment.updateSelectionModeToolbar();
                        justClickedOnItem = true;
                    }
                    fragment.toggleVipIcon();
                    // The position is -1 because updateItem does not use it. Rebinding now, while
                    // justClickedOnItem is true, plays the pop-up or pop-down animation for this
                    // row.
                    updateItem(-1, currentDisplayedEvent);
                }
            }
        });

        listItemWrapper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Any exception here is only logged, and the handler still returns true.
                try {
                    // This handler does not call updateItem itself, so the static flag lets the
                    // next pop-up animation run even though no tap set justClickedOnItem.
                    firstOneSelected = true;
                    fragment.toggleSelectionMode(true);
                    fragment.eventListAdapter.selectedEvents.add(currentDisplayedEvent);
                    fragment.toggleVipIcon();
                } catch (Exception e) {
                    LH.log(e.getMessage());
                }
                // Consumed, so lifting the finger does not also run the tap, which would deselect
                // the event again.
                return true;
            }
        });
    }

    private void openDetailPage() {
        ((MainActivity) fragment.getActivity()).startEventDetailScreen(profileImage, currentDisplayedEvent.getId());
    }

    public void updateItem(int position, Event event) {
        currentDisplayedEvent = event;
        updateDisplayedInformation();
    }

    /**
     * The steps run in order: fields, default background, then selection styling. A selected row
     * swaps the background for a flat highlight drawable, and the other branches call
     * setItemBackground again.
     */
    private void updateDisplayedInformation() {
        updateFields();

        // set background
        setItemBackground();

        // set selection mode behaviour
        if (fragment.eventListAdapter.isSelectionMode()) {
            if (fragment.eventListAdapter.selectedEvents.contains(currentDisplayedEvent)) {
                markedIcon.setVisibility(View.VISIBLE);

                // set up the pop up animation
                handlePopUpAnimation();
                // set the onClick background
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(ContextCompat.getColor(fragment.getContext(), R.color.list_item_background_onclick));
                cardView.setForeground(gradientDrawable);

            } else {
                markedIcon.setVisibility(View.GONE);

                // set up the pop down animation
                handlePopDownAnimation();
                // set the basic background
                setItemBackground();
            }
        } else {
            markedIcon.setVisibility(View.GONE);

            // set up the pop down animation
            handlePopDownAnimation();

            // set the basic background
            setItemBackground();
        }
    }

    /**
     * The default drawable is always set first, so a recycled holder never keeps the past-event
     * drawable. The past drawable is used only when past-birthdays mode is on and the event is
     * past.
     */
    private void setItemBackground() {
        cardView.setForeground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.event_list_item_background));

        if (!fragment.eventListAdapter.isPastBirthdaysMode())
            return;

        if (!currentDisplayedEvent.isPastEvent())
            return;

        cardView.setForeground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.event_list_past_item_background));
    }

    /**
     * The caller has already hidden the icon. After a tap, this makes it visible again so the
     * shrink can be seen, and the end listener hides it once more. Without a tap nothing animates
     * and the icon stays GONE.
     */
    private void handlePopDownAnimation() {
        if (justClickedOnItem) {
            // reset variable
            justClickedOnItem = false;

            markedIcon.setVisibility(View.VISIBLE);
            // The icon shrinks from full size to zero around its centre over 100 ms.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(100);
            scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    markedIcon.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            markedIcon.startAnimation(scaleAnimation);
        }
    }

    private void handlePopUpAnimation() {
        // The icon grows from zero to full size around its centre over 200 ms, with overshoot.
        // This runs after a tap or a long click, and both flags are cleared so later rebinds show
        // the icon without animating.
        if (justClickedOnItem || firstOneSelected) {
            // reset variables
            justClickedOnItem = false;
            firstOneSelected = false;

            ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(200);
            scaleAnimation.setInterpolator(new OvershootInterpolator());
            markedIcon.startAnimation(scaleAnimation);
        }
    }

    private void updateFields() {
        String eventNameString = currentDisplayedEvent.getName();

        // display vip
        eventNameString = currentDisplayedEvent.isFavorite() ? eventNameString += " (VIP)" : eventNameString;

        nameTextView.setText(eventNameString);

        String eventDescriptionString = null;
        // An event with no year shows only its next date. Anniversaries and all other events pass
        // the next age and the next date to separate format strings.
        if (currentDisplayedEvent.hasNoYear()) {
            eventDescriptionString = String.format(fragment.getString(R.string.event_list_sub_text_no_year), new Object[]{
                    DateFormatHelper.formatDate(currentDisplayedEvent.getNextDateOccurrence(), fragment.getString(R.string.birth_date_format_event_list_sub_text))});
        } else if (EventType.ANNIVERSARY == currentDisplayedEvent.getEventType()) {
            eventDescriptionString = String.format(fragment.getString(R.string.event_list_sub_text_anniversary),
                    new Object[]{currentDisplayedEvent.getNextBirthdayAge(), DateFormatHelper.formatDate(currentDisplayedEvent.getNextDateOccurrence(), fragment.getString(R.string.birth_date_format_event_list_sub_text))});
        } else {
            eventDescriptionString = String.format(fragment.getString(R.string.event_list_sub_text),
                    new Object[]{currentDisplayedEvent.getNextBirthdayAge(), DateFormatHelper.formatDate(currentDisplayedEvent.getNextDateOccurrence(), fragment.getString(R.string.birth_date_format_event_list_sub_text))});
        }

        descriptionTextView.setText(eventDescriptionString);
        // This must come after setText because in past mode it overwrites the description. The
        // same holds for adjustRemainingDaysForPastMode just below.
        adjustDescriptionForPastMode();
        remainingTimeTextView.setText(DateFormatHelper.getRemainingTimeString(fragment.getContext(), currentDisplayedEvent.getRemainingDaysTillNextDateOccurrence(), false));
        adjustRemainingDaysForPastMode();

        ImageHelper.loadEventImageToImageView(currentDisplayedEvent, profileImage);
    }

    /**
     * For a past event that has a year, in past-birthdays mode, the text shows the last
     * occurrence. The age is getNextBirthdayAge() - 1, so a next age of 31 shows as 30, next to
     * getLastDateOccurrence().
     */
    private void adjustDescriptionForPastMode() {
        if (!fragment.eventListAdapter.isPastBirthdaysMode())
            return;
        if (!currentDisplayedEvent.isPastEvent())
            return;
        if (currentDisplayedEvent.hasNoYear())
            return;

        if (EventType.ANNIVERSARY == currentDisplayedEvent.getEventType()) {
            descriptionTextView.setText(String.format(fragment.getString(R.string.event_list_sub_text_anniversary),
                    new Object[]{(currentDisplayedEvent.getNextBirthdayAge() - 1), DateFormatHelper.formatDate(currentDisplayedEvent.getLastDateOccurrence(), fragment.getString(R.string.birth_date_format_event_list_sub_text))}));
        } else {
            descriptionTextView.setText(String.format(fragment.getString(R.string.event_list_sub_text_past),
                    new Object[]{(currentDisplayedEvent.getNextBirthdayAge() - 1), DateFormatHelper.formatDate(currentDisplayedEvent.getLastDateOccurrence(), fragment.getString(R.string.birth_date_format_event_list_sub_text))}));
        }
    }

    private void adjustRemainingDaysForPastMode() {
        if (!fragment.eventListAdapter.isPastBirthdaysMode())
            return;
        if (!currentDisplayedEvent.isPastEvent())
            return;

        int daysAgo = currentDisplayedEvent.getDaySinceLastDateOccurrence();
        // Both 0 and 1 day ago show "yesterday". For example, 5 days ago fills x_days_ago with 5.
        if (daysAgo < 2) // 0 || 1
            remainingTimeTextView.setText(fragment.getString(R.string.yesterday));
        else
            remainingTimeTextView.setText(String.format(fragment.getString(R.string.x_days_ago), daysAgo));
    }

    /**
     * The header height is screen width × 9/16, truncated to an int, minus 36 dp in pixels. A
     * 1080-pixel width gives 607.5, which becomes 607 before the subtraction. The height is set
     * only when the header is shown.
     */
    public void showListHeader(boolean showHeader) {
        potentialListHeader.setVisibility(showHeader ? View.VISIBLE : View.GONE);

        if (showHeader) {
            // calculate height dynamically
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) potentialListHeader.getLayoutParams();
            int screenWidth = Helper.getScreenDimensions(fragment.getActivity()).first;
            double proportionalHeight = (screenWidth * 9.0 / 16);
            int toolBarHeight = Helper.dipToPixels(36);
            params.height = (int) proportionalHeight - toolBarHeight;
        }
    }
}
