package com.cp.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.chart.PieData;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie chart of the statistics pages: one slice per PieData (its percentage of the circle in its
 * colour), and beside the pie a legend line per slice with its label.
 */
public class PieChart02View extends View {
	private List<PieData> mData = new ArrayList<PieData>();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public PieChart02View(Context context) {
		this(context, null);
	}

	public PieChart02View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces the slices shown.
	 */
	public void chartDataAdd(List<PieData> data) {
		mData.clear();
		mData.addAll(data);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() / 2, getHeight()) - 10;
		mOval.set(10, 10, size, size);
		float textSize = getResources().getDisplayMetrics().density * 14;
		mPaint.setTextSize(textSize);
		float start = -90;
		float y = 10;
		for (PieData data : mData) {
			float sweep = (float) (data.getPercentage() * 360 / 100);
			mPaint.setColor(data.getSliceColor());
			canvas.drawArc(mOval, start, sweep, true, mPaint);
			start += sweep;
			canvas.drawRect(size + 20, y, size + 20 + textSize, y + textSize, mPaint);
			mPaint.setColor(Color.BLACK);
			canvas.drawText(data.getLabel() + "%", size + 30 + textSize, y + textSize, mPaint);
			y += textSize * 1.5f;
		}
	}
}
