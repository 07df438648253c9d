/*
 * Loads each font file from assets once and caches its Typeface by file name, so every later text
 * view or button reuses the same object.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import com.quadatra.alarm.reminderAlertv1.MyApplication;

import java.util.HashMap;
import java.util.Map;

import io.github.inflationx.viewpump.ViewPump;

/**
 * The app's fonts, files in assets/fonts/ loaded once each. ViewPump is set up here because the
 * screens wrap their contexts with ViewPumpContextWrapper.
 */
public class FontHelper {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static void initializeFontLibrary() {
        ViewPump.init(ViewPump.builder().build());
    }

    /**
     * Synchronized because the cache is a plain HashMap. The first call for a name loads the file
     * and later calls return the cached Typeface.
     */
    public static synchronized Typeface getTypeface(String fontFileName) {
        Typeface typeface = typefaces.get(fontFileName);
        if (typeface == null) {
            // Needs MyApplication.applicationContext set before the first call. If the asset is
            // missing, createFromAsset throws, nothing is cached, and the next call tries again.
            typeface = Typeface.createFromAsset(MyApplication.applicationContext.getAssets(), "fonts/" + fontFileName);
            typefaces.put(fontFileName, typeface);
        }
        return typeface;
    }

    public static void setFontToTextView(TextView textView, String fontFileName) {
        textView.setTypeface(getTypeface(fontFileName));
    }

    public static void setFontToButton(Button button, String fontFileName) {
        button.setTypeface(getTypeface(fontFileName));
    }
}
