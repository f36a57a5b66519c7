/*
 * Builds the slide-out navigation menu: a header avatar, a list of fixed entries and a settings
 * row, all wired to the hosting MainActivity. The fragment inflates its view once and reuses it,
 * and the inner SlideMenuAdapter both draws the rows and handles taps on them. Every selection
 * path (a row tap, select(int) or select(String)) ends in select(SlideMenuItem, int), which moves
 * the highlight, asks the activity to show the matching fragment, and then shows the content
 * through mHandler. Because of this, mAdapter and mHandler must both exist before any selection
 * runs, so onCreateView creates them first.
 */
package com.cp.cls_business.app.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.APPContext;
import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.base.BaseFragment;
import com.cp.cls_business.app.home.BalanceFragment;
import com.cp.cls_business.app.home.HomeFragment;
import com.cp.cls_business.app.home.NoticeFragment;
import com.cp.cls_business.app.record.RecordFragment;
import com.cp.cls_business.app.settings.SettingsActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuFragment extends BaseFragment {
	private static final String TAG = "SlideMenuFragment";
	/**
	 * Message code for mHandler; on this code the handler re-runs layout on the header divider.
	 */
	final private static int REFRESH_DIVIDER = 1;

	private Context mContext;
	private View mView;

	private ListView mListView;
	private SlideMenuAdapter mAdapter;

	private ImageView mAvatarImage;
	private View mHeadDivider;

	private Handler mHandler;
	private View mSettingLayout;
	
	private DisplayImageOptions mImageOptions;
	
	/**
	 * Image options are built once here, using the nav_head_a drawable resource, and reused on
	 * every avatar load.
	 */
	public SlideMenuFragment() {
		mImageOptions = APPContext.getImageOptions(R.mipmap.nav_head_a);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is built only on the first call and cached in mView; later calls reuse it.
		if (mView == null) {
			mContext = getActivity();
			mAdapter = new SlideMenuAdapter(mContext);

			mView = inflater.inflate(R.layout.fragment_slide_menu, container, false);

			mListView = (ListView) mView.findViewById(R.id.menu_list_view);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(mAdapter);

			mAvatarImage = (ImageView) mView.findViewById(R.id.avatar);
			mHeadDivider = mView.findViewById(R.id.header_divider);

			mSettingLayout = mView.findViewById(R.id.settings_layout);
			mSettingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity activity = getMainActivity();
					Intent intent = new Intent();
					intent.setClass(activity, SettingsActivity.class);
					activity.startActivity(intent);
				}
			});

			// The handler must exist before select(0) below runs, because selection posts a
			// delayed Runnable on it.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case REFRESH_DIVIDER :
							mHeadDivider.requestLayout();
							break;

						default :
							break;
					}
				}
			};

			// Opens the first entry ("home") and highlights it when the view is first built.
			select(0);
		} else {
			// A cached view can still be attached to the container from an earlier call; Android
			// does not let a view have two parents, so it is detached before being returned.
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		}

		// The avatar is reloaded from the current user info on every call, not only on the first.
		updateAvatar(UserCenter.getInstance().getUserInfo().getAbsAvatar());
		return mView;
	}

	/**
	 * Does nothing until onCreateView has created the adapter.
	 */
	public void select(int position) {
		if (mAdapter != null) {
			mAdapter.select(position);
		}
	}
	
	public void select(String key) {
		if (mAdapter != null) {
			mAdapter.select(key);
		}
	}

	/**
	 * The load is skipped if the view is not built yet or the URL is null; otherwise ImageLoader
	 * fills the view using mImageOptions.
	 */
	public void updateAvatar(String avatar) {
		if (mAvatarImage != null && avatar != null) {
			ImageLoader.getInstance().displayImage(avatar, mAvatarImage, mImageOptions);
		}
	}

	public void updateAvatar(Bitmap avatar) {
		if (mAvatarImage != null && avatar != null) {
			mAvatarImage.setImageBitmap(avatar);
		}
	}

	public class SlideMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context mContext;
		private List<SlideMenuItem> mItems;
		private int mSelectedPosition;

		public SlideMenuAdapter(Context context) {
			mContext = context;
			mItems = getDefaultItems();
			mView = null;
			mSelectedPosition = 0;
		}

		/**
		 * Positions follow this list order, e.g. "home" is 0 and "about" is 5. select(int) depends
		 * on these positions, while select(String) depends on the keys.
		 */
		public List<SlideMenuItem> getDefaultItems() {
			List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();
			items.add(new SlideMenuItem("home", "在线抢单", R.mipmap.home_sell_a));
			items.add(new SlideMenuItem("account", "帐号管理", R.mipmap.nav_admi));
			items.add(new SlideMenuItem("record", "抢单记录", R.mipmap.nav_history));
			items.add(new SlideMenuItem("balance", "我的余额", R.mipmap.nav_fee));
			items.add(new SlideMenuItem("notice", "通知中心", R.mipmap.nav_m));
			items.add(new SlideMenuItem("about", "关于我们", R.mipmap.nav_abt));
			return items;
		}

		public void setSelectedPosition(int position) {
			mSelectedPosition = position;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		/**
		 * A position past the end returns null instead of throwing.
		 */
		@Override
		public SlideMenuItem getItem(int position) {
			return position < mItems.size() ? mItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.layout_slide_menu_item, null);
				view.setTag(new ViewHolder(view));
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.title.setText(mItems.get(position).name);
			holder.icon.setImageResource(mItems.get(position).icon);
			// Both branches are needed because rows are recycled: a row that was highlighted
			// before must have its background and pressed state cleared.
			if (position == mSelectedPosition) {
				holder.layout.setBackgroundResource(R.drawable.slide_menu_item_pressed);
				holder.title.setPressed(true);
				holder.icon.setPressed(true);
				holder.go.setPressed(true);
			} else {
				holder.layout.setBackgroundResource(0);
				holder.title.setPressed(false);
				holder.icon.setPressed(false);
				holder.go.setPressed(false);
			}

			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			select(position);
		}
		
		/**
		 * Any position outside 0..5 throws from mItems.get.
		 */
		public void select(int position) {
			SlideMenuItem item = mItems.get(position);
			select(item, position);
		}
		
		/**
		 * Walks the list while counting positions, so the key "record" selects position 2. A key
		 * that matches no item does nothing.
		 */
		public void select(String key) {
			int pos = 0;
			for (SlideMenuItem item : mItems) {
				if (item.key.equals(key)) {
					select(item, pos);
					break;
				}
				
				pos ++;
			}
		}

		public void select(SlideMenuItem item, int position) {
			final MainActivity activity = getMainActivity();
			// Before the fragment is attached to a MainActivity, selection is ignored entirely,
			// including the highlight.
			if (item == null || activity == null) {
				return;
			}
			
			// "about" opens a separate activity, so the current highlight is kept.
			if (!item.key.equals("about")) {
				setSelectedPosition(position);
				// Makes the ListView call getView again so that only the new position is drawn as
				// selected.
				notifyDataSetInvalidated();
			}

			switch (item.key) {
				case "account" :
					activity.startFragment(UserFragment.class);
					break;

				case "notice" :
					activity.startFragment(NoticeFragment.class);
					break;

				case "record" :
					activity.startFragment(RecordFragment.class);
					break;

				case "balance" :
					activity.startFragment(BalanceFragment.class);
					break;

				case "home" :
					activity.startFragment(HomeFragment.class);
					break;

				case "about" :
					Intent intent = new Intent();
					intent.setClass(activity, AboutActivity.class);
					activity.startActivity(intent);
					break;
			}

			if (!item.key.equals("about")) {
				// After the fragment switch, showContent runs 50 ms later on mHandler. It is
				// skipped for "about", which has already left for AboutActivity.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						activity.showContent();
					}
				}, 50);
			}
		}
	}

	/**
	 * Keeps the child views of a row so that a recycled row does not repeat its findViewById
	 * lookups.
	 */
	public class ViewHolder {
		public RelativeLayout layout;
		public TextView title;
		public ImageView icon;
		public ImageView go;
		public View divider;

		public ViewHolder(View v) {
			layout = (RelativeLayout) v.findViewById(R.id.slide_menu_item);
			title = (TextView) v.findViewById(R.id.title_text);
			icon = (ImageView) v.findViewById(R.id.icon);
			go = (ImageView) v.findViewById(R.id.go);
			divider = v.findViewById(R.id.divider_item_bottom);
		}
	}

	public class SlideMenuItem {
		public String key;
		public String name;
		public int icon;

		public SlideMenuItem(String key, String name, int icon) {
			this.key = key;
			this.name = name;
			this.icon = icon;
		}
	}
}
