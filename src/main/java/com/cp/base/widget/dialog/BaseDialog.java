/*
 * A dialog with OK and Cancel buttons whose content view must contain fixed ids for the title, the
 * dividers and the two buttons; onContentChanged looks them up after setContentView and throws if
 * any is missing. Each button click runs in the same order: the onButtonClick hook, hiding the
 * soft keyboard, the result listener, the custom click listener, and finally dismiss unless
 * auto-hide was turned off. The text and visibility setters use the looked-up buttons, so they
 * work only after a content view has been set.
 */
package com.cp.base.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cp.cls_business.R;

/**
 * 通用导航类对话框
 */
public class BaseDialog extends ToastDialog
{
	private Button mOKButton;

	private Button mCancelButton;

	private View mBottomDivider;

	private View mButtonDivider;

	/**
	 * Protected so that subclasses can add behaviour to the buttons; it runs after the result
	 * listener and before the automatic dismiss.
	 */
	protected View.OnClickListener mOnCancelButtonCustomClickListener;

	protected View.OnClickListener mOnOKButtonCustomClickListener;

	private View.OnClickListener mOnOKButtonClickListener;

	private View.OnClickListener mOnCancelButtonClickListener;

	private OnDialogResultListener mOnDialogResultListener;

	private Bundle mResult;

	/**
	 * Starts as true in init; when false the dialog stays open after either button, and the caller
	 * must dismiss it.
	 */
	private boolean bAutoHide;

	public BaseDialog(Activity activity)
	{
		super(activity);
		init();
	}

	public BaseDialog(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Both click listeners are built in the constructor, before any subclass calls setContentView,
	 * so the listeners that onContentChanged attaches are never null.
	 */
	private void init()
	{
		bAutoHide = true;
		mOnOKButtonClickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onButtonClick(v);
				// Uses the clicked view's window token to close the soft keyboard for this
				// dialog's window before any listener runs.
				hideSoftInput(v);
				if (mOnDialogResultListener != null)
				{
					mOnDialogResultListener.OnOKResult(mResult);
				}
				if (mOnOKButtonCustomClickListener != null)
				{
					mOnOKButtonCustomClickListener.onClick(v);
				}

				// Dismiss comes last, so both listeners can still read the dialog's views before
				// it closes.
				if (bAutoHide)
				{
					dismiss();
				}

			}
		};

		mOnCancelButtonClickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onButtonClick(v);
				hideSoftInput(v);
				if (mOnDialogResultListener != null)
				{
					mOnDialogResultListener.OnCancelResult(mResult);
				}
				if (mOnCancelButtonCustomClickListener != null)
				{
					mOnCancelButtonCustomClickListener.onClick(v);
				}

				if (bAutoHide)
				{
					dismiss();
				}

			}
		};
	}

	/**
	 * Runs on every setContentView: super first checks the title and the top divider, then these
	 * four views are checked, so a layout missing any of them fails inside setContentView with a
	 * RuntimeException.
	 */
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();

		mBottomDivider = this.findViewById(R.id.common_dialog_bottom_divider_line);
		if (mBottomDivider == null)
		{
			throw new RuntimeException("Your content must have a ImageButton whose id attribute is "
					+ "'R.id.common_dialog_bottom_divider_line'");
		}

		mButtonDivider = this.findViewById(R.id.common_dialog_button_divider_line);
		if (mButtonDivider == null)
		{
			throw new RuntimeException("Your content must have a ImageButton whose id attribute is "
					+ "'R.id.common_dialog_button_divider_line'");
		}

		mOKButton = (Button) this.findViewById(R.id.common_dialog_btn_ok);
		if (mOKButton == null)
		{
			throw new RuntimeException("Your content must have a ImageButton whose id attribute is " + "'R.id.common_dialog_btn_ok'");
		}

		mCancelButton = (Button) this.findViewById(R.id.common_dialog_btn_cancel);
		if (mCancelButton == null)
		{
			throw new RuntimeException("Your content must have a ImageButton whose id attribute is " + "'R.id.common_dialog_btn_cancel'");
		}

		mOKButton.setOnClickListener(mOnOKButtonClickListener);
		mCancelButton.setOnClickListener(mOnCancelButtonClickListener);
	}

	/**
	 * An empty hook for subclasses; it runs first on either button, before the keyboard is hidden
	 * and before any listener.
	 */
	protected void onButtonClick(View view)
	{

	}

	/**
	 * The button divider follows the OK button's visibility, while setShowCancelButton changes
	 * only the Cancel button.
	 */
	public void setShowOKButton(boolean bShow)
	{
		if (bShow)
		{
			mOKButton.setVisibility(View.VISIBLE);
			mButtonDivider.setVisibility(View.VISIBLE);
		}
		else
		{
			mOKButton.setVisibility(View.GONE);
			mButtonDivider.setVisibility(View.GONE);
		}
	}

	public void setShowCancelButton(boolean bShow)
	{
		if (bShow)
		{
			mCancelButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mCancelButton.setVisibility(View.GONE);
		}
	}

	public void setOnDialogResultListener(OnDialogResultListener listener)
	{
		mOnDialogResultListener = listener;
	}

	public void setOKText(int stringResId)
	{
		mOKButton.setText(stringResId);
	}

	public void setOKText(String text)
	{
		mOKButton.setText(text);
	}

	public void setCancelText(int stringResId)
	{
		mCancelButton.setText(stringResId);
	}

	public void setCancelText(String text)
	{
		mCancelButton.setText(text);
	}

	public void setAutoHide(boolean bAutoHide)
	{
		this.bAutoHide = bAutoHide;
	}

	/**
	 * Called from the button click handlers with the result bundle, before the custom click
	 * listener and before the automatic dismiss.
	 */
	public interface OnDialogResultListener
	{
		// 操作完成
		public void OnOKResult(Bundle result);

		// 操作取消
		public void OnCancelResult(Bundle result);
	}

	public void setOkEnabled(boolean flag)
	{
		mOKButton.setEnabled(flag);
	}

}
