/*
 * Wraps a title bar layout of left and right image buttons, a title text, and an optional right
 * text with a divider. init inflates the layout straight into this RelativeLayout and caches its
 * children. The setters then show buttons, set texts and resize the side containers. setLeftText
 * and setRightText share the bLeftText flag, so the left container keeps the icon width once left
 * text is in use.
 */
package org.tordero.base.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.tordero.base.R;

public class TitleBar extends RelativeLayout {
	private Context mContext;
	private LinearLayout mLeftLayout;
	private LinearLayout mRightLayout;
	private ImageButton mLeftBtn;
	private ImageButton mRightBtn;
	private TextView mTitleText;
	private TextView mRightText;
	private ImageView mRightSplit;
	/**
	 * True once setLeftText has run; setRightText then leaves the left container's width alone.
	 */
	private boolean bLeftText;

	public TitleBar(Context context) {
		super(context);
		init(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		// attachToRoot is true, so the layout's views become children of this bar and findViewById
		// on this finds them.
		LayoutInflater.from(mContext).inflate(R.layout.layout_title_bar, this, true);

		mLeftLayout = (LinearLayout) findViewById(R.id.left_layout);
		mRightLayout = (LinearLayout) findViewById(R.id.right_layout);
		mLeftBtn = (ImageButton) findViewById(R.id.left_btn);
		mRightBtn = (ImageButton) findViewById(R.id.right_btn);
        mTitleText = (TextView) findViewById(R.id.title_bar_text);
        mRightText = (TextView) findViewById(R.id.right_text);
        mRightSplit = (ImageView) findViewById(R.id.right_split);
        bLeftText = false;
	}

	public ImageButton getLeftBtn() {
		return mLeftBtn;
	}

	public ImageButton getRightBtn() {
		return mRightBtn;
	}

	public void setText(String text) {
		mTitleText.setText(text);
	}

	/**
	 * Reuses the title TextView rather than a separate view: it is aligned left and the left
	 * container shrinks to the icon width.
	 */
	public void setLeftText(String text) {
		mTitleText.setText(text);
        mTitleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLeftLayout.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.title_bar_icon_width);
        mLeftLayout.setLayoutParams(params);
        bLeftText = true;
	}
	
	/**
	 * Shows the right text and its divider and widens the right container to the side width.
	 * Without left text the left container gets the same width, so both sides match. Calling order
	 * with setLeftText does not change the final left width: either way it ends at the icon width.
	 */
	public void setRightText(String text) {
		mRightText.setText(text);
        mRightText.setVisibility(View.VISIBLE);
        mRightSplit.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRightLayout.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.title_bar_side_width);
        mRightLayout.setLayoutParams(params);
        
        if (!bLeftText) {
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) mLeftLayout.getLayoutParams();
            leftParams.width = (int) getResources().getDimension(R.dimen.title_bar_side_width);
            mLeftLayout.setLayoutParams(leftParams);
        }
	}

	/**
	 * Both buttons are made visible here; until a drawable setter runs, their visibility is
	 * whatever the inflated layout gives.
	 */
	public void setDrawableRes(int rLeft, int rRight) {
        mLeftBtn.setImageResource(rLeft);
        mRightBtn.setImageResource(rRight);
        mLeftBtn.setVisibility(View.VISIBLE);
        mRightBtn.setVisibility(View.VISIBLE);
	}

	public void setLeftDrawableRes(int rLeft) {
        mLeftBtn.setImageResource(rLeft);
        mLeftBtn.setVisibility(View.VISIBLE);
	}

	public void setRightDrawableRes(int rRight) {
        mRightBtn.setImageResource(rRight);
        mRightBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The bar itself gets no listener: the same one goes to both buttons, the right text and the
	 * title, so the handler must tell them apart by the view it receives.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
        mLeftBtn.setOnClickListener(listener);
        mRightBtn.setOnClickListener(listener);
        mRightText.setOnClickListener(listener);
        mTitleText.setOnClickListener(listener);
	}
}
