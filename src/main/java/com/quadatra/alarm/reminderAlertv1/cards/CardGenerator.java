/*
 * Renders a card image. It loads the template's background resource at its stored pixel size and
 * copies it into a mutable bitmap. It then shrinks the font until the laid-out text fits inside
 * the template's padding, draws the text at the template's vertical alignment, and tints a logo
 * into the bottom-right corner with the template's date color. The shared instance keeps the
 * paint, fonts and scaled logo between calls. Each call stores its template in lastTemplate, which
 * every private helper reads, so generateCard has to set it before any helper runs.
 */
package com.quadatra.alarm.reminderAlertv1.cards;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.AndroidVersionHelper;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;

import java.util.Calendar;
import java.util.Locale;

public class CardGenerator {

    /**
     * Single shared instance; the watcher thread renders through it.
     */
    public static CardGenerator instance = new CardGenerator();

    private Typeface dateFont;
    private Typeface textFont;
    private Bitmap tempBitmap;
    private TextPaint textPaint;
    /**
     * Logo height as a fraction of card height: a 1600 px tall card gives a 100 px logo.
     */
    private double logoHeight = 0.0625; // 1/16
    /**
     * Date text size as a fraction of card height, read by drawDateWaterMark: 1000 px tall gives
     * 50 px text.
     */
    private double dateHeight = 0.05;
    private CardTemplate lastTemplate;
    private Bitmap logoBitmap;

    /**
     * Steps run in this order because the helpers read lastTemplate and tempBitmap, and the text
     * layout needs the size of the canvas built on the mutable copy.
     */
    public Bitmap generateCard(String text, CardTemplate cardTemplate) {
        lastTemplate = cardTemplate;
        tempBitmap = getCurrentCardBitmap();
        Canvas canvas = initializeBitmapToDrawOn();
        StaticLayout renderedTextImage = getRenderedTextImage(text, canvas.getHeight(), canvas.getWidth());
        drawTextOnCanvas(canvas, renderedTextImage);
        drawLogoWaterMark(canvas);
        return tempBitmap;
    }

    /**
     * Passing null options lets the loader create its own with density scaling off, so the
     * template fractions apply to the resource's real pixel size.
     */
    private Bitmap getCurrentCardBitmap() {
        int cardId = lastTemplate.getPreviewResId();
        return UnscaledBitmapLoader.loadFromResource(MyApplication.applicationContext.getResources(), cardId, null);
    }

    /**
     * Canvas needs a mutable bitmap, so the decoded one is copied with mutable set to true.
     * getConfig can return null for some formats, hence the ARGB_8888 fallback.
     */
    private Canvas initializeBitmapToDrawOn() {
        Bitmap.Config bitmapConfig = tempBitmap.getConfig();

        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        tempBitmap = tempBitmap.copy(bitmapConfig, true);

        // init the canvas for the bitmap for drawing
        return new Canvas(tempBitmap);
    }

    /**
     * Example: height 1000 and textSize 0.08 start at 80 px, and each pass that overflows takes
     * off 10 px (1% of the height). With top and bottom padding of 0.1 each, the layout must fit
     * in 800 px.
     */
    private StaticLayout getRenderedTextImage(String text, int height, int width) {
        // Setup the textPaint object for text
        int finalTextSize = (int) (lastTemplate.getTextSize() * height);

        StaticLayout layout = null;
        boolean fittingTextBoxFound = false;
        // shrink the text until it fits into the available text box (or has no size left: line
        // spacing alone can overflow the box, e.g. for many line breaks)
        while (!fittingTextBoxFound) {
            LH.log("ts: " + finalTextSize);
            // Example: width 720 with left and right padding 0.1 each gives 720 - 144 = 576 px of
            // wrap width.
            int textBoxWidth = width - (int) (width * (lastTemplate.getPaddingLeft() + lastTemplate.getPaddingRight()));
            int spacing = (int) (lastTemplate.getLineSpacing() * height);

            // Indexed by the template's horizontal alignment 0, 1 or 2; NORMAL and OPPOSITE follow
            // the text direction rather than fixed left and right.
            Layout.Alignment[] alignments = {Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_CENTER, Layout.Alignment.ALIGN_OPPOSITE};
            layout = new StaticLayout(text,
                    getTextPaint(finalTextSize, Color.parseColor(lastTemplate.getTextColor()), false),
                    textBoxWidth,
                    alignments[lastTemplate.getTextAlignmentHorizontally()],
                    1.0F,
                    spacing,
                    false);
            int textBoxHeight = layout.getHeight();
            int availableTextBoxHeight = getAvailableTextBoxHeight(height);
            // When the size reaches zero or below, the last layout is returned even if it is still
            // too tall.
            if (textBoxHeight <= availableTextBoxHeight || finalTextSize <= 0) {
                fittingTextBoxFound = true;
            } else {
                finalTextSize = finalTextSize - (int) (0.01 * height);
            }
        }
        return layout;
    }

    /**
     * One paint object is reused and changed in place, so every call resets typeface, skew, letter
     * spacing, color and size; otherwise date settings would carry over into message text. Letter
     * spacing is only set on Lollipop and later, where setLetterSpacing exists.
     */
    private TextPaint getTextPaint(int fontSize, int color, boolean drawDate) {
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.parseColor(lastTemplate.getTextColor()));
        }

        if (drawDate) {
            textPaint.setTypeface(getDateFont());
            textPaint.setTextSkewX(-0.35f);
            if (AndroidVersionHelper.supportsLollipop()) {
                textPaint.setLetterSpacing(0.07f);
            }
        } else {
            textPaint.setTypeface(getTextFont());
            textPaint.setTextSkewX(0);
            if (AndroidVersionHelper.supportsLollipop()) {
                textPaint.setLetterSpacing(0.0f);
            }
        }

        textPaint.setColor(color);
        textPaint.setTextSize(fontSize);

        return textPaint;
    }

    private int getAvailableTextBoxHeight(int height) {
        return height - (int) (height * (lastTemplate.getPaddingTop() + lastTemplate.getPaddingBottom()));
    }

    /**
     * Loaded from assets on first use and kept for the life of the instance; the file name comes
     * from CardManager.
     */
    public Typeface getDateFont() {
        if (dateFont == null) {
            dateFont = Typeface.createFromAsset(MyApplication.applicationContext.getAssets(), "fonts/" + CardManager.instance.dateFontName);
        }
        return dateFont;
    }

    public Typeface getTextFont() {
        if (textFont == null) {
            textFont = Typeface.createFromAsset(MyApplication.applicationContext.getAssets(), "fonts/" + CardManager.instance.textFontName);
        }
        return textFont;
    }

    /**
     * Example: height 1000, padding 0.1 top and bottom, text 500 px. Centered gives 800 px
     * available, 300 empty, 150 above, so y = 100 + 150 = 250. Bottom gives 1000 - 500 - 100 =
     * 400. Values other than 0 and 2 fall through to centered.
     */
    private void drawTextOnCanvas(Canvas canvas, StaticLayout layout) {
        int textHeight = layout.getHeight();
        float x = (int) (canvas.getWidth() * lastTemplate.getPaddingLeft());
        float y;
        switch (lastTemplate.getTextAlignmentVertically()) {
            case 0:
                y = (int) (canvas.getHeight() * lastTemplate.getPaddingTop());
                break;
            default:
            case 1:
                int availableHeight = (int) (canvas.getHeight() * (1.0 - lastTemplate.getPaddingTop() - lastTemplate.getPaddingBottom()));
                int emptyHeight = availableHeight - textHeight;
                int emptySpaceTop = emptyHeight / 2;
                y = (int) (canvas.getHeight() * lastTemplate.getPaddingTop() + emptySpaceTop);
                break;
            case 2:
                int bottomAlignedY = canvas.getHeight() - textHeight;
                y = bottomAlignedY - (int) (canvas.getHeight() * lastTemplate.getPaddingBottom());
                break;
        }

        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Places the logo 5% of the width from the right edge and 2% of the height above the bottom.
     * SRC_IN keeps the logo's alpha but replaces its pixels with the date color.
     */
    private void drawLogoWaterMark(Canvas canvas) {
        Bitmap logoBitmap = getLogoBitmap(canvas.getHeight());
        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();

        int paddingRight = (int) (canvas.getWidth() * 0.05);

        int x = canvas.getWidth() - logoWidth - paddingRight;

        int paddingBottom = (int) (canvas.getHeight() * 0.02);
        int y = canvas.getHeight() - logoHeight - paddingBottom;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(lastTemplate.getDateColor()), PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(logoBitmap, x, y, paint);
    }

    /**
     * Scaled only on the first call, from that canvas height; later cards reuse that size whatever
     * their height. Width keeps the aspect ratio: a 400x200 source scaled to 100 px high becomes
     * 200 px wide.
     */
    private Bitmap getLogoBitmap(int height) {
        if (logoBitmap == null) {
            logoBitmap = UnscaledBitmapLoader.loadFromResource(MyApplication.applicationContext.getResources(), R.drawable.logo_app, null);
            int scaledHeight = (int) (height * logoHeight);
            int scaledWidth = (int) (logoBitmap.getWidth() * 1.0 / logoBitmap.getHeight() * scaledHeight);
            logoBitmap = Bitmap.createScaledBitmap(logoBitmap, scaledWidth, scaledHeight, false);
        }
        return logoBitmap;
    }

    /**
     * Draws today's date with the italic-skewed date paint. The x position is 5% of the width from
     * the left edge, and the baseline is 4% of the height above the bottom.
     */
    private void drawDateWaterMark(Canvas canvas) {
        int height = canvas.getHeight();
        int dateTextSize = (int) (height * dateHeight);
        int rightPadding = (int) (canvas.getWidth() * 0.05);
        int bottomPadding = (int) (height * 0.04);
        String text = DateFormatHelper.formatDate(
                Calendar.getInstance(),
                MyApplication.applicationContext.getString(R.string.birth_date_format_day_month_only_numbers),
                Locale.getDefault());
        canvas.drawText(text,
                rightPadding,
                height - bottomPadding,
                getTextPaint(dateTextSize, Color.parseColor(lastTemplate.getDateColor()), true));
    }

}
