/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * A 3x3 pattern lock. A drag joins the nodes it passes (numbered 0-8, row by row); when the finger
 * lifts, the drawn Pattern goes to the CallBack. The pattern stays shown until clearPattern.
 */
package com.miterio.fidouaf.authenticator.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    public interface CallBack {
        int onPatternComplete(Pattern pattern);
    }

    /** A drawn pattern: its nodes in order, and the same as a password string ("0125"). */
    public static class Pattern {
        public final List<Integer> nodes;
        public final String password;

        public Pattern(List<Integer> nodes) {
            this.nodes = new ArrayList<>(nodes);
            StringBuilder builder = new StringBuilder();
            for (Integer node : nodes) {
                builder.append(node);
            }
            this.password = builder.toString();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Pattern && password.equals(((Pattern) o).password);
        }

        @Override
        public int hashCode() {
            return password.hashCode();
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> selected = new ArrayList<>();
    private CallBack callBack;
    private boolean touchEnabled = true;
    private boolean drawing;
    private float touchX;
    private float touchY;

    public PatternLockView(Context context) {
        super(context);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public void clearPattern() {
        selected.clear();
        drawing = false;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
        if (!enabled) {
            clearPattern();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (size == 0) {
            size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(size, size);
    }

    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int node) {
        return (getWidth() - 3 * cell()) / 2 + (node % 3 + 0.5f) * cell();
    }

    private float centerY(int node) {
        return (getHeight() - 3 * cell()) / 2 + (node / 3 + 0.5f) * cell();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = cell() * 0.15f;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(0xFF2196F3);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)),
                    centerX(selected.get(i)), centerY(selected.get(i)), paint);
        }
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
        for (int node = 0; node < 9; node++) {
            boolean on = selected.contains(node);
            paint.setColor(on ? 0xFF2196F3 : Color.GRAY);
            paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(centerX(node), centerY(node), radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected.clear();
                drawing = true;
                addNodeAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addNodeAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!selected.isEmpty() && callBack != null) {
                    callBack.onPatternComplete(new Pattern(selected));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void addNodeAt(float x, float y) {
        float reach = cell() * 0.35f;
        for (int node = 0; node < 9; node++) {
            if (!selected.contains(node) && Math.abs(x - centerX(node)) < reach && Math.abs(y - centerY(node)) < reach) {
                selected.add(node);
                return;
            }
        }
    }
}
