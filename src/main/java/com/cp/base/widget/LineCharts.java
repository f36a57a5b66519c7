/*
 * Custom view that draws a line chart of integer counts over time slots: a y axis with five
 * labelled ticks, an x axis labelled from the DateUtils slots of the chosen mode, and a polyline
 * of the counts. Callers set the mode (x labels and x_count), the maximum (a rounded scale and the
 * y labels) and the counts; onDraw paints nothing until both label lists hold entries, so setMax
 * must have run at least once. Vertical spacing havar is fixed at construction, while horizontal
 * spacing wavar is recomputed on each draw.
 */
package com.cp.base.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.cp.base.utils.DateUtils;
import com.cp.base.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class LineCharts extends View {
	private Paint axiesPaint;// 画笔

	private static final String TAG = "LineCharts";

	
	private static float DEFAULT_X_DISTANCE = 50;
	
	private static final int DEFAULT_COUNT = 5;
	private static final int DEFAULT_MAX = 500;

	private List<String> yData = new ArrayList<String>(); // y轴的值
	
	private List<String> xData = new ArrayList<String>(); // x轴的值
	
	private int max = DEFAULT_MAX; // 最大值
	
	private int xTextColor = 0xFFF05285; // x轴文字颜色
	
	private int yTextColor = 0xFF929292; // y轴颜色
	
	private int lineColor = 0xFFE96072; // 直线颜色
	
	private int x_count = 14;

	private int textSize = 16; // 字体大小

	public List<Integer> counts;

	private boolean hasOnce = false;

	public static final int MODE_DAY = 1;
	public static final int MODE_WEEK = 2;
	public static final int MODE_MONTH = 3;
	public static final int MODE_YEAR = 4;
	
	private int mode;
	/**
	 * Vertical step between y ticks in pixels, a 25th of the screen height; a 1920-pixel-high
	 * screen gives 76.
	 */
	int havar;
	float density;
	
	/**
	 * Horizontal step between x slots, set in drawAxies and reused by drawText and drawLine.
	 */
	int wavar;
	int densityDpi;

	public LineCharts(Context context) {
		this(context, null);
	}
	
	public LineCharts(Context context, AttributeSet attrs) {
		super(context, attrs);
		ScreenUtils.initScreen((Activity)context);
		axiesPaint = new Paint();
		DisplayMetrics metric = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
        .getMetrics(metric);
        havar = (int) ((ScreenUtils.getScreenH())/25);
        density = metric.density;  // 屏幕密度（0.75 / 1.0 / 1.5）

		
		counts = new ArrayList<Integer>();
		initData();
	}

	private void initData() {
		xData.clear();
		xData.add("0");
		for (int i = 1; i < 13; i++) {
			xData.add(i * 2 + "");
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,  int heightMeasureSpec) {
		int height = havar * 7;
		setMeasuredDimension(widthMeasureSpec, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (xData.size() == 0 || yData.size() == 0) {
			return;
		}
		drawAxies(canvas);
		drawText(canvas);
		drawLine(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

	}

	private void drawAxies(Canvas canvas) {
		// e.g. a 1080-pixel width, minus 30 if dp2px(10) is 30, minus 36 leaves 1014; divided by
		// 14 slots gives 72.
		wavar = (int) ( (ScreenUtils.getScreenW() - ScreenUtils.dp2px(10) - 36)/x_count);
		
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setAntiAlias(true);
		Path path = new Path();
		path.moveTo(DEFAULT_X_DISTANCE, 10);
		path.lineTo(DEFAULT_X_DISTANCE - 7.5f, 25);
		path.lineTo(DEFAULT_X_DISTANCE, 20);
		path.lineTo(DEFAULT_X_DISTANCE + 7.5f, 25);
		path.close();
		canvas.drawPath(path, p);
		
		axiesPaint.setColor(Color.BLACK);
		
		canvas.drawLine(DEFAULT_X_DISTANCE - 1,
				20,
				(DEFAULT_X_DISTANCE - 1),
				40 + havar * 5, axiesPaint);

		// Five short ticks to the left of the axis at 40 + havar*i; drawText puts the y labels
		// beside the same rows.
		for (int i = 0; i < 5; i++) {
			float tempY =  40 + havar * i;
			canvas.drawLine(DEFAULT_X_DISTANCE - 5, 40 + havar * i,
					DEFAULT_X_DISTANCE,
					tempY, axiesPaint);
		}
		canvas.drawLine(DEFAULT_X_DISTANCE-4, 36 + havar * 5,
				wavar * (x_count-1) + DEFAULT_X_DISTANCE-4, 36 + havar * 5,
				axiesPaint);
        
		for (int i = 1; i < x_count-1; i++) {
			float temp = DEFAULT_X_DISTANCE - 4 +  wavar * i;
			canvas.drawLine(DEFAULT_X_DISTANCE - 4 +  wavar * i, 36 + havar * 5,
					temp, 41 + havar * 5,
					axiesPaint);
		}
		
		path.reset();
		path.moveTo(DEFAULT_X_DISTANCE-4 + wavar * (x_count-1),  36.5f + havar * 5);
		path.lineTo(DEFAULT_X_DISTANCE-4 + wavar * (x_count-1)-15, 29 + havar * 5);
		path.lineTo(DEFAULT_X_DISTANCE-4 + wavar * (x_count-1)-10,  36.5f + havar * 5);
		path.lineTo(DEFAULT_X_DISTANCE-4 + wavar * (x_count-1)-15, 42 + havar * 5);
		path.close();
		canvas.drawPath(path, p);
	}

	private void drawText(Canvas canvas) {
		// 画y轴上的值
		axiesPaint.setTextSize(16);
		axiesPaint.setColor(yTextColor);
		for (int i = 0; i < 5; i++) {
			// Reads exactly five labels, matching the DEFAULT_COUNT entries setYData produces.
			canvas.drawText(yData.get(i),  DEFAULT_X_DISTANCE - 35, 45 + havar * i, axiesPaint);
		}

		// 画x轴上的值
		axiesPaint.setTextSize(textSize);
		axiesPaint.setColor(xTextColor);
		if(mode==MODE_MONTH) {
		// Month mode labels only slots 0, 3, 6, ...; other modes label every slot.
		for (int i = 0; i < xData.size(); i+=3) {
			// Each label is shifted left by length*textSize/3 to sit roughly centred on its tick,
			// e.g. "12" at size 16 moves 10 pixels.
			canvas.drawText(xData.get(i),
					DEFAULT_X_DISTANCE-4 +  wavar * i
							- (xData.get(i).length() * textSize / 3), 42+textSize + havar * 5,
					axiesPaint);
		}
		}else{
			for (int i = 0; i < xData.size(); i++) {
				canvas.drawText(xData.get(i),
						DEFAULT_X_DISTANCE-4 +  wavar * i
								- (xData.get(i).length() * textSize / 3), 42+textSize + havar * 5,
						axiesPaint);
			}
		}
	}

	private void drawLine(Canvas canvas) {
		// 画折线
		axiesPaint.setColor(lineColor);
		axiesPaint.setAntiAlias(true);
		axiesPaint.setStrokeWidth(1.5f);
		float currentX =  DEFAULT_X_DISTANCE;
		float currentY =  35 + havar * 5 ;
		if(mode==MODE_MONTH){
			// Month points land on slots 4, 7, 10, ... because temp grows by 3 before each point.
			int temp = 1;
			for (int i = 1; i <= counts.size(); i++) {
				temp += 3;
				float tempX =  DEFAULT_X_DISTANCE-4 + wavar * temp;
				// A count equal to max reaches 35 + havar*4 above the baseline; this branch
				// applies no clamp to larger counts.
				float tempY = (float) (35 + havar * 5 - counts.get(i - 1) * 1.0
						/ max * (35 + havar * 4));
				// A zero count draws no segment into its point, but that point still becomes the
				// start of the next segment.
				if (counts.get(i - 1) != 0) {
					canvas.drawLine(currentX, currentY, tempX, tempY, axiesPaint);
				}
				currentX = tempX;
				currentY = tempY;
			}
		}else {
			for (int i = 1; i <= counts.size(); i++) {
				float tempX =  DEFAULT_X_DISTANCE-4 + wavar * i;
				float tempY;
				double scale = counts.get(i-1)*1.0/max;
				// Counts at or above max are held at the top, y = havar; e.g. with havar 76 the
				// baseline is 415 and a half-max count sits at 415 - 339*0.5 = 245.5.
				if (scale >= 1) {
					tempY = 35 + havar * 5 - (35 + havar * 4);   //max
				} else {
					tempY = (float) (35 + havar * 5 - (35 + havar * 4) * scale);
					
				}
				if (counts.get(i - 1) != 0) {
					canvas.drawLine(currentX, currentY, tempX, tempY, axiesPaint);
				}
				currentX = tempX;
				currentY = tempY;
			}
		}

	}

	/**
	 * 设置数值
	 * 
	 * @param counts
	 *            传入的点的数值
	 */
	public void setCounts(List<Integer> counts) {
		// The list is kept by reference and redrawn through postInvalidate, which may be called
		// off the UI thread.
		this.counts = counts;

		postInvalidate();
	}

	/**
	 * 设置y轴的最大值,  改动的时候这里
	 * 
	 * @param max
	 */
	public void setMax(double max) {
		// Scales the value down to at most 10, then sets the axis top to 10 or 5 times the
		// remaining power of ten: setMax(800) goes 80, 8, and since 8 > 5 gives 800/8*10 = 1000;
		// setMax(300) goes 30, 3 and gives 300/3*5 = 500.
		double temp = max;
		while(max>10){
			max /= 10;
		}
		if(max>5){
			this.max = (int) (temp/max*10);
		}else{
			this.max = (int) (temp/max*5);
		}
		setYData();
		invalidate();
	}

	private void setYData() {
		yData.clear();
		double d = max;
		for (int i = 0; i < DEFAULT_COUNT; i++) {
			// Labels run top to bottom in steps of max/5 (integer division): max 5000 gives 5.0k,
			// 4.0k, 3.0k, 2.0k and 1000, since only values above 1000 take the k form.
			double tempMax = this.max - (max/DEFAULT_COUNT)*i;
			if(tempMax > 1000)
			yData.add(String.format("%.1f", (tempMax / 1000)) + "k");
			else
				yData.add("" + String.format("%.0f", tempMax));
		}
	}

	/**
	 * 设置模式
	 * 
	 * @param mode
	 */
	public void setMode(int mode) {
		switch (mode) {
		case MODE_DAY:
			this.mode = mode;
			x_count = DateUtils.getDaySlot().size() + 1;
			break;
		case MODE_WEEK:
			this.mode = mode;
			x_count =  DateUtils.getWeekSlot().size() + 1;
			break;
		case MODE_MONTH:
			this.mode = mode;
			x_count = DateUtils.getMonthSlot().size() + 1;
			break;
		case MODE_YEAR:
			this.mode = mode;
			x_count = DateUtils.getYearSlot().size() + 1;
			break;
		}
		setData();
		invalidate();
	}

	public void setData() {
		xData.clear();
		// Reloads x labels for the current mode; while mode is still 0 the list stays empty and
		// onDraw paints nothing.
		switch (mode) {
		case MODE_DAY:
			xData.addAll(DateUtils.getDaySlot());
			break;
		case MODE_WEEK:
			xData.addAll(DateUtils.getWeekSlot());
			break;
		case MODE_MONTH:
			xData.addAll(DateUtils.getMonthSlot());
			break;
		case MODE_YEAR:
			xData.addAll(DateUtils.getYearSlot());
			break;
		}
	}

	public void setOnce(boolean hasOnce) {
		this.hasOnce = hasOnce;
	}


	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

}
