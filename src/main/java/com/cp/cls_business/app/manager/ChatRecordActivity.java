/*
 * Shows the chat history between a customer and a salesperson, loaded page by page from the
 * server, and plays its voice messages or opens its images. The launching intent supplies the two
 * ids, the names, the time and the avatars. initViews wires the pull-to-refresh list, and each
 * pull-down calls loading, which posts the ids and the current page. The reply is parsed in
 * getItems and handed to onLoadSuccess, which keeps the refresh indicator up for at least
 * MIN_LOAD_TIME, advances page and prepends the batch into ChatAdapter. The adapter shares the
 * activity's audio field and handler with the SpeexPlayer it creates.
 */
package com.cp.cls_business.app.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.chat.ImagePagerActivity;
import com.cp.cls_business.db.Message;
import com.gauss.recorder.SpeexPlayer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRecordActivity extends BaseActivity {

	private static final String TAG = "ChatRecordActivitiy";
	/**
	 * Minimum time in milliseconds that one load keeps the refresh indicator visible, counted from
	 * starttime.
	 */
	private static final int MIN_LOAD_TIME = 1500;
	
	private String mURL;
	private PullToRefreshListView mListView;
	private TextView mCreateTime, mSellerName, mUserName;
	private ChatAdapter mAdapter;
	/**
	 * URL each page is posted to; it is set once to the chat-record endpoint and is not reassigned
	 * in this class.
	 */
	private String mNext;
	/**
	 * Both default to -1 when the intent lacks them, and loading posts nothing unless both are
	 * positive.
	 */
	private int rqmid, slrid;
	private boolean bVoice;
	/**
	 * Next page to request; it starts at 1 and rises by one only when a successful load is shown.
	 */
	private int page = 1;
	private boolean bPlaying = false;
	/**
	 * Content of the voice message started last; the row click handler compares it to choose
	 * between stopping and switching playback.
	 */
	private String audio = "";
	/**
	 * Time the current request started; onLoadSuccess reads it to work out how long is left to
	 * wait.
	 */
	private long starttime;
	private String userAvatar;
	private String sellerAvatar;
	
	/**
	 * Runs the delayed list update in onLoadSuccess and is handed to every SpeexPlayer.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_chat);
		
		initViews();
	}
	
	private void initTitleBar() {
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setLeftDrawableRes(R.drawable.back);
		bar.setLeftText("聊天记录");
		
		// The listener sits on the whole title bar, so a tap anywhere on it closes the screen.
		bar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initViews() {
		initTitleBar();
		mCreateTime = (TextView) findViewById(R.id.chat_create_time);
		mSellerName = (TextView) findViewById(R.id.chat_seller_name);
		mUserName = (TextView) findViewById(R.id.chat_user_name);
		mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_js_list);
		
		Intent intent = getIntent();
		if (intent != null) {
			rqmid = intent.getIntExtra("rqmid", -1);
			slrid = intent.getIntExtra("slrid", -1);
			mCreateTime.setText(intent.getStringExtra("createtime"));
			mUserName.setText("客户：" + intent.getStringExtra("username"));
			mSellerName.setText("业务员：" + intent.getStringExtra("sellername"));
			userAvatar = intent.getStringExtra("useravatar");
			sellerAvatar = intent.getStringExtra("selleravatar");
		}
		mAdapter = new ChatAdapter(this);
		mListView.setAdapter(mAdapter);
		mURL = Common.getURL("get_chat_record");
		mNext = mURL;
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loading();
			}
		});
		// The first page loads as soon as the views exist, without waiting for a pull.
		loading();
	}
	
	public void loading() {
		if (rqmid > 0 && slrid > 0) {
			starttime = System.currentTimeMillis();
			RequestParams params = new RequestParams();
			params.put("rqmid", rqmid);
			params.put("slrid", slrid);
			params.put("page", page);
			
			HttpUtils.post(mNext, params, new BaseJSONHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					JSONArray data;
					try {
						// Only code 200 yields items; any other code or a JSON error just ends the
						// refresh and leaves page unchanged, so the next pull asks for the same
						// page.
						if (response.getInt("code") == 200) {
							data = response.getJSONArray("data");
							onLoadSuccess(getItems(data));
						} else {
							mListView.onRefreshComplete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mListView.onRefreshComplete();
					}
				}
			});
		}
	}
	
	private void onLoadSuccess(final List<Message> list) {
		long endtime = System.currentTimeMillis();
		
		// Example: a request started at 10000 ms that returns at 10400 ms waits 10000 + 1500 -
		// 10400 = 1100 ms before the list updates; a request that takes longer than 1500 ms
		// updates at once.
		if (endtime - starttime > MIN_LOAD_TIME) {
			page ++;
			mListView.onRefreshComplete();
			mAdapter.addItems(list);
		} else {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					page ++;
					mListView.onRefreshComplete();
					mAdapter.addItems(list);
				}
			}, starttime + MIN_LOAD_TIME - endtime);
		}
	}
	
	/**
	 * Entries that fail to parse into a Message are logged and skipped, so the list can be shorter
	 * than the array; an empty array gives an empty list.
	 */
	public List<Message> getItems(JSONArray data) {
		List<Message> mItems = new ArrayList<Message>();
		int len = data.length();
		
		for (int i = 0; i < len; i ++) {
			try {
				Message msg = new Message(data.getJSONObject(i));
				mItems.add(msg);
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}
		return mItems;
	}
	
	/**
	 * Keeps the loaded messages in display order and builds a left or right row for each one. It
	 * also handles taps on image rows and holds the one current SpeexPlayer.
	 */
	public class ChatAdapter extends BaseAdapter implements View.OnClickListener {

		private List<Message> items = new ArrayList<Message>();
		private Context context;
		private LayoutInflater mInflater;
		private SpeexPlayer mPlayer;
		private DisplayImageOptions mOptions;
		
		public ChatAdapter(Context context) {
			this.context = context;
			mOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);
			mInflater = LayoutInflater.from(context);
			mPlayer = null;
		}
		
		/**
		 * Each message goes in at index 0 in turn, so a batch [a, b, c] ends up as c, b, a above
		 * the rows already shown.
		 */
		public void addItems(List<Message> list) {
			for (Message msg : list) {
				items.add(0, msg);
			}
			notifyDataSetChanged();
		}
		
		public void addItem(Message msg) {
			items.add(msg);
			notifyDataSetChanged();
		}
		
		public void removeItem(Message msg) {
			items.remove(msg);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Message getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			final Message entity = getItem(position);

			// isFrom picks the left layout when true and the right one otherwise; a recycled view
			// is reused only when its holder was built for the same side, because the two layouts
			// differ.
			final boolean isFrom = entity.isFrom();
			ViewHolder holder;
			// 如果只有一个样式的聊天，或者每个聊天条目的样式相同
			if (null != view && ((ViewHolder) view.getTag()).isFrom == isFrom) {
				holder = (ViewHolder) view.getTag();
			} else {// 对方发过来的消息样式
				if (isFrom) {
					view = mInflater.inflate(R.layout.list_chat_left_item,
							null);
				} else {// 自己发送出去的消息样式
					view = mInflater.inflate(R.layout.list_chat_right_item,
							null);
				}
				holder = new ViewHolder();
				holder.tvSendTime = (TextView) view
						.findViewById(R.id.tv_sendtime);
				holder.tvUserName = (TextView) view
						.findViewById(R.id.tv_username);
				holder.tvContent = (TextView) view
						.findViewById(R.id.tv_chatcontent);
				holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
				holder.isFrom = isFrom;
				holder.avatar = (CircleImageView) view.findViewById(R.id.avatar);
				holder.imageContent = (ImageView) view.findViewById(R.id.tv_chatimage);
				view.setTag(holder);
			}
			holder.tvSendTime.setText(entity.getCreatedText());
			// Type 1 shows text and type 3 an image; every other type is drawn as a voice row with
			// its duration and a speaker icon that faces the sender's side.
			if (entity.getType() == 1) {
				holder.imageContent.setVisibility(View.GONE);
				holder.tvContent.setVisibility(View.VISIBLE);
				holder.tvContent.setText(entity.getContent());
				holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,
						0, 0, 0);
				holder.tvTime.setText("");
			} else if(entity.getType() == 3) {
				holder.tvContent.setVisibility(View.GONE);
				holder.imageContent.setVisibility(View.VISIBLE);
				holder.tvTime.setText("");
				// The position tag lets the adapter's onClick find the message that was tapped.
				holder.imageContent.setTag(position);
				holder.imageContent.setOnClickListener(this);
				String path = entity.getContent();
				// A relative path is resolved against the chat upload folder on Common.IP; a full
				// URL is used as it is.
				if (!path.startsWith("http")) {
					path = "http://" + Common.IP + "/opt/upload/chat" + path;
				}
				ImageLoader.getInstance().displayImage(path, holder.imageContent, mOptions);
			} else {
				holder.imageContent.setVisibility(View.GONE);
				holder.tvContent.setVisibility(View.VISIBLE);
				holder.tvContent.setText("");
				holder.tvTime.setText(entity.getTime() + "''");
				if (entity.isFrom()) {
					holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(
							0, 0, R.mipmap.chatto_voice_playing_reverse, 0);
				} else {
					holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(
							0, 0, R.mipmap.chatto_voice_playing, 0);
				}
			}

			// A new listener is set on every bind so it refers to this row's message; only type 2
			// messages react to it.
			holder.tvContent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (entity.getType() == 2) {
						// If a player is running, tapping the same clip stops it and clears
						// mPlayer, and tapping another clip stops the current one before starting
						// the new one; with no running player the clip simply starts.
						if (mPlayer != null && mPlayer.isRunning()) {
							if (audio == null || audio.equals(entity.getContent())) {// 一样，则停止播放
								mPlayer.stopPlay();
								mPlayer = null;
							} else {
								audio = entity.getContent();
								
								mPlayer.stopPlay();
								
								startPlayer(entity);
							}
						} else {
							audio = entity.getContent();
							
							startPlayer(entity);
						}
					}
				}
			});
			
			if (isFrom) {
				ImageLoader.getInstance().displayImage(userAvatar, holder.avatar, mOptions);
			} else {
				ImageLoader.getInstance().displayImage(sellerAvatar, holder.avatar, mOptions);
			}
			
			return view;
		}

		public void stopPlayer() {
			if (mPlayer != null && mPlayer.isRunning()) {
				mPlayer.stopPlay();
				mPlayer = null;
			}
		}
		
		public void startPlayer(final Message entity) {
			// Voice files are cached as the message uuid plus ".spx" under the audio root. A
			// cached file plays at once; otherwise it is first downloaded into that same file.
			File file = new File(Common.Config.AUDIO_ROOT, entity.getUuid() + ".spx");
			if (file.exists()) {
				mPlayer = new SpeexPlayer(file.getAbsolutePath(), mHandler);
				mPlayer.startPlay();
			} else {
				HttpUtils.get("http://" + Common.IP + "/opt/upload/chat" + entity.getContent(), new FileAsyncHttpResponseHandler(file) {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						// After the download the message's content becomes the local path, and a
						// player that is already running is stopped so that only one plays.
						entity.setContent(file.getAbsolutePath());
						if (mPlayer != null && mPlayer.isRunning()) {
							mPlayer.stopPlay();
						}
						mPlayer = new SpeexPlayer(entity.getContent(), mHandler);
						mPlayer.startPlay();
					}
					
					@Override
					public void onFailure(int statusCode,
							Header[] headers, Throwable throwable, File file) {
						
					}
				});
			}
		}
		
		@Override
		public void onClick(View v) {
			// Only the image views get this listener, each tagged with its Integer position in
			// getView.
			int position = (Integer) v.getTag();
			Message message = items.get(position);
			if (message.getType() == 3) {
				ArrayList<String> images = new ArrayList<String>();
				String path = items.get(position).getContent();
				if (!path.startsWith("http")) {
					path = "http://" + Common.IP + "/opt/upload/chat" + path;
				}
				
				// The pager opens at the tapped image's index among the image messages only. For
				// example, rows [text, image A, voice, image B] with B tapped give images [A, B]
				// and start 1; if two URLs are equal, the first match wins.
				int start = 0;
				for (Message msg : items) {
					if (msg.getType() == 3) {
						String url = msg.getContent();
						if (!url.startsWith("http")) {
							url = "http://" + Common.IP + "/opt/upload/chat" + url;
						}
						images.add(url);
					}
				}
				
				for (String s : images) {
					if (s.equals(path)) {
						break;
					}
					start ++;
				}
				
				Intent intent = new Intent(ChatRecordActivity.this, ImagePagerActivity.class);
				intent.putStringArrayListExtra("images", images);
				intent.putExtra("position", start);
				startActivity(intent);
				return;
			}
		}
	}
	
	/**
	 * Child views of one row, stored as the row's tag; isFrom records which layout was inflated so
	 * that getView can tell whether the row can be reused.
	 */
	public class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public TextView tvTime;
		public ImageView imageContent;
		public boolean isFrom = true;
		public CircleImageView avatar;
	}
}
