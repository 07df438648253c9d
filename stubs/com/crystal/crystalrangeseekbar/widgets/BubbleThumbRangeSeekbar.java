/*
 * Small stand-in for the Crystal Range Seekbar library (com.crystal:crystalrangeseekbar), which no
 * registry here serves; only the members this app calls or overrides
 * (helper/PatchedBubbleThumbRangeSeekbar).
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A range seek bar whose thumbs are bubbles: a filled circle with a light ring that grows while it
 * is pressed (startAnimationDown) and shrinks back on release (startAnimationUp).
 */
public class BubbleThumbRangeSeekbar extends CrystalRangeSeekbar {
    private static final float PRESSED_SCALE = 1.5f;
    private static final long ANIMATION_MS = 150;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Thumb animatedThumb;
    private float animatedScale = 1f;
    private ValueAnimator animator;

    public BubbleThumbRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleThumbRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
    }

    @Override
    protected void startAnimationDown(Thumb thumb) {
        animateScale(thumb, PRESSED_SCALE);
    }

    @Override
    protected void startAnimationUp(Thumb thumb) {
        animateScale(thumb, 1f);
    }

    @Override
    protected void drawThumb(Canvas canvas, Thumb thumb, RectF bounds) {
        float scale = thumb == animatedThumb ? animatedScale : 1f;
        if (scale != 1f) {
            float dx = bounds.width() * (scale - 1f) / 2f;
            float dy = bounds.height() * (scale - 1f) / 2f;
            bounds = new RectF(bounds.left - dx, bounds.top - dy, bounds.right + dx, bounds.bottom + dy);
        }
        super.drawThumb(canvas, thumb, bounds);
        ringPaint.setStrokeWidth(Math.max(1f, bounds.width() / 12f));
        float inset = ringPaint.getStrokeWidth();
        canvas.drawOval(new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset), ringPaint);
    }

    private void animateScale(Thumb thumb, float target) {
        if (animator != null) {
            animator.cancel();
        }
        float from = thumb == animatedThumb ? animatedScale : 1f;
        animatedThumb = thumb;
        animator = ValueAnimator.ofFloat(from, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedScale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }
}
