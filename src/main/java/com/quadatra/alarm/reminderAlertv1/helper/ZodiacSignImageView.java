/*
 * Image view built on ProportionImageView that sets the inherited proportionWidth to 11 and
 * proportionHeight to 8 in each of its three constructors.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.content.Context;
import android.util.AttributeSet;

public class ZodiacSignImageView extends ProportionImageView {

    public ZodiacSignImageView(Context context) {
        super(context);

        // These assignments come after the superclass constructor, so they replace whatever values
        // it left in the two fields.
        this.proportionHeight = 8;
        this.proportionWidth = 11;
    }

    public ZodiacSignImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.proportionHeight = 8;
        this.proportionWidth = 11;
    }

    public ZodiacSignImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.proportionHeight = 8;
        this.proportionWidth = 11;
    }
}
