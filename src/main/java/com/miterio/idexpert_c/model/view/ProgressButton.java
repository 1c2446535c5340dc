/*
 * Draws a circular progress dial over a button: a shadowed white disc, a thin full-circle track, a
 * dot at the top, a thick arc whose length is progress/max, and the progress number below the
 * centre. All geometry is recomputed on every onDraw from the smaller of the view's width and
 * height, scaled to 0.75 on tablets. setMax and setProgress only store values and request no
 * redraw, so the dial changes on the next draw.
 */
package com.miterio.idexpert_c.model.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import app.otp.SettingsFragment;

/**
 * 按鈕，以動畫的方式顯示目前進度
 */
public class ProgressButton extends AppCompatButton {
    private int max = 30;
    private int progress = 0;
    private int color = Color.rgb(39, 120, 185);
    private final int white = Color.rgb(255, 255, 255);
    private final int shadow = Color.rgb(204, 204, 204);
    private RectF mRect = new RectF();
    /**
     * Static, so every ProgressButton shares one scale; onDraw rewrites it before each frame, and
     * every size formula below multiplies by it.
     */
    private static float radiusScale = 1;
    private Context context;

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public ProgressButton(Context context) {
        super(context);
        this.context = context;
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Stroke-only paint in the current colour, shared by the track and the progress arc, which
     * differ only in width.
     */
    private Paint createPaint(int strokeWidth) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }



    /**
     * The radius halves the short side with integer division before scaling: a short side of 600
     * gives 300 * 0.83 = 249, or 186 after the 0.75 tablet scale.
     */
    private void drawBackground(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(white);
        paint.setShadowLayer(16, 0, 1, shadow);

        //取得距離
        int radius = (int) ((getShort() / 2) * 0.83 * radiusScale);
        //圓心為畫面中央
        int center = getWidth() / 2;

        //畫一個圓形
        canvas.drawCircle(center, getHeight() / 2, radius, paint);
    }

    /**
     * The dot sits at mRect's top centre, the 270-degree point where drawProgress starts its arc;
     * its radius is 35 px, or 26 on tablets.
     */
    private void drawPoint(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);

        int point = (int) (35 * radiusScale);
        canvas.drawCircle((int) mRect.centerX(), (int) mRect.top, point, paint);
    }
    private void drawProgress(Canvas canvas) {
        Paint paint = createPaint(30);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Starts at 270 degrees (12 o'clock) and sweeps a negative angle, so the arc runs
        // counter-clockwise; progress 15 of max 30 gives -180, half the ring.
        canvas.drawArc(mRect, 270, ((float) progress / max) * -360, false, paint);
    }
    private void drawProgressPath(Canvas canvas) {
        Paint paint = createPaint(5);
        canvas.drawArc(mRect, 0, 360, false, paint);
    }

    private void drawText(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(43.2F);

        float length = paint.measureText(String.valueOf(progress));
        //取得置中的位置
        int start = (int) (getWidth() / 2 - length / 2);

        //設置y位置為中心加上 radius 的 2/3
        int radius = (int) ((getShort() / 2) * 0.83 * radiusScale);
        // The baseline sits two thirds of the background radius below the centre: radius 249 gives
        // 249 * 2 / 3 = 166 px.
        int y = getHeight() / 2 + (int) (radius * ((double) 2 / 3));

        canvas.drawText(String.valueOf(progress), start, y, paint);
    }

    /**
     * Builds a square of side (short - 80) * scale centred in the view: a 1080x600 view gives side
     * 520, left 280, top 40.
     */
    private void initRect() {
        //計算mRect的幾何範圍，目的是要取得一個正方形
        int min = (int) ((getShort() - 80) * radiusScale);
        //取得中間位置
        int left = (getWidth() - min) / 2;
        int top = (getHeight() - min) / 2;

        mRect.set(left, top, left + min, top + min);
    }

    /**
     * The subtraction cancels, so the result equals this view's own height and the parent's value
     * does not change it; the parent must be a non-null ViewGroup or the cast or call fails.
     */
    public int getParentHeight() {
        ViewGroup parent = (ViewGroup) getParent();
        int parentHeight = parent.getHeight();
        return parentHeight - (parentHeight - this.getHeight());
    }

    /**
     * Same cancellation as getParentHeight, so this returns this view's own width.
     */
    public int getParentWidth() {
        ViewGroup parent = (ViewGroup) getParent();
        int parentWidth = parent.getWidth();
        return parentWidth - (parentWidth - this.getWidth());
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Returns the smaller side, e.g. 1080x600 gives 600; every radius and the arc square derive
     * from it.
     */
    public int getShort() {
        int width = getParentWidth();
        int height = getParentHeight();

        if (width > height)
            return height;

        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The scale is set before initRect so that mRect and all radii in this frame match the
        // device type.
        if(SettingsFragment.isTablet(context)) radiusScale = (float) 0.75;
        else radiusScale = (float) 1;

        // mRect must be refreshed before the track, dot and arc use it.
        initRect();

        drawBackground(canvas);
        drawProgressPath(canvas);
        drawPoint(canvas);
        drawProgress(canvas);

        // The custom shapes are drawn before the button's own onDraw so its text lands on top of
        // them, and drawText runs afterwards so the number itself is not covered.
        super.onDraw(canvas);

        drawText(canvas);
    }
    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
