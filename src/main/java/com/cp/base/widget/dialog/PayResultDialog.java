/*
 * A dialog whose one-argument constructor supplies its own default style, with a nested listener
 * interface for success and failure callbacks. The constructors only pass the context and theme on
 * to Dialog; no content view or view field is set up here.
 */
package com.cp.base.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cp.cls_business.R;

public class PayResultDialog extends Dialog
{
	private TextView mTotalHint;
	
	private TextView mTotalUnit;
	
	private TextView mTotalPrice;
	
	private TextView mPayHint;
	
	private TextView mPayUnit;
	
	private TextView mPayPrice;
	
	private Button mConfirm;
	
	private Button mCancel;
	
	private TextView mResult;
	
	private View mView;

	public PayResultDialog(Context context)
	{
		// Building the dialog from a Context alone uses the PayResultDialog style.
		this(context, R.style.PayResultDialog);
	}

	public PayResultDialog(Context context, int theme)
	{
		super(context, theme);
		
	}
	
	public interface OnPayResultListener
	{
		public void onSuccess();

		public void onFailure();
	}

}
