/*
 * Touch drives the state: on ACTION_DOWN thumbAt picks a thumb, each move runs x through
 * screenToNormalized into moveThumb, and onDraw maps both fractions back to pixels with
 * normalizedToScreen. pressedThumb is the state those steps share, and it also sets how large each
 * thumb is drawn. The setters clamp against the other thumb the same way moveThumb does. Only
 * normalizedToValue turns fractions back into values of the absolute type, and it does so just for
 * the listener on release.
 */
package com.rendavio.jancartui4.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range between an absolute minimum and maximum (the filter's
 * price range). Values are kept as fractions of the range, 0 at the minimum and 1 at the maximum;
 * the minimum thumb never passes the maximum one. The listener hears the new values when a drag
 * ends.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Kept as T so that normalizedToValue can hand back the caller's number type.
     */
    private final T absoluteMinValue, absoluteMaxValue;
    /**
     * The same bounds as doubles, for all the arithmetic.
     */
    private final double absoluteMin, absoluteMax;
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    /**
     * Equal to the thumb radius, so a thumb at 0 or 1 is drawn wholly inside the view rather than
     * cut in half at the edge.
     */
    private final float padding;
    /** 0 no thumb, 1 the minimum thumb, 2 the maximum thumb. */
    private int pressedThumb = 0;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        // The radius is 12 dp, so at density 2 it is 24 px.
        thumbRadius = 12 * density;
        padding = thumbRadius;
        setFocusable(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /** A value outside the range, or past the maximum thumb, is moved to the nearest end. */
    public void setSelectedMinValue(T value) {
        // An empty range would make valueToNormalized divide by zero, so the thumb is pinned to
        // its end instead.
        if (absoluteMax - absoluteMin == 0) {
            normalizedMinValue = 0d;
        } else {
            // Range 0 to 100 with the maximum thumb at 0.5: a value of 80 gives 0.8, which is cut
            // to 0.5; a value of -10 gives -0.1, which is raised to 0.
            normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(valueToNormalized(value), normalizedMaxValue)));
        }
        invalidate();
    }

    /** A value outside the range, or before the minimum thumb, is moved to the nearest end. */
    public void setSelectedMaxValue(T value) {
        if (absoluteMax - absoluteMin == 0) {
            normalizedMaxValue = 1d;
        } else {
            normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue)));
        }
        invalidate();
    }

    private double valueToNormalized(T value) {
        // Range 50 to 150: a value of 75 gives (75 - 50) / 100 = 0.25.
        return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    /** Rounds to the type of the absolute values, e.g. Integer for a price range in whole units. */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Range 0 to 100 with Integer bounds: 0.333 gives 33.3, which rounds to 33.
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) v);
        }
        return (T) Double.valueOf(v);
    }

    private float normalizedToScreen(double normalized) {
        // Width 200 with padding 24: 0.5 maps to 24 + 0.5 * 152 = 100, the middle of the view.
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    private double screenToNormalized(float x) {
        int width = getWidth();
        // Before layout the width may be 0, leaving no track to divide by, so any touch reads as
        // 0.
        if (width <= 2 * padding) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - padding) / (width - 2 * padding)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint from the parent, the bar takes 200 px.
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : 200;
        // Tall enough for a pressed thumb's full diameter plus vertical padding, unless the parent
        // gives less.
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        // The track's stroke is a third of the thumb radius.
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.GRAY);
        canvas.drawLine(padding, centerY, getWidth() - padding, centerY, paint);
        paint.setColor(Color.rgb(0x33, 0x99, 0x33));
        canvas.drawLine(minX, centerY, maxX, centerY, paint);

        // The pressed thumb is drawn at full radius and the other at 80 %, as feedback while
        // dragging.
        canvas.drawCircle(minX, centerY, pressedThumb == 1 ? thumbRadius : thumbRadius * 0.8f, paint);
        canvas.drawCircle(maxX, centerY, pressedThumb == 2 ? thumbRadius : thumbRadius * 0.8f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press more than two radii from both thumbs is left to View's default handling,
                // and no drag starts.
                pressedThumb = thumbAt(event.getX());
                if (pressedThumb == 0) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    moveThumb(event.getX());
                }
                break;
            // Only a release notifies the listener, so a drag reports once, with the values at the
            // point of release.
            case MotionEvent.ACTION_UP:
                if (pressedThumb != 0) {
                    moveThumb(event.getX());
                    pressedThumb = 0;
                    setPressed(false);
                    invalidate();
                    if (listener != null) {
                        listener.onRangeSeekBarValuesChanged(this,
                                normalizedToValue(normalizedMinValue), normalizedToValue(normalizedMaxValue));
                    }
                }
                break;
            // A cancel ends the drag without notifying the listener; the thumbs stay where the
            // last move left them.
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = 0;
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    /** The thumb nearest to x within the thumb's reach; the maximum one when both are as near. */
    private int thumbAt(float x) {
        float minDistance = Math.abs(x - normalizedToScreen(normalizedMinValue));
        float maxDistance = Math.abs(x - normalizedToScreen(normalizedMaxValue));
        // Radius 24: a touch 50 px from the nearer thumb is beyond 48, so no thumb is picked.
        if (Math.min(minDistance, maxDistance) > 2 * thumbRadius) {
            return 0;
        }
        return minDistance < maxDistance ? 1 : 2;
    }

    private void moveThumb(float x) {
        double normalized = screenToNormalized(x);
        if (pressedThumb == 1) {
            // Clamping against the other thumb keeps the minimum at or below the maximum during a
            // drag.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
        invalidate();
    }
}
