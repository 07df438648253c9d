/*
 * Range seek bar with bubble thumbs that forces a fixed thumb size and turns off the thumb's press
 * and release animations by overriding the library's hooks.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.widgets.BubbleThumbRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

public class PatchedBubbleThumbRangeSeekbar extends BubbleThumbRangeSeekbar {
    /**
     * Returned as both height and width, so each thumb is drawn as a 150 by 150 square, whatever
     * the library's own sizing.
     */
    private final int mThumbsSize = 150;

    public PatchedBubbleThumbRangeSeekbar(Context context) {
        // A null attribute set means no XML attributes are applied.
        super(context, null);
    }

    public PatchedBubbleThumbRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public PatchedBubbleThumbRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected float getThumbHeight() {
        return mThumbsSize;
    }

    @Override
    protected float getThumbWidth() {
        return mThumbsSize;
    }

    /**
     * Left empty, so pressing a thumb leaves its size unchanged. startAnimationUp below does the
     * same on release.
     */
    @Override
    protected void startAnimationDown(CrystalRangeSeekbar.Thumb thumb) {
        //thumb is not animated
    }

    @Override
    protected void startAnimationUp(CrystalRangeSeekbar.Thumb thumb) {
        //thumb is not animated
    }
}
