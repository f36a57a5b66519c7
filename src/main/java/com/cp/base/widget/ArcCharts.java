/*
 * Custom view that paints one filled red pie wedge, its bounding oval placed at half the screen
 * width read from ScreenUtils when the view is built.
 */
package com.cp.base.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cp.base.utils.ScreenUtils;

public class ArcCharts extends View {
	private Paint paint;
	private int centerPoint;

	
	public ArcCharts(Context context) {
		this(context,null);
		
	}
	
	public ArcCharts(Context context, AttributeSet attrs) {
		super(context, attrs);
		ScreenUtils.initScreen((Activity)context);
		
		centerPoint = ScreenUtils.getScreenW()/2;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		
		RectF oval2 = new RectF(centerPoint, 100, (float)(centerPoint +70), (float) 240);
		// Angles are degrees clockwise from three o'clock, so the wedge starts at the bottom (90)
		// and sweeps 160 to 250; useCenter true closes it through the oval's centre.
		canvas.drawArc(oval2, 90, 160, true, paint); 
		
	} 
}
