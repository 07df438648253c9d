/*
 * Small stand-in for the Crystal Range Seekbar library (com.crystal:crystalrangeseekbar), which no
 * registry here serves; only the members this app calls or overrides
 * (helper/PatchedBubbleThumbRangeSeekbar).
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-thumb range seek bar: a bar from the minimum to the maximum value, the selected range
 * highlighted between a MIN and a MAX thumb, which are dragged by touch and never cross. Thumb size
 * comes from getThumbWidth/getThumbHeight; touch down/up on a thumb call
 * startAnimationDown/startAnimationUp.
 */
public class CrystalRangeSeekbar extends View {

    public enum Thumb {
        MIN, MAX
    }

    private float minValue = 0f;
    private float maxValue = 100f;
    private float selectedMin = 0f;
    private float selectedMax = 100f;
    private Thumb pressedThumb;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float barHeight;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barHeight = dp(4);
        barPaint.setColor(Color.LTGRAY);
        int accent = resolveAccent();
        highlightPaint.setColor(accent);
        thumbPaint.setColor(accent);
    }

    /** Width of a thumb in pixels. */
    protected float getThumbWidth() {
        return dp(24);
    }

    /** Height of a thumb in pixels. */
    protected float getThumbHeight() {
        return dp(24);
    }

    /** Called when a thumb is pressed; no animation here. */
    protected void startAnimationDown(Thumb thumb) {
    }

    /** Called when a pressed thumb is released; no animation here. */
    protected void startAnimationUp(Thumb thumb) {
    }

    /** Paints the thumb into the given bounds; a filled oval here. */
    protected void drawThumb(Canvas canvas, Thumb thumb, RectF bounds) {
        canvas.drawOval(bounds, thumbPaint);
    }

    /**
     * The new bound takes effect at once in this stub: both selected values are clamped into it
     * and the bar redraws. The real library keeps the bound until apply() is called.
     */
    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        selectedMin = clampValue(selectedMin);
        selectedMax = clampValue(selectedMax);
        invalidate();
        return this;
    }

    /**
     * Like setMinValue, this applies at once here, where the real library waits for apply().
     */
    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        selectedMin = clampValue(selectedMin);
        selectedMax = clampValue(selectedMax);
        invalidate();
        return this;
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(dp(200)) : MeasureSpec.getSize(widthMeasureSpec);
        int wantedHeight = Math.round(Math.max(getThumbHeight(), barHeight)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        rect.set(barLeft(), centerY - barHeight / 2f, barRight(), centerY + barHeight / 2f);
        canvas.drawRoundRect(rect, barHeight / 2f, barHeight / 2f, barPaint);
        rect.set(valueToX(selectedMin), centerY - barHeight / 2f, valueToX(selectedMax), centerY + barHeight / 2f);
        canvas.drawRect(rect, highlightPaint);
        drawThumbAt(canvas, Thumb.MIN, valueToX(selectedMin), centerY);
        drawThumbAt(canvas, Thumb.MAX, valueToX(selectedMax), centerY);
    }

    private void drawThumbAt(Canvas canvas, Thumb thumb, float centerX, float centerY) {
        float halfWidth = getThumbWidth() / 2f;
        float halfHeight = getThumbHeight() / 2f;
        drawThumb(canvas, thumb, new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(x);
                if (pressedThumb == null) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                startAnimationDown(pressedThumb);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    moveThumb(x);
                    startAnimationUp(pressedThumb);
                    pressedThumb = null;
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The nearer thumb if the touch is within a thumb's width of it. */
    private Thumb thumbAt(float x) {
        float minDistance = Math.abs(x - valueToX(selectedMin));
        float maxDistance = Math.abs(x - valueToX(selectedMax));
        float reach = getThumbWidth();
        if (minDistance > reach && maxDistance > reach) {
            return null;
        }
        if (minDistance == maxDistance) {
            // both thumbs at one place: take the one that can still move in the touch direction
            return x < valueToX(selectedMin) ? Thumb.MIN : Thumb.MAX;
        }
        return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private void moveThumb(float x) {
        if (pressedThumb == null) {
            return;
        }
        float value = xToValue(x);
        if (pressedThumb == Thumb.MIN) {
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        invalidate();
    }

    private float barLeft() {
        return getPaddingLeft() + getThumbWidth() / 2f;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - getThumbWidth() / 2f;
    }

    private float valueToX(float value) {
        float range = maxValue - minValue;
        float fraction = range == 0 ? 0 : (value - minValue) / range;
        return barLeft() + fraction * (barRight() - barLeft());
    }

    private float xToValue(float x) {
        float width = barRight() - barLeft();
        float fraction = width <= 0 ? 0 : (x - barLeft()) / width;
        fraction = Math.max(0f, Math.min(1f, fraction));
        return minValue + fraction * (maxValue - minValue);
    }

    private float clampValue(float value) {
        return Math.max(Math.min(minValue, maxValue), Math.min(Math.max(minValue, maxValue), value));
    }

    private int resolveAccent() {
        TypedValue value = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0xFF448AFF;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
