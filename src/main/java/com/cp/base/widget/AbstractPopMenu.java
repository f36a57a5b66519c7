/*
 * Base for bottom-anchored popup dialogs: show() toggles the dialog, and when opening runs the
 * subclass onShow() hook, sizes the window to the full display width with wrapped height and the
 * show animation style, then shows it; hide() runs onHide() before dismissing.
 */
package com.cp.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.cp.cls_business.R;

abstract public class AbstractPopMenu extends Dialog {
	private Window mWindow;
	private int mWidth;
	private int mStyle;

	public AbstractPopMenu(Context context) {
		super(context, R.style.PopMenu);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mWidth = wm.getDefaultDisplay().getWidth();
		mWindow = this.getWindow();
		mStyle = R.style.DialogShowStyle;
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void show() {
		// A second show() while visible closes the menu instead, and that path does not call
		// onHide().
		if(isShowing()){
			dismiss();
		} else{
		onShow();
		WindowManager.LayoutParams wl = mWindow.getAttributes();
		wl.windowAnimations = mStyle;
		wl.width = mWidth;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindow.setAttributes(wl);
		mWindow.setGravity(Gravity.BOTTOM);
		super.show();
		}
	}

	@Override
	public void hide() {
		onHide();
		dismiss();
	}

	abstract public void onShow();

	abstract public void onHide();
}
