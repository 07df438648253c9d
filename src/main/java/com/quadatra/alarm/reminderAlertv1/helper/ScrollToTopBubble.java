/*
 * Wires a floating "scroll to top" bubble, found inside a given view, to a RecyclerView. Tapping
 * the bubble sends SCROLL_TO_TOP to the NotificationRecipient, and touches swap its background
 * drawable to give press feedback. The owner forwards each scroll event to handleScrolling. That
 * method asks Helper to toggle the bubble once the list is past a threshold given in dp, and hides
 * the bubble again below that threshold.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.R;

public class ScrollToTopBubble {

    private LinearLayout scrollToTopBubbleView;
    private RecyclerView attachedToList;
    private int offsetWhereNoScrollToTopBubbleAppears;

    /**
     * contextForFindingId must contain a view with id scroll_to_top_bubble. The threshold is kept
     * in dp and converted with Helper.dipToPixels on every scroll event, not once here.
     */
    public ScrollToTopBubble(View contextForFindingId, final RecyclerView attachedToList, final NotificationRecipient displayingActivity, int offsetWhereNoScrollToTopBubbleAppears) {
        this.attachedToList = attachedToList;
        this.offsetWhereNoScrollToTopBubbleAppears = offsetWhereNoScrollToTopBubbleAppears;

        this.scrollToTopBubbleView = contextForFindingId.findViewById(R.id.scroll_to_top_bubble);
        scrollToTopBubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayingActivity.notifyDataReady(NotificationRecipient.NotificationCode.SCROLL_TO_TOP);
            }
        });

        //set color change onTouch (darker bubble) and later onRelease (lighter bubble)
        scrollToTopBubbleView.setOnTouchListener(getOnTouchListener());

        TextView tv_scroll_to_top_title = scrollToTopBubbleView.findViewById(R.id.tv_scroll_to_top_title);
        FontHelper.setFontToTextView(tv_scroll_to_top_title, "Roboto-Bold.ttf");
    }

    public void handleScrolling(double scrollPosition, int visibleItemCount, boolean isSwipeRefreshScrolling) {
        // The toggle is skipped while the layout manager is running a smooth scroll and while
        // pull-to-refresh is scrolling, so only ordinary scrolling past the threshold can bring
        // the bubble up.
        if (!attachedToList.getLayoutManager().isSmoothScrolling()) {
            if (scrollPosition > Helper.dipToPixels(offsetWhereNoScrollToTopBubbleAppears) && !isSwipeRefreshScrolling) {
                Helper.handleScrollToTopBubbleToggling(ScrollToTopBubble.this, visibleItemCount);
            }
        }

        // Hiding is checked even during smooth scrolls and pull-to-refresh, so a visible bubble
        // goes away as soon as the position drops below the threshold. A position exactly at the
        // threshold neither shows nor hides the bubble, because one test uses > and the other uses
        // <.
        if (scrollPosition < Helper.dipToPixels(offsetWhereNoScrollToTopBubbleAppears) && getScrollToTopBubbleView().getVisibility() == View.VISIBLE) {
            Helper.toggleScrollBubble(getScrollToTopBubbleView(), false);
        }
    }

    /**
     * Static so that other bubble-like views can reuse the same press feedback without a
     * ScrollToTopBubble instance.
     */
    public static View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.scroll_to_top_bubble_onclick);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setBackgroundResource(R.drawable.scroll_to_top_bubble);
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // after ACTION_UP. ACTION_CANCEL also restores the normal drawable, so a finger
                // dragged off the bubble does not leave it dark.
                return false;
            }
        };
    }

    public LinearLayout getScrollToTopBubbleView() {
        return scrollToTopBubbleView;
    }

}
