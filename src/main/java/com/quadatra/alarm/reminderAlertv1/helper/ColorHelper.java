package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.widget.Toolbar;

public class ColorHelper {

    /**
     * Scales the HSV value (brightness) to 80% while keeping hue and saturation, so a value of 1.0
     * becomes 0.8. HSVToColor returns an opaque color, so the input alpha is dropped.
     */
    public static int darkenColor(int color)
    {
        // Create initial HSV array from our color
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scale the "value" component of the HSV array to 80% (this is the 3rd array element)
        hsv[2] *= 0.8f;
        // Return the darkened version
        return Color.HSVToColor(hsv);
    }

    /**
     * Same as darkenColor but scales to 33%, so a value of 0.9 becomes about 0.3. The alpha is
     * dropped here too.
     */
    public static int darkenColorForOverlayingDialog(int color)
    {
        // Create initial HSV array from our color
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scale the "value" component of the HSV array to 33% (this is the 3rd array element)
        hsv[2] *= 0.33f;
        // Return the darkened version
        return Color.HSVToColor(hsv);
    }


    public static void colorActivityAndStatuBar(Activity activity, Toolbar toolbar, int color) {

        toolbar.setBackground(new ColorDrawable(color));

        Helper.darkenStatusBar(activity, color);
    }
}
