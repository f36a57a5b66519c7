/*
 * A dialog base that requires a title text view and a divider in its content, checked in
 * onContentChanged. It adds title setters, soft keyboard hiding and a reused long toast. The title
 * setters use the title view, so they work only after setContentView has run.
 */
package com.cp.base.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.cls_business.R;

/**
 * 此对话框类含有一个Toast组件，便于在耗时操作中提示结果
 */
public abstract class ToastDialog extends AbstractDialog
{
	/**
	 * Created on the first showToast and then reused, so a new message replaces the text of the
	 * same toast instead of stacking several toasts.
	 */
	private Toast mToast;

	protected TextView mTitle;

	private View mDivider;

	public ToastDialog(Activity activity)
	{
		super(activity);
	}

	public ToastDialog(Context context)
	{
		super(context);
	}

	@Override
	public void setTitle(int resId)
	{
		mTitle.setText(resId);
	}

	public void setTitle(String title)
	{
		mTitle.setText(title);
	}

	public TextView getTitleTextView()
	{
		return mTitle;
	}

	/**
	 * 隐藏软键盘
	 * 
	 * @param view
	 * 
	 */
	public void hideSoftInput(View view)
	{
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 显示通知消息
	 * 
	 * @param resId
	 * 
	 */
	public void showToast(int resId)
	{
		showToast(getContext().getString(resId));
	}

	/**
	 * 显示通知消息
	 * 
	 * @param text
	 */
	public void showToast(String text)
	{
		if (mToast == null)
		{
			// The empty text is replaced at once by setText below; LENGTH_LONG sets the display
			// time for every later message.
			mToast = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
		}
		mToast.setText(text);
		mToast.show();
	}

	@Override
	public void onContentChanged()
	{
		// super runs first, and subclasses such as BaseDialog call this before their own lookups,
		// so a missing title fails before the button checks.
		super.onContentChanged();

		mTitle = (TextView) this.findViewById(R.id.common_dialog_title_text);
		if (mTitle == null)
		{
			throw new RuntimeException("Your content must have a TextView whose id attribute is " + "'R.id.common_dialog_title_text'");
		}

		mDivider = this.findViewById(R.id.common_dialog_divider_line);
		if (mDivider == null)
		{
			throw new RuntimeException("Your content must have a ImageButton whose id attribute is "
					+ "'R.id.common_dialog_divider_line'");
		}
	}
}
