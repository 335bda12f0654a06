// Stand-in for the wolcan widgets' SlidingSwitch: a knob over two slots (0 = edit after the shot, 1 = save
// at once). Once activated, a tap reports onSwitchClicked(current slot); a drag snaps the knob to the nearest
// slot and reports onSwitchSnapped(from, to) when the slot changed.
package com.wolcan.library.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SlidingSwitch extends View {
    private static final String[] LABELS = {"EDIT", "SAVE"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private OnSlidingSwitchListener listener;
    private boolean active;
    private int position;
    private float knobLeft;
    private float downX;
    private float downKnobLeft;
    private boolean dragging;

    public interface OnSlidingSwitchListener {
        void onSwitchClicked(int position);

        void onSwitchSnapped(int fromPosition, int toPosition);
    }

    public SlidingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void activateSwitch() {
        active = true;
        invalidate();
    }

    public void setOnSlidingSwitchListener(OnSlidingSwitchListener listener) {
        this.listener = listener;
    }

    private float slotWidth() {
        return getWidth() / (float) LABELS.length;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        knobLeft = position * slotWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downKnobLeft = knobLeft;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) dragging = true;
                if (dragging) {
                    float max = getWidth() - slotWidth();
                    knobLeft = Math.max(0, Math.min(max, downKnobLeft + event.getX() - downX));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    int from = position;
                    position = Math.round(knobLeft / slotWidth());
                    knobLeft = position * slotWidth();
                    invalidate();
                    if (from != position && listener != null) listener.onSwitchSnapped(from, position);
                } else {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                knobLeft = position * slotWidth();
                invalidate();
                return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (active && listener != null) {
            listener.onSwitchClicked(position);
            return true;
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), slot = slotWidth();
        paint.setColor(Color.DKGRAY);
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), h), h / 2, h / 2, paint);
        paint.setColor(active ? 0xffff8001 : Color.GRAY);
        canvas.drawRoundRect(new RectF(knobLeft, 0, knobLeft + slot, h), h / 2, h / 2, paint);
        paint.setTextSize(h * 0.35f);
        for (int i = 0; i < LABELS.length; i++) {
            paint.setColor(i == position && active ? Color.BLACK : Color.WHITE);
            canvas.drawText(LABELS[i], slot * i + slot / 2, h / 2 - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
