package org.tordero.base.share;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;

import java.util.HashMap;

import com.cp.base.widget.dialog.EditTextDialog;

/**
 * 第三方分享
 * 
 * 
 */
public class KShare implements Handler.Callback {

	/**
	 * Platform names passed to ShareSDK.getPlatform by share().
	 */
	public static final String QZONE = "QZone";
	public static final String WEIBO = "SinaWeibo";
	public static final String TENCENT = "TencentWeibo";
	public static final String QQ = "QQ";
	public static final String WEIXIN_TIMELINE = "WechatMoments";
	public static final String WEIXIN_FIRENDS = "Wechat";
	public static final String COPY = "copy";
	public static final String MORE = "more";
	/**
	 * Codes carried in Message.arg1 from the SDK callback to handleMessage.
	 */
	public static final int SHARE_SUCCESS = 1;
	public static final int SHARE_ERROR = 2;
	public static final int SHARE_CANCEL = 3;
	/**
	 * Fallback image, also used to re-share after a NullPointerException.
	 */
	public static final String DEFAULT_IMAGE_URL = "http://static.sharehost.example/static/img/share-default.png";

	private ShareListener mListener = null;
	private Context mContext;

	public interface ShareListener {
		void onComplete();

		void onError();

		void onCancel();
	}

	/**
	 * Initialises ShareSDK and sets both connect and read timeouts to 20000.
	 */
	public static void init(Context context) {
		ShareSDK.initSDK(context);
		ShareSDK.setConnTimeout(20000);
		ShareSDK.setReadTimeout(20000);
	}

	public KShare(Context context) {
		mContext = context;
	}

	public KShare(Context context, ShareListener listener) {
		mListener = listener;
		mContext = context;
	}

	public void share(String media, String title, String url) {
		share(media, title, null, url, DEFAULT_IMAGE_URL);
	}

	public void share(String media, String title, String url, String imageUrl) {
		share(media, title, null, url, imageUrl);
	}

	/**
	 * Does nothing when media names no known platform. Weibo and Tencent Weibo first open an edit
	 * dialog; other platforms share at once.
	 */
	public void share(String media, String title, String content, String url,
			final String imageUrl) {
		final Platform plat = ShareSDK.getPlatform(media);
		if (plat != null) {
			final Platform.ShareParams sp = new Platform.ShareParams();
			sp.setTitle(title);
			if (content != null) {
				sp.setText(content);
			} else {
				sp.setText("更多详情请点击查看");
				// media is compared by reference, so these branches apply only when the constant
				// itself is passed. Microblogs use the title as text instead of the generic
				// prompt.
				if (media == WEIBO || media == TENCENT) {
					sp.setText(title);
				}
			}
			if (url != null) {
				sp.setUrl(url);
				sp.setTitleUrl(url);
				// webpage share type
				sp.setShareType(4);
				if (media == WEIBO || media == TENCENT) {
					sp.setText(title + " " + url);
				}
			} else {
				// text share type
				sp.setShareType(1);
			}
			if (imageUrl != null) {
				sp.setImageUrl(imageUrl);
			}

			if (media == WEIBO || media == TENCENT) {
				// An empty edit or a cancel shares nothing and never reaches the listener.
				EditTextDialog.OnEditCompleteListener editCompleteListener = new EditTextDialog.OnEditCompleteListener() {

					@Override
					public void onEditComplete(String content) {
						if (!TextUtils.isEmpty(content)) {
							sp.setText(content);
							doShare(plat, sp, imageUrl);
						}
					}

					@Override
					public void onEditCancel() {

					}
				};

				EditTextDialog dialog = new EditTextDialog(mContext,
						editCompleteListener, sp.getText());
				dialog.setTitle("分享到微博");
				dialog.show();
			} else {
				doShare(plat, sp, imageUrl);
			}
		}
	}

	/**
	 * Results are posted to the UI thread and handled in handleMessage.
	 */
	public void doShare(Platform plat, final Platform.ShareParams sp,
			final String imageUrl) {
		plat.setPlatformActionListener(new PlatformActionListener() {

			public void onCancel(Platform plat, int action) {
				Message msg = new Message();
				msg.arg1 = SHARE_CANCEL;
				msg.arg2 = action;
				msg.obj = plat;
				UIHandler.sendMessage(msg, KShare.this);
			}

			public void onComplete(Platform plat, int action,
					HashMap<String, Object> stringObjectHashMap) {
				Message msg = new Message();
				msg.arg1 = SHARE_SUCCESS;
				msg.arg2 = action;
				msg.obj = plat;
				UIHandler.sendMessage(msg, KShare.this);
			}

			public void onError(Platform plat, int action, Throwable t) {
				t.printStackTrace();
				// A NullPointerException with a non-default image re-shares with the default image
				// instead of reporting an error.
				if (t.getClass().getName()
						.equals("java.lang.NullPointerException")
						&& !DEFAULT_IMAGE_URL.equals(sp.getImageUrl())) {
					sp.setImageUrl(DEFAULT_IMAGE_URL);
					plat.share(sp);
				} else {
					Message msg = new Message();
					msg.arg1 = SHARE_ERROR;
					msg.arg2 = action;
					msg.obj = t;
					UIHandler.sendMessage(msg, KShare.this);
				}
			}
		});

		plat.share(sp);
	}

	/**
	 * Both Wechat exception types show the same not-installed toast before onError is called.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
		case SHARE_SUCCESS:
			if (mListener != null) {
				mListener.onComplete();
			}
			break;
		case SHARE_ERROR:
			// Matched by simple class name, so the SDK exception classes need not be imported.
			if ("WechatClientNotExistException".equals(msg.obj.getClass()
					.getSimpleName())) {
				Toast.makeText(mContext, "微信未安装", Toast.LENGTH_LONG).show();
			} else if ("WechatTimelineNotSupportedException".equals(msg.obj
					.getClass().getSimpleName())) {
				Toast.makeText(mContext, "微信未安装", Toast.LENGTH_LONG).show();
			}
			if (mListener != null) {
				mListener.onError();
			}
			break;
		case SHARE_CANCEL:
			if (mListener != null) {
				mListener.onCancel();
			}
			break;
		}
		return false;
	}
}
