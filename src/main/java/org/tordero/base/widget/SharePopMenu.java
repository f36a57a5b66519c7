/*
 * Builds a grid pop menu of share targets, each a ShareItem with a display label, a key string and
 * an icon selector. Every constructor first installs the same seven default targets through
 * init(). The list constructor then appends the caller's items after them, and addMore() appends
 * one more entry with its own icon.
 */
package org.tordero.base.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.cp.base.widget.GridPopMenu;

import org.tordero.base.R;

public class SharePopMenu extends GridPopMenu {

	public SharePopMenu(Context context) {
        super(context);
        init();
	}

	public SharePopMenu(Context context, OnPopMenuListener listener) {
		super(context, listener);
		init();
	}

	public SharePopMenu(Context context, OnPopMenuListener listener, List<ShareItem> list) {
		super(context, listener);
		init();
		addItems(list);
	}

	private void init() {
		List<ShareItem> defaults = new ArrayList<>();
		defaults.add(new ShareItem("微信好友", "Wechat", R.drawable.selector_share_wechat));
		defaults.add(new ShareItem("朋友圈", "WechatMoments", R.drawable.selector_share_friends));
		defaults.add(new ShareItem("QQ好友", "QQ", R.drawable.selector_share_qq));
		defaults.add(new ShareItem("QQ空间", "QZone", R.drawable.selector_share_qzone));
		defaults.add(new ShareItem("腾讯微博", "TencentWeibo", R.drawable.selector_share_tencent));
		defaults.add(new ShareItem("浏览器打开", "browser", R.drawable.selector_share_link));
		defaults.add(new ShareItem("复制链接", "copy", R.drawable.selector_share_link));
		// setItems runs before any addItems call in the constructors, so the defaults always come
		// first.
		setItems(defaults);
	}

	public void addMore() {
		addItem(new ShareItem("更多", "more", R.drawable.selector_share_more));
	}
}
