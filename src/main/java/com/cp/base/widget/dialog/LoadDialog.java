/*
 * A loading dialog shown as a square whose side is a quarter of the screen width. The size and the
 * inflated view are prepared in the constructor, and the window's content and size are applied in
 * show, after super.show, every time the dialog is shown.
 */
package com.cp.base.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cp.base.utils.ScreenUtils;
import com.cp.cls_business.R;

/**
 * 自定义加载对话框
 * 
 */
public class LoadDialog extends Dialog
{
	private Context mContext;

	private View mView;

	private WindowManager.LayoutParams lp;

	private int mWidth;

	private Window mWindow;

	private TextView mMessage;

	public LoadDialog(Context context)
	{
		this(context, R.style.LoadDialog);
	}

	public LoadDialog(Context context, int theme)
	{
		super(context, theme);
		mContext = context;
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		ScreenUtils.initScreen((Activity) mContext);
		// Integer division, e.g. a screen width of 1080 gives 270 for both the width and the
		// height.
		mWidth = ScreenUtils.getScreenW() / 4;
		mView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_load, null);
		mMessage = (TextView) mView.findViewById(R.id.loading_hint_text);
	}

	@Override
	public void show()
	{
		super.show();
		
		mWindow = getWindow();
		lp = mWindow.getAttributes();
		lp.width = mWidth;
		lp.height = mWidth;
		mWindow.setContentView(mView);
		mWindow.setAttributes(lp);
		
	}
	
	/**
	 * mMessage belongs to the view inflated in the constructor, so the message can be set before
	 * or after show.
	 */
	public void setMessage(String message)
	{
		mMessage.setText(message);
	}

}
