/*
 * A dialog with a text field, filled in advance from the constructor's text unless that text is
 * null or empty. It reports through its own listener by installing a result listener on the base
 * dialog. OK passes the field's current content, Cancel calls onEditCancel, and both are skipped
 * when no listener was given.
 */
package com.cp.base.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.cp.cls_business.R;

/**
 * 包含输入框的自定义对话框
 * 
 * 
 */
public class EditTextDialog extends BaseDialog
{
	private String mText;

	private OnEditCompleteListener mOnEditCompleteListener;

	private EditText mEditText;

	public EditTextDialog(Context context, OnEditCompleteListener onEditCompleteListener, String text)
	{
		super(context);
		setContentView(R.layout.dialog_edittext);
		mText = text;
		mOnEditCompleteListener = onEditCompleteListener;
		mEditText = (EditText) this.findViewById(R.id.dialog_common_confirm_edittext);

		// TextUtils.isEmpty treats null and "" alike, so either one leaves the field with the
		// layout's own text.
		if (!TextUtils.isEmpty(mText))
		{
			mEditText.setText(mText);
		}

		// A later call to setOnDialogResultListener replaces this listener, and then neither
		// onEditComplete nor onEditCancel is called.
		setOnDialogResultListener(new BaseDialog.OnDialogResultListener()
		{

			@Override
			public void OnOKResult(Bundle result)
			{
				// Read at click time, so the callback gets what the user typed rather than the
				// starting text.
				String content = mEditText.getText().toString();

				if (mOnEditCompleteListener != null)
				{
					mOnEditCompleteListener.onEditComplete(content);
				}
			}

			@Override
			public void OnCancelResult(Bundle result)
			{
				if (mOnEditCompleteListener != null)
				{
					mOnEditCompleteListener.onEditCancel();
				}
			}
		});
	}

	/**
	 * 编辑完成监听器
	 * 
	 * 
	 */
	public interface OnEditCompleteListener
	{
		/**
		 * 编辑完成
		 * 
		 * @param content 编辑后的内容
		 */
		public void onEditComplete(String content);

		/**
		 * 取消编辑
		 */
		public void onEditCancel();
	}

}
