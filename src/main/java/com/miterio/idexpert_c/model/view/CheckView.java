/*
 * Animates a tick or a cross over 400 ms: show() cancels any running animation, sets the mark and
 * starts a ValueAnimator whose value, going from 0 to 1, triggers a redraw each frame. onDraw
 * splits that value between two strokes drawn in a centred square sized by the smaller side, so
 * the second stroke starts only once the first is complete.
 */
package com.miterio.idexpert_c.model.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Status mark of PushProgressView: checkYes() draws a tick and checkNo() a cross, stroke by stroke
 * in the paint colour; uncheck() clears the mark.
 */
public class CheckView extends View {
    private static final int NONE = 0, YES = 1, NO = 2;
    private final Paint paint = new Paint();
    private int mark = NONE;
    /**
     * Progress of the current animation from 0 to 1; it stays at 1 when done, so the mark remains
     * fully drawn.
     */
    private float fraction = 0;
    private ValueAnimator animator;

    public CheckView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(39, 120, 185));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void changePaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void checkYes() {
        show(YES);
    }

    public void checkNo() {
        show(NO);
    }

    public void uncheck() {
        if (animator != null) {
            animator.cancel();
        }
        mark = NONE;
        invalidate();
    }

    private void show(int newMark) {
        uncheck();
        mark = newMark;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(400);
        animator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Draws the part of the line (x1,y1)-(x2,y2) that the animation has reached: the line takes
     * the share of the animation between from and to.
     */
    private void drawStroke(Canvas canvas, float from, float to, float x1, float y1, float x2, float y2) {
        if (fraction <= from) {
            return;
        }
        // Example: for the tick's second stroke (0.4 to 1) at fraction 0.7, part = 0.3 / 0.6 =
        // 0.5, so half the line is drawn; min holds part at 1 after the stroke's share.
        float part = Math.min(1, (fraction - from) / (to - from));
        canvas.drawLine(x1, y1, x1 + (x2 - x1) * part, y1 + (y2 - y1) * part, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // A tenth of the square: a 100-pixel view draws 10-pixel lines.
        paint.setStrokeWidth(size / 10);
        // Centres the square: a 200 by 100 view gets size 100, left 50 and top 0.
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        if (mark == YES) {
            // The tick's short arm takes the first 40% of the time and the long arm the rest; both
            // meet at (0.42, 0.72) of the square.
            drawStroke(canvas, 0, 0.4f, left + size * 0.2f, top + size * 0.5f, left + size * 0.42f, top + size * 0.72f);
            drawStroke(canvas, 0.4f, 1, left + size * 0.42f, top + size * 0.72f, left + size * 0.82f, top + size * 0.28f);
        } else if (mark == NO) {
            // The cross gives each diagonal half the time.
            drawStroke(canvas, 0, 0.5f, left + size * 0.25f, top + size * 0.25f, left + size * 0.75f, top + size * 0.75f);
            drawStroke(canvas, 0.5f, 1, left + size * 0.75f, top + size * 0.25f, left + size * 0.25f, top + size * 0.75f);
        }
    }
}
