/*
 * All constructors set both factors to 1, so the view stays square unless the protected fields are
 * changed.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This image view derives its height from its measured width using the
 * proportionHeight / proportionWidth ratio.
 * Example: proportionHeight 9 and proportionWidth 16 keep a 16:9 proportion.
 */
public class ProportionImageView extends ImageView {
    protected int proportionWidth;
    protected int proportionHeight;

    public ProportionImageView(Context context) {
        super(context);
        this.proportionWidth = 1;
        this.proportionHeight = 1;
    }

    public ProportionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.proportionWidth = 1;
        this.proportionHeight = 1;
    }

    public ProportionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.proportionWidth = 1;
        this.proportionHeight = 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // The ratio is computed in floating point and then truncated, so width 1000 with 9/16
        // gives 562; the height chosen by super.onMeasure is replaced.
        int height = (int) (width * (1.0 * proportionHeight / proportionWidth));
        setMeasuredDimension(width, height);
    }
}
