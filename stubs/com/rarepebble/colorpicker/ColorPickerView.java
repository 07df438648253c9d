/*
 * Small stand-in for the rarepebble ColorPicker library (com.rarepebble:colorpicker), which no
 * registry here serves; only the members this app calls. A working colour picker drawn with
 * Canvas: a saturation/value square, a hue bar beside it, an alpha bar below them and a preview
 * strip (with the hex code when showHex is on); touching the square or a bar picks the colour.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class ColorPickerView extends View {
    private static final int DEFAULT_COLOR = Color.RED;
    private static final int[] HUE_COLORS = {
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SQUARE = 1;
    private static final int TOUCH_HUE = 2;
    private static final int TOUCH_ALPHA = 3;

    /** hue 0..360, saturation 0..1, value 0..1 */
    private final float[] hsv = new float[3];
    private int alpha = 0xFF;
    private boolean showHex = true;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF squareRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    private final RectF previewRect = new RectF();
    private final float hueBarWidth;
    private final float alphaBarHeight;
    private final float gap;
    private final float previewHeight;
    private final float maxSquareSize;
    /** room around the square for the marker ring */
    private final float markerInset;
    private int touchTarget = TOUCH_NONE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hueBarWidth = dp(32);
        alphaBarHeight = dp(32);
        gap = dp(12);
        previewHeight = dp(40);
        maxSquareSize = dp(280);
        markerInset = dp(10);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(dp(2));
        textPaint.setTextSize(dp(16));
        textPaint.setTextAlign(Paint.Align.CENTER);
        Color.colorToHSV(DEFAULT_COLOR, hsv);
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    /** Shows or hides the hex code of the colour in the preview strip. */
    public void showHex(boolean showHex) {
        this.showHex = showHex;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float horizontalPadding = getPaddingLeft() + getPaddingRight() + 2 * markerInset;
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = Math.round(maxSquareSize + gap + hueBarWidth + horizontalPadding);
        }
        float square = Math.min(maxSquareSize, Math.max(0, width - horizontalPadding - gap - hueBarWidth));
        int wantedHeight = Math.round(square + gap + alphaBarHeight + gap + previewHeight + 2 * markerInset + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(width, resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft() + markerInset;
        float top = getPaddingTop() + markerInset;
        float availableWidth = w - getPaddingLeft() - getPaddingRight() - 2 * markerInset;
        float availableHeight = h - getPaddingTop() - getPaddingBottom() - 2 * markerInset;
        float square = Math.max(0, Math.min(availableWidth - gap - hueBarWidth, availableHeight - 2 * gap - alphaBarHeight - previewHeight));
        // the square and the bar are centred as one block
        float blockLeft = left + Math.max(0, (availableWidth - (square + gap + hueBarWidth)) / 2f);
        squareRect.set(blockLeft, top, blockLeft + square, top + square);
        hueRect.set(squareRect.right + gap, top, squareRect.right + gap + hueBarWidth, top + square);
        alphaRect.set(squareRect.left, squareRect.bottom + gap, hueRect.right, squareRect.bottom + gap + alphaBarHeight);
        previewRect.set(squareRect.left, alphaRect.bottom + gap, hueRect.right, alphaRect.bottom + gap + previewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (squareRect.width() <= 0) {
            return;
        }
        int pureHue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});

        // saturation grows to the right, value falls to the bottom; opaque, whatever the preview's alpha
        fillPaint.setColor(Color.BLACK);
        fillPaint.setShader(new LinearGradient(squareRect.left, 0, squareRect.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP));
        canvas.drawRect(squareRect, fillPaint);
        fillPaint.setShader(new LinearGradient(0, squareRect.top, 0, squareRect.bottom, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
        canvas.drawRect(squareRect, fillPaint);

        fillPaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, HUE_COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, fillPaint);
        // alpha grows to the right, over grey so that transparency shows
        int opaque = Color.HSVToColor(hsv);
        fillPaint.setShader(null);
        fillPaint.setColor(Color.LTGRAY);
        canvas.drawRect(alphaRect, fillPaint);
        fillPaint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
        canvas.drawRect(alphaRect, fillPaint);
        fillPaint.setShader(null);

        // markers: a ring on the square, a bar on the hue strip
        float markerX = squareRect.left + hsv[1] * squareRect.width();
        float markerY = squareRect.top + (1f - hsv[2]) * squareRect.height();
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(markerX, markerY, dp(8), markerPaint);
        float hueY = hueRect.top + hsv[0] / 360f * hueRect.height();
        markerPaint.setColor(Color.BLACK);
        canvas.drawRect(hueRect.left - dp(2), hueY - dp(3), hueRect.right + dp(2), hueY + dp(3), markerPaint);
        float alphaX = alphaRect.left + alpha / 255f * alphaRect.width();
        canvas.drawRect(alphaX - dp(3), alphaRect.top - dp(2), alphaX + dp(3), alphaRect.bottom + dp(2), markerPaint);

        int color = getColor();
        fillPaint.setColor(color);
        canvas.drawRect(previewRect, fillPaint);
        if (showHex) {
            textPaint.setColor(isDark(color) ? Color.WHITE : Color.BLACK);
            float textY = previewRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(toHex(color), previewRect.centerX(), textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (contains(squareRect, x, y)) {
                    touchTarget = TOUCH_SQUARE;
                } else if (contains(hueRect, x, y)) {
                    touchTarget = TOUCH_HUE;
                } else if (contains(alphaRect, x, y)) {
                    touchTarget = TOUCH_ALPHA;
                } else {
                    touchTarget = TOUCH_NONE;
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                pick(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                pick(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                pick(x, y);
                touchTarget = TOUCH_NONE;
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchTarget = TOUCH_NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void pick(float x, float y) {
        if (touchTarget == TOUCH_SQUARE) {
            hsv[1] = clamp((x - squareRect.left) / squareRect.width());
            hsv[2] = 1f - clamp((y - squareRect.top) / squareRect.height());
        } else if (touchTarget == TOUCH_HUE) {
            hsv[0] = Math.min(359.99f, clamp((y - hueRect.top) / hueRect.height()) * 360f);
        } else if (touchTarget == TOUCH_ALPHA) {
            alpha = Math.round(clamp((x - alphaRect.left) / alphaRect.width()) * 255f);
        } else {
            return;
        }
        invalidate();
    }

    /** Inside the rect or within a finger's width of it. */
    private boolean contains(RectF rect, float x, float y) {
        float slop = dp(8);
        return x >= rect.left - slop && x <= rect.right + slop && y >= rect.top - slop && y <= rect.bottom + slop;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static boolean isDark(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    private static String toHex(int color) {
        if (Color.alpha(color) == 0xFF) {
            return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
        }
        return String.format(Locale.US, "#%08X", color);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
