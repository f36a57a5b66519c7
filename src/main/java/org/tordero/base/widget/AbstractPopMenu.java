/*
 * Base dialog shown as a full-width, content-height panel anchored to the bottom of the screen,
 * with subclasses supplying the content and the onShow and onHide hooks.
 */
package org.tordero.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import org.tordero.base.R;

/**
 * 定制PopMenu的抽象基类
 *
 */
public abstract class AbstractPopMenu extends Dialog {

	private int mWidth;
	private int mStyle;
	private Window mWindow;

	/**
	 * 初始化一个PopMenu，设置窗口大小，风格
	 *
	 * @param context
	 */
	public AbstractPopMenu(Context context) {
		super(context, R.style.PopMenu);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Width is read once here, so a later change in display size keeps the old width.
		mWidth = wm.getDefaultDisplay().getWidth();
		
		mWindow = getWindow();
		mStyle = R.style.DialogShowStyle;
		setCanceledOnTouchOutside(true);
	}

	/**
	 * 监听，显示窗口时的行为
	 *
	 */
	public abstract void onShow();

	/**
	 * 监听，取消窗口时的行为
	 *
	 */
	public abstract void onHide();
	
	@Override
	public void show() {
		// show toggles: calling it while visible dismisses the dialog directly, without calling
		// onHide.
		if (isShowing()) {
			this.dismiss();
        } else {
        	this.onShow();
        	
    		// onShow has already run when the window is sized, animated and shown here.
    		WindowManager.LayoutParams lp = mWindow.getAttributes();
    		lp.windowAnimations = mStyle;
    		lp.width = mWidth;
    		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    		mWindow.setAttributes(lp);
    		mWindow.setGravity(Gravity.BOTTOM);
 
    		super.show();
        }
	}

	@Override
	public void hide() {
		this.onHide();
		dismiss();
	}

}
