/*
 * Draws a circular progress ring inside the largest square that fits the view, centered
 * horizontally: a thin outline circle always, and when the push flag given at construction is
 * true, also a filled dot near the top and a thick round-capped arc whose sweep is progress
 * divided by max progress. The progress setters store the value and request a redraw.
 */
package com.miterio.idexpert_c.model.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CircleProgressBar extends View {
	private int maxProgress = 100;
	private int progress = 32;
	private int size = 13; // dp
	
	float move = 0;
	
	RectF mRect = new RectF();
	Paint mPaint = new Paint();
	
	boolean isPush = false;
	
	public CircleProgressBar(Context context, boolean isPush) {
		super(context);
		this.isPush = isPush;
	}
	
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;  
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel.
        return (int) (dpValue * scale + 0.5f);
	}
	
	public int getMaxProgress() {
		return maxProgress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = this.getWidth(); // 獲取控件 寬
		int h = this.getHeight(); // 獲取控件 高
		
		move = w / 2;
		
		//取控件的較小值做為繪製矩形的邊長
		if(w != h) {
			w = Math.min(w, h);
			h = w;
		}
		// Horizontal offset that centers the square: for a 400 by 300 view, move is 200 minus 150,
		// so 50, and the square spans x 50 to 350.
		move -= (float)(h / 2);
		
		
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(39, 120, 185));
		
		// At density 2, 13 dp gives 26 px, and 26 times 0.85 truncates to 22.
		int padding = (int)((float)dip2px(size) * 0.85f);
		mPaint.setStrokeWidth(5);//設定繪製寬度
		mPaint.setStyle(Paint.Style.STROKE); //繪製空心圓 或 空心矩形
		
		mRect.left = padding + move;	// 左上角x
		mRect.top = padding;			// 左上角y
		mRect.right = w - padding + move;	// 右下角x
		mRect.bottom = h - padding;		// 右下角y
		canvas.drawArc(mRect, 0 ,360, false, mPaint);
		
		if (isPush == true) 
		{
			Paint mPaintCircle = new Paint();
			mPaintCircle.setColor(Color.rgb(39, 120, 185));
			canvas.drawCircle(w / 2 + move, 35f, 35f, mPaintCircle);
			
			mPaint.setStrokeWidth(30);//設定繪製寬度
			mPaint.setColor(Color.rgb(39, 120, 185));
			mPaint.setStyle(Paint.Style.STROKE); //繪製空心圓 或 空心矩形
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			
			mRect.left = padding + move;	// 左上角x
			mRect.top = padding;			// 左上角y
			mRect.right = w - padding + move;	// 右下角x
			mRect.bottom = h - padding;		// 右下角y
			
			// Starts at 270 degrees, the top, and the negative sweep runs counterclockwise, so
			// progress 32 of 100 sweeps -115.2 degrees.
			canvas.drawArc(mRect, 270, (float)progress / maxProgress * -360f, false, mPaint);
		}
	}
		
	
	public void setMaxProgress(int max) {
		this.maxProgress =max;
	}

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
    
    public void setProgressNotInUiThread(int progress){
        this.progress = progress;
        // postInvalidate can be called from any thread.
        this.postInvalidate();  //在你的方法（不一定是在UI線程)中 引用這個方法來更新
    }
}
