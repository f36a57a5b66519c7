/*
 * Bottom popup with an optional title bar, a centre container that subclasses fill through
 * addView, and OK and cancel buttons. The cancel button calls hide(), which reports onHide() to
 * the optional OnPopMenuListener before dismissing; show() reports onShow() before the window
 * opens. With a null listener both hooks do nothing.
 */
package com.cp.base.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cp.cls_business.R;

public class PopMenu extends AbstractPopMenu {
	private LinearLayout mTitleContainer;
	private LinearLayout mContainer;
	private TextView mTitle;
	private Button mOKButton;
	private Button mCancelButton;
	private OnPopMenuListener mPopMenuListener;
	private View.OnClickListener mOnOKButtonClickListener;
	private View mButtonDivider;
	private Context mContext;

	public PopMenu(Context context, OnPopMenuListener listener) {
		super(context);
		mContext = context;
		mPopMenuListener = listener;
		// The content must be set before initViews, which looks up every child view in it.
		setContentView(R.layout.common_pop_menu);
		initViews();
	}

	private void initViews() {
		mTitleContainer = (LinearLayout) findViewById(R.id.title_container);
		mTitle = (TextView) findViewById(com.cp.library.R.id.title);
		mContainer = (LinearLayout) findViewById(R.id.center_view);
		mOKButton = (Button) findViewById(R.id.btn_ok);
		mCancelButton = (Button) findViewById(R.id.btn_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
		mButtonDivider = findViewById(R.id.btn_ok_divider);
	}

	@Override
	public void setTitle(int text) {
		// Resolves the string resource through the stored context, then applies the same empty
		// check.
		setTitle(mContext.getString(text));
	}

	public void setTitle(String text) {
		// Null or empty text keeps the current title.
		if (!TextUtils.isEmpty(text)) {
			mTitle.setText(text);
		}
	}

	public void setShowTitle(boolean isShow) {
		if (isShow) {
			mTitleContainer.setVisibility(View.VISIBLE);
		} else {
			mTitleContainer.setVisibility(View.GONE);
		}
	}

	public void setOnOKButtonClickListener(View.OnClickListener listener) {
		// The OK button and its divider are shown even for a null listener, and a null leaves any
		// earlier click handler in place.
		mOKButton.setVisibility(View.VISIBLE);
		mButtonDivider.setVisibility(View.VISIBLE);
		if (listener != null) {
			mOnOKButtonClickListener = listener;
			mOKButton.setOnClickListener(mOnOKButtonClickListener);
		}

	}

	public void addView(View view) {
		// Views added when the centre container was not found are ignored.
		if (mContainer != null) {
			mContainer.addView(view);
		}
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void hide() {
		super.hide();
	}

	@Override
	public void onShow() {
		if (mPopMenuListener != null) {
			mPopMenuListener.onShow();
		}
	}

	@Override
	public void onHide() {
		if (mPopMenuListener != null) {
			mPopMenuListener.onHide();
		}
	}

	public interface OnPopMenuListener {
		public void onShow();

		public void onHide();
	}
}
