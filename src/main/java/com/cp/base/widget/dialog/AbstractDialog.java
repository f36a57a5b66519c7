/*
 * A dialog base that closes itself when one particular broadcast action arrives while it is
 * showing. The receiver is built once at construction, registered on the dialog's context in
 * onStart and unregistered in onStop, so it only listens between those two calls. Failures to
 * register or unregister are printed and swallowed.
 */
package com.cp.base.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cp.cls_business.R;

/**
 * 对话框基类
 * 此基类可接收某些广播
 *
 */
public abstract class AbstractDialog extends Dialog
{
	private BroadcastReceiver mReceiver;

	public AbstractDialog(Activity activity)
	{
		// Building the dialog from an Activity uses the PopMenu style and also records that
		// activity as the owner.
		super(activity, R.style.PopMenu);
		init();
		setOwnerActivity(activity);
	}

	public AbstractDialog(Context context, int theme)
	{
		super(context, theme);
		init();
	}

	public AbstractDialog(Context context)
	{
		super(context, R.style.PopMenu);
		init();
	}

	private void init()
	{
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				try
				{
					// Only a dialog that is showing is dismissed; any exception from this is
					// printed and dropped.
					if (isShowing())
					{
						dismiss();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
	}

	// 注册广播接收通知
	private void registerReceiver()
	{
		// The filter matches this one action string, so no other broadcast reaches the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.haoku.common.ACTION_DISMISS_DIALOG");

		try
		{
			getContext().registerReceiver(mReceiver, filter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/* 取消注册广播接收通知 */
	private void unregisterReceiver()
	{
		try
		{
			getContext().unregisterReceiver(mReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		registerReceiver();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver();
	}

}
