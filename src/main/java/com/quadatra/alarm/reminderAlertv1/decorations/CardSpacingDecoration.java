/*
 * Spaces RecyclerView cards evenly: every item gets halfSpace on all four sides, and the list
 * itself is padded by the same amount the first time offsets are asked for.
 */
package com.quadatra.alarm.reminderAlertv1.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Each item gets half the space on every side, and the list gets the same half as padding. With
 * space 16, neighbours are 8 + 8 = 16 apart and edge items sit 8 + 8 = 16 from the list border.
 */
public class CardSpacingDecoration extends RecyclerView.ItemDecoration {
    private int halfSpace;

    /**
     * Integer division: an odd space such as 15 gives 7, so the gaps become 14.
     */
    public CardSpacingDecoration(int space) {
        // divide by two because every element gets the space added on his top and bottom
        this.halfSpace = space / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Padding is only reset when it differs, which avoids setPadding on every layout pass.
        // Turning off clipToPadding lets items scroll through the padded area.
        if (parent.getPaddingLeft() != halfSpace) {
            parent.setPadding(halfSpace, halfSpace, halfSpace, halfSpace);
            parent.setClipToPadding(false);
        }

        // Every position gets the same offsets; the first and last items rely on the list padding
        // for their outer half.
        outRect.top = halfSpace;
        outRect.bottom = halfSpace;
        outRect.left = halfSpace;
        outRect.right = halfSpace;
    }
}
