/*
 * Image view that forces a square size: after the normal measurement, both sides take the measured
 * width, or the measured height when the width came out as zero.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, so the sizes read below honor the incoming specs. For
        // example, a measured 120 by 80 becomes 120 by 120.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //the measured width can be zero, then the height is used for both sides
        int width = getMeasuredWidth();

        if (width != 0) {
            setMeasuredDimension(width, width);
        } else {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
    }
}
