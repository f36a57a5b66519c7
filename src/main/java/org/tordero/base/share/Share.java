package org.tordero.base.share;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cp.base.widget.GridPopMenu;
import org.tordero.base.widget.SharePopMenu;

/**
 * Holds a share pop menu; a picked item opens the URL in a browser, copies it, or shares it
 * through KShare.
 */
public class Share {

	private Context mContext;
	private SharePopMenu mPopMenu;
	private String mTitle;
	private String mContent;
	private String mURL;
	private String mImageURL;
	/**
	 * Static, so one rewriter applies to every Share instance.
	 */
	private static ShareURL mShareURL;

	public static void setShareURL(ShareURL url) {
		mShareURL = url;
	}

	public static Share create(Context context) {
		return new Share(context);
	}

	public static Share create(Context context, String title, String url) {
		return create(context, title, url, null);
	}

	public static Share create(Context context, String title, String url,
			String imageUrl) {
		return new Share(context, title, url, imageUrl);
	}

	public static Share create(Context context, String title, String content,
			String url, String img) {
		return new Share(context, title, content, url, img);
	}

	public Share(Context context) {
		init(context);
	}

	/**
	 * Stores the content but does not show the menu; call show() for that.
	 */
	public Share(Context context, String title, String url, String imageUrl) {
		init(context);
		share(title, null, url, imageUrl);
	}

	public Share(Context context, String title, String content, String url,
			String img) {
		init(context);
		share(title, content, url, img);
	}

	private void init(Context context) {
		mContext = context;
		mPopMenu = new SharePopMenu(mContext);
		mPopMenu.setShowTitle(false);
	}

	public void share(String title, String url) {
		share(title, null, url, null);
	}

	public void share(String title, String url, String img) {
		share(title, null, url, img);
	}

	public void share(ShareContent content) {
		share(content.getTitle(), content.getContent(), content.getUrl(),
				content.getImage());
	}

	/**
	 * Replaces the stored content and the item listener, so the latest call wins.
	 */
	public void share(String title, String content, String url, String imageUrl) {
		mTitle = title;
		mContent = content;
		mURL = url;
		mImageURL = imageUrl;
		mPopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long id) {
				GridPopMenu.ShareItem item = mPopMenu.getItem(pos);
				// The URL is rewritten on each click, so setShareURL takes effect for menus
				// already built.
				String url = mURL;
				if (mShareURL != null) {
					url = mShareURL.getURLToShare(url);
				}
				if (item != null) {
					// Item values are compared by reference. "browser" and "copy" need no
					// platform; any other value is passed to KShare as a platform name. An empty
					// URL makes browser and copy do nothing.
					if (item.share == "browser") {
						if (!TextUtils.isEmpty(url)) {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri uri = Uri.parse(url);
							intent.setData(uri);
							mContext.startActivity(intent);
						}
					} else if (item.share == "copy") {
						if (!TextUtils.isEmpty(url)) {
							ClipboardManager copy = (ClipboardManager) mContext
									.getSystemService(Context.CLIPBOARD_SERVICE);
							copy.setText(url);
							Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG)
									.show();
						}
					} else {
						KShare share = new KShare(mContext,
								new KShare.ShareListener() {

									@Override
									public void onComplete() {
										Toast.makeText(mContext, "分享成功",
												Toast.LENGTH_LONG).show();
									}

									@Override
									public void onError() {
										Toast.makeText(mContext, "分享失败",
												Toast.LENGTH_LONG).show();
									}

									@Override
									public void onCancel() {
										Toast.makeText(mContext, "分享取消",
												Toast.LENGTH_LONG).show();
									}
								});

						share.share(item.share, mTitle, mContent, url,
								mImageURL);
					}
				}
				// The menu hides after every click, even when nothing was done.
				hide();
			}
		});
	}

	public void show() {
		mPopMenu.show();
	}

	public void hide() {
		mPopMenu.hide();
	}
}
