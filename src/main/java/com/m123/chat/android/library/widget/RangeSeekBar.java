/*
 * Draws a horizontal bar with two draggable thumbs and turns their positions into values between
 * 18 and 99. Each thumb is kept as a fraction from 0 to 1: normalizedToValue and valueToNormalized
 * convert it to and from values, and normalizedToScreen and screenToNormalized convert it to and
 * from x pixels on the bar. Setters and drags both keep the min fraction no greater than the max
 * one, and each change calls invalidate so onDraw repaints the bar, the range, the thumbs and
 * their labels.
 */
package com.m123.chat.android.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.m123.chat.android.library.R;

/**
 * A bar with two thumbs to select a range of values between an absolute minimum and maximum.
 * Declared in a layout, its absolute range is 18..99 (ages) with Integer values.
 *
 * @param <T> the type of the values
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int DEFAULT_MIN = 18;
    private static final int DEFAULT_MAX = 99;

    private final T absoluteMinValue;
    private final T absoluteMaxValue;

    /** The thumbs' positions, from 0 (absolute minimum) to 1 (absolute maximum). */
    private double normalizedMinValue = 0d;
    /**
     * Starts covering the whole range, 18 to 99, until a setter or a drag narrows it.
     */
    private double normalizedMaxValue = 1d;

    private enum Thumb { MIN, MAX }

    /** The thumb being dragged, null when none. */
    private Thumb pressedThumb = null;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Pixels per dp; the radius and text size below and the bar thicknesses in onDraw are dp
     * values scaled by it.
     */
    private final float density;
    private final float thumbRadius;
    private final float textSize;

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation from a layout always gives Integer bounds, whatever T the caller declares.
        absoluteMinValue = (T) Integer.valueOf(DEFAULT_MIN);
        absoluteMaxValue = (T) Integer.valueOf(DEFAULT_MAX);
        density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        textSize = 14 * density;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    /**
     * Set the selected minimum; it is kept within the absolute range and below the selected maximum
     */
    public void setSelectedMinValue(T value) {
        // Clamped to 0 below and to the max fraction above: with the max at 0.5 (about 59),
        // setting 80 gives 0.765, which is cut back to 0.5; a value under 18 gives a negative
        // fraction, raised to 0.
        normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
        invalidate();
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    /**
     * Set the selected maximum; it is kept within the absolute range and above the selected minimum
     */
    public void setSelectedMaxValue(T value) {
        // Mirrors the min setter: values over 99 give more than 1 and are cut to 1, and values
        // below the selected minimum are raised to it.
        normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double min = absoluteMinValue.doubleValue();
        // Rounds to the nearest whole value: 0.5 gives 18 + 40.5 = 58.5, rounded to 59.
        return (T) Integer.valueOf((int) Math.round(min + normalized * (absoluteMaxValue.doubleValue() - min)));
    }

    private double valueToNormalized(T value) {
        double min = absoluteMinValue.doubleValue();
        // Inverse of normalizedToValue, with no clamping: 45 gives 27 / 81 = 0.333.
        return (value.doubleValue() - min) / (absoluteMaxValue.doubleValue() - min);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Leaves room for a thumb, the label above it and an 8 dp gap; at density 2 that is 48 +
        // 28 + 16 = 92 px plus padding, replaced by the given height when the parent fixes it
        // exactly.
        int height = (int) (2 * thumbRadius + textSize + 8 * density) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    private float getBarLeft() {
        // The bar is inset by a thumb radius so that a thumb centred at either end stays inside
        // the padding.
        return getPaddingLeft() + thumbRadius;
    }

    private float getBarWidth() {
        return getWidth() - getPaddingRight() - thumbRadius - getBarLeft();
    }

    private float normalizedToScreen(double normalized) {
        return (float) (getBarLeft() + normalized * getBarWidth());
    }

    private double screenToNormalized(float x) {
        float barWidth = getBarWidth();
        // Before layout the width can be 0 or negative; returning 0 avoids dividing by it.
        if (barWidth <= 0) {
            return 0d;
        }
        // Touches beyond either end are clamped to that end, so a drag past the bar stops the
        // thumb there.
        return Math.min(1d, Math.max(0d, (x - getBarLeft()) / barWidth));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Thumbs sit on a line one radius above the bottom padding, which leaves the space above
        // them for the labels.
        float centerY = getHeight() - getPaddingBottom() - thumbRadius;
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        // The bar, then the selected range over it
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.range_seek_bar_line));
        rect.set(getBarLeft(), centerY - density, getBarLeft() + getBarWidth(), centerY + density);
        canvas.drawRect(rect, paint);
        paint.setColor(getResources().getColor(R.color.range_seek_bar_range));
        // The selected part is drawn 4 dp thick over the 2 dp bar, from the min thumb to the max
        // one.
        rect.set(minX, centerY - 2 * density, maxX, centerY + 2 * density);
        canvas.drawRect(rect, paint);

        // The thumbs with their values above
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(minX, centerY, thumbRadius / 2, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius / 2, paint);
        paint.setColor(getResources().getColor(R.color.range_seek_bar_range));
        // Labels are centred on each thumb by the CENTER alignment and drawn 4 dp above the
        // thumb's top.
        float textY = centerY - thumbRadius - 4 * density;
        canvas.drawText(String.valueOf(getSelectedMinValue()), minX, textY, paint);
        canvas.drawText(String.valueOf(getSelectedMaxValue()), maxX, textY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = getThumbAt(event.getX());
                if (pressedThumb == null) {
                    // A press away from both thumbs is left to View's default handling and the
                    // gesture is not claimed.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while a thumb is
                    // dragged; this is released on up or cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A press on a thumb already moves it to the touch point.
                moveThumb(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    moveThumb(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    moveThumb(event.getX());
                    pressedThumb = null;
                    setPressed(false);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
        }
        // Returning true keeps the move and up events of a claimed gesture coming to this view.
        return true;
    }

    /**
     * @return the thumb nearest to x when x is on it, null otherwise
     */
    private Thumb getThumbAt(float x) {
        float minDistance = Math.abs(x - normalizedToScreen(normalizedMinValue));
        float maxDistance = Math.abs(x - normalizedToScreen(normalizedMaxValue));
        // A touch more than two radii (24 dp) from the nearer thumb hits neither.
        if (Math.min(minDistance, maxDistance) > 2 * thumbRadius) {
            return null;
        }
        // On a tie (both thumbs at the same place), the side of the touch chooses; on the thumbs,
        // the one that can move
        if (minDistance == maxDistance) {
            float position = normalizedToScreen(normalizedMinValue);
            if (x == position) {
                // With both thumbs stacked at 1 only MIN can move, to the left; otherwise MAX is
                // chosen, which can still move right.
                return (normalizedMaxValue == 1d) ? Thumb.MIN : Thumb.MAX;
            }
            // An exact midpoint between two separate thumbs also ties here; since the touch is
            // then right of the min thumb, MAX is chosen.
            return (x < position) ? Thumb.MIN : Thumb.MAX;
        }
        return (minDistance < maxDistance) ? Thumb.MIN : Thumb.MAX;
    }

    private void moveThumb(float x) {
        double normalized = screenToNormalized(x);
        if (pressedThumb == Thumb.MIN) {
            // Thumbs may meet but not cross: the min stops at the max thumb and the max stops at
            // the min thumb.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
        invalidate();
    }
}
