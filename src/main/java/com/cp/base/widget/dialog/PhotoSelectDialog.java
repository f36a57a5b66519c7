/*
 * A dialog offering a camera choice and an album choice, which passes each button click to a
 * listener set with setSelectListener. The view is inflated once at construction and placed into
 * the window every time show runs. It inherits the broadcast-driven dismiss from AbstractDialog.
 * Clicks made before a listener is set do nothing.
 */
package com.cp.base.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.cp.cls_business.R;

/**
 * 头像选择对话框
 * 
 */
public class PhotoSelectDialog extends AbstractDialog
{

	private Window mWindow;

	private Context context;

	private OnSelectListener listener;

	private View mView;

	public PhotoSelectDialog(Context context)
	{
		// super(context) applies the PopMenu style; the context field is set before init because
		// init inflates with it.
		super(context);

		this.context = context;
		init();
	}

	private void init()
	{
		this.mView = LayoutInflater.from(this.context).inflate(R.layout.photo_selector, null);
		mView.findViewById(R.id.from_camera).setOnClickListener(new View.OnClickListener()
		{

			// The listener is read at click time, so one set after construction still takes
			// effect; this handler does not dismiss the dialog.
			public void onClick(View v)
			{
				if (PhotoSelectDialog.this.listener != null)
				{
					PhotoSelectDialog.this.listener.openCamera();
				}
			}

		});

		mView.findViewById(R.id.from_album).setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (PhotoSelectDialog.this.listener != null)
				{
					PhotoSelectDialog.this.listener.openAlbum();
				}
			}

		});
	}

	public void setSelectListener(OnSelectListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void show()
	{
		super.show();

		mWindow = this.getWindow();

		// The content view is set after super.show, on every show, onto the window of the shown
		// dialog.
		mWindow.setContentView(this.mView);

	}

	public interface OnSelectListener
	{
		public void openAlbum();

		public void openCamera();
	}

}
