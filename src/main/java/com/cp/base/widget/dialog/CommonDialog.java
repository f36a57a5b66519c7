/*
 * A message dialog that sets its layout in the constructor, which runs the base classes' view
 * checks, and then finds the message view used by setMessage and setMessageGravity.
 */
package com.cp.base.widget.dialog;

import android.content.Context;
import android.widget.TextView;

import com.cp.cls_business.R;

/**
 * 提示消息对话框
 */
public class CommonDialog extends BaseDialog
{
	private TextView mMessage;

	public CommonDialog(Context context)
	{
		super(context);
		// Must come before the lookup below; a layout without the base classes' required ids
		// throws here.
		setContentView(R.layout.dialog_common);
		mMessage = (TextView) this.findViewById(R.id.message);
	}

	public void setMessage(String text)
	{
		mMessage.setText(text);
	}

	public void setMessageGravity(int gravity)
	{
		mMessage.setGravity(gravity);
	}
}
