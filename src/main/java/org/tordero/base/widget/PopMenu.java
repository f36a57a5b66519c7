/*
 * Default bottom popup built on AbstractPopMenu, with a title bar, a center container for
 * caller-supplied views, and OK and cancel buttons from a fixed layout. The cancel button hides
 * the menu, which calls onHide and so the OnPopMenuListener. The OK button and its divider are
 * made visible only in setOnOKButtonClickListener. The listener's onShow runs each time show opens
 * the menu.
 */
package org.tordero.base.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.tordero.base.R;

/**
 * PopMenu默认实现
 */
public class PopMenu extends AbstractPopMenu {

	private TextView mTitle;
	private Button mOKButton;
	private Button mCancelButton;
	private LinearLayout mContainer;
	private LinearLayout mTitleContainer;
	private View mButtonDivider;
	private OnPopMenuListener mPopMenuListener;
	private View.OnClickListener mOnOKButtonClickListener;
	private Context mContext;


	public PopMenu(Context context, OnPopMenuListener l) {
		super(context);
		this.mContext = context;
		mPopMenuListener = l;
		// The content view must be set before initViews, since the dialog's findViewById searches
		// it.
		setContentView(R.layout.common_pop_menu);
		initViews();
	}

	private void initViews() {
			
		mTitleContainer = (LinearLayout) this.findViewById(R.id.title_container);
		mTitle = (TextView) this.findViewById(R.id.title);
		mContainer = (LinearLayout) this.findViewById(R.id.center_view);
		mOKButton = (Button) this.findViewById(R.id.btn_ok);
		
		mCancelButton = (Button) this.findViewById(R.id.btn_cancel);
		mCancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopMenu.this.hide();
			}
		});
		
		mButtonDivider = this.findViewById(R.id.btn_ok_divider);
	}
	
	/**
	 * 设置标题通过资源Id
	 *
	 * @param resId
	 */
	@Override
	public void setTitle(int resId) {
		// Resolves the resource through the stored context and reuses the string version, so an
		// empty string leaves the title unchanged.
		this.setTitle(mContext.getText(resId).toString());	
	}
	
	/**
	 * 设置标题
	 *
	 * @param title
	 */
	public void setTitle(String title) {
		// Empty or null titles are ignored and the previous text stays.
		if(!TextUtils.isEmpty(title)){
			mTitle.setText(title);	
		}
    }
	
	/**
	 * 是否显示标题
	 *
	 * @param show
	 */
	public void setShowTitle(boolean show) {
		if (show) {
			mTitleContainer.setVisibility(View.VISIBLE);
		} else {
			mTitleContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置底部确认按钮
	 *
	 * @param onClickListener
	 */
	public void setOnOKButtonClickListener(View.OnClickListener onClickListener) {
		// Shows the button even when the listener is null; a null argument keeps any earlier
		// listener.
		mOKButton.setVisibility(View.VISIBLE);
		mButtonDivider.setVisibility(View.VISIBLE);
		if(onClickListener != null){
			mOnOKButtonClickListener = onClickListener;
			mOKButton.setOnClickListener(mOnOKButtonClickListener);
		}
	}
	
	/**
	 * 增加一个view
	 *
	 * @param view
	 */
	public void addView(View view) {
		// Views are appended to the center container in call order; nothing is removed here.
		if(mContainer != null){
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
		// The listener is optional; without one, showing and hiding have no extra effect.
		if(mPopMenuListener != null){
			mPopMenuListener.onShow();
		}
	}

	@Override
	public void onHide() {
		if(mPopMenuListener != null){
			mPopMenuListener.onHide();
		}
	}
	
	/**
	 * PopMenu的监听动作
	 *
	 */
	public interface OnPopMenuListener{
		/**
		 * 显示PopMenu时的动作
		 *
		 */
		public void onShow();
		/**
		 * 隐藏PopMenu时的动作
		 *
		 */
		public void onHide();
	}
	
}
