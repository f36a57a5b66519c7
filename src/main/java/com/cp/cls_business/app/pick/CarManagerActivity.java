/*
 * Lets the user pick car brands for one category and, in a side popup, the models of a brand, by
 * editing the selection held by Categorys. initData builds mList from the full brand list of scid
 * and fills selects, which flags each brand by position against the selected subset mCategory.
 * Checking a brand opens the popup, where syncMenu loads that brand's models into the grid,
 * flagged by mFlags. The grid and its check-all box edit mCurrentCategory's list directly, while
 * ids and scids record the choices. finish then removes brands that were unchecked and returns
 * RESULT_OK.
 */
package com.cp.cls_business.app.pick;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.base.utils.ScreenUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.common.Categorys.Category;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 车管理界面
 *
 */
public class CarManagerActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "CarManagerActivity";
	private ListView		 mListView;
	private List<Category>	 mList;
	private DisplayImageOptions mImageOptions = MyApplication.getImageOptions(R.mipmap.default_car_icon);
	private CarListAdapter		mAdapter;

	/**
	 * Selected subset of the brand shown in the popup; the grid and checkAll add and remove models
	 * in its list in place.
	 */
	private Category		mCurrentCategory;
	/**
	 * Parallel to mChildList: mFlags[i] tells whether mChildList.get(i) is in mCurrentCategory's
	 * list, and the grid paints its selected state from it.
	 */
	private boolean[]		mFlags;		// 子项选中状态
	private List<Category>  mChildList;
	private GridView		mMenuGrid;
	private CarGridAdapter  mSubAdapter;
	/**
	 * Selected subset for scid; finish removes brands from it, and mList is compared with it
	 * position by position through selects.
	 */
	private Category		mCategory;
	/**
	 * Brand whose popup opens on entry; with the default 0 no popup opens.
	 */
	private int				child;
	private int				scid;
	private boolean			isOpen;
	private PopupWindow		mMenu;
	private ImageView		mMenuIcon;
	private TextView		mMenuTitle;
	private CheckBox		mMenuCheckBox;

	/**
	 * Parallel to mList: selects[i] tells whether the brand at position i is picked; mList stays
	 * empty until initData fills both, so the list adapter draws no row before selects exists.
	 */
	private boolean[]	  selects ;
	private Handler			mHandler;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenUtils.initScreen(this);
		setContentView(R.layout.activity_manager_car);
		Intent extra = getIntent();
		child = extra.getIntExtra("child", 0);
		scid  = extra.getIntExtra("scid", 0);
		// Created before initViews because initMenu posts initData through it.
		mHandler = new Handler();
		initViews();
	}

	private void initTitleBar() {
		findViewById(R.id.left_btn).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
	}

	//汽车菜单
	private void initMenu(){
		View view = LayoutInflater.from(this).inflate(R.layout.layout_car_popup, null);
		mChildList = new ArrayList<Category>();
		mSubAdapter = new CarGridAdapter();
		mMenuIcon = (ImageView) view.findViewById(R.id.menu_icon);
		mMenuTitle = (TextView) view.findViewById(R.id.menu_car);
		mMenuCheckBox = (CheckBox) view.findViewById(R.id.menu_check);
		mMenuGrid = (GridView) view.findViewById(R.id.gridview);
		mMenuGrid.setAdapter(mSubAdapter);
		mMenuCheckBox.setOnClickListener(this);
		view.findViewById(R.id.menu_switch).setOnClickListener(this);
		// Popup is three quarters of the screen wide and as tall as the screen minus 56dp.
		mMenu = new PopupWindow(view, (int)(ScreenUtils.getScreenW() * 0.75), ScreenUtils.getScreenH() - ScreenUtils.dp2px(56));
		mMenu.setAnimationStyle(R.style.popwin_anim_style);
		mMenu.setOutsideTouchable(true);
		// Keeps isOpen in step when the popup closes by an outside touch.
		mMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mMenu.dismiss();
				isOpen = false;
			}
		});
		// initData needs mList and mAdapter, which initViews creates only after initMenu returns,
		// so it runs 100 ms later instead of inline.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		}, 100);
	}

	private void initViews() {
		initTitleBar();
		initMenu();
		mListView = (ListView) findViewById(R.id.listview);
		mList	  = new ArrayList<Category>();
		mAdapter  = new CarListAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData() {
		// mCategory is the selected subset and category below is the full list; without a subset
		// the screen ends, and finish skips its loop because selects is still null.
		mCategory = Categorys.getInstance().getChildSelect(scid);
		if(mCategory==null){
			Toast.makeText(getApplicationContext(), "数据异常", Toast.LENGTH_SHORT).show();
			finish();
		}else {
			Category category = Categorys.getInstance().get(scid);
			List<Category> carList = category.getList();
			HashSet<String> names =  new HashSet<String>();
			int index = -1;
			boolean flag = false;
			// Clears the initial of each brand after the first one with the same letter, so only
			// the first row of each letter shows a header: initials A, A, B become A, "", B.
			for (Category temp : carList) {
				if (names.contains(temp.getInitial())) {
					temp.setInitial("");
				} else {
					names.add(temp.getInitial());
				}
				// index stops at the position of the brand matching child: a match at the third
				// place counts 0, 1, 2 and stops. With no match it ends at the last position, and
				// an empty list leaves it at -1.
				if (!flag) {
					if (child == temp.getScid()) {
						index++;
						flag = true;
					} else
						index++;

				}
				mList.add(temp);
			}
			// For each picked brand, its scid goes into scids and ids, and the scids of its
			// selected models go into ids.
			selects = category.getSelects(mCategory);
			for (int i = 0; i < selects.length; i++) {
				if (selects[i]) {
					scids.add(mList.get(i).getScid());
					ids.add(mList.get(i).getScid());
					List<Category> children = Categorys.getInstance().getChildSelect(mList.get(i).getScid()).getList();
					for (Category c : children)
						ids.add(c.getScid());
				}
			}

			mAdapter.notifyDataSetChanged();
			// Only with a child passed and a non-empty list does the screen scroll to that brand
			// and open its popup.
			if (index >= 0 && child > 0) {
				mListView.setSelection(index);
				openMenu(); //预先打开菜单
			}
		}
	}

	private void openMenu() {
		// child must be found by getChildSelect, because its scid is read without a check.
		Category category = Categorys.getInstance().getChildSelect(child);
		ids.add(category.getScid());
		mMenu.showAsDropDown(findViewById(R.id.title_layout), ScreenUtils.getScreenW(), 0);
		isOpen = true;
		syncMenu(category);
	}

	/**
	 * Points the popup at one brand: mChildList gets its full model list, mCurrentCategory its
	 * selected subset, and mFlags flags each mChildList position that is in that subset. The
	 * check-all box starts unchecked every time, whatever is already selected.
	 */
	private void syncMenu(Category category){
		if(MyApplication.isDeBug) {
			Log.e(TAG, "syncMenu name:" + category.getName());
		}
		mMenuCheckBox.setChecked(false);

		ImageLoader.getInstance().displayImage(category.getFileUrl(), mMenuIcon, mImageOptions);
		mMenuTitle.setText(category.getName());
		mChildList.clear();
		Category ca = Categorys.getInstance().get(category.getScid());

		for (Category t : ca.getList())
			mChildList.add(t);
		mCurrentCategory = Categorys.getInstance().getChildSelect(category.getScid());
		mFlags		= ca.getSelects(mCurrentCategory);

		List<Category> children = mCurrentCategory.getList();
		for (Category c : children)
			ids.add(c.getScid());

		mSubAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_btn:
				finish();
				break;
			case R.id.confirm:
				finish();
				break;
			case R.id.menu_check:
				checkAll();
				break;
			case R.id.menu_switch:
				if(isOpen){
					mMenu.dismiss();
					isOpen = false;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void finish() {
		// Both title-bar buttons and the early exit in initData come through here, so the popup is
		// closed and RESULT_OK is set on every one of these paths.
		if(isOpen){
			mMenu.dismiss();
			isOpen=false;
		}
		// Only brands that were selected on entry or checked here (in scids) and are now unchecked
		// get removed from mCategory. This loop never adds a brand.
		if (selects != null) {
			for (int i = 0; i < selects.length; i++) {
				if (!selects[i]) {
					int id = mList.get(i).getScid();
					if (scids.contains(id)){
						mCategory.remove(mList.get(i).getScid());
					}
				}
			}
		}
		setResult(RESULT_OK);
		super.finish();
	}

	private void checkAll(){
		// Sets every grid flag to the box's new state, then brings the subset list into line:
		// checking appends each model not yet in ids, and unchecking removes each model that is in
		// ids, found by scid in the subset list.
		for(int i = 0 ; i < mFlags.length ; i++){
			mFlags[i] = mMenuCheckBox.isChecked();
		}
		if (mMenuCheckBox.isChecked()) {
			List<Category> children = Categorys.getInstance().get(mCurrentCategory.getScid()).getList();
			for (Category c : children) {
				if (!ids.contains(c.getScid())) {
					ids.add(c.getScid());
					mCurrentCategory.getList().add(c);
				}
			}
		} else {
			List<Category> children = Categorys.getInstance().get(mCurrentCategory.getScid()).getList();
			for (Category c : children) {
				if (ids.contains(c.getScid())) {
					ids.remove(c.getScid());
					// When a scid appears more than once in the subset, the position of the last
					// match is the one removed.
					int index = 0;
					int len   = mCurrentCategory.getList().size();
					for (int i = 0; i < len; i++) {
						if (c.getScid() == mCurrentCategory.getList().get(i).getScid()) {
							index = i;
						}
					}
					mCurrentCategory.getList().remove(index);
				}
			}
		}
		mSubAdapter.notifyDataSetChanged();
	}

	static class ViewHolder{
		TextView head;
		CheckBox flag;
		ImageView icon;
		TextView name;
	}

	static class SubViewHolder{
		TextView car;
	}

	/**
	 * Brand rows for mList with an initial header, icon and checkbox; each checkbox carries its
	 * position as tag, so onClick can index selects and mList.
	 */
	public class CarListAdapter extends BaseAdapter implements View.OnClickListener{
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(CarManagerActivity.this).inflate(R.layout.car_item, null);
				mHolder = new ViewHolder();
				mHolder.head = (TextView) convertView.findViewById(R.id.head);
				mHolder.flag = (CheckBox) convertView.findViewById(R.id.flag);
				mHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				mHolder.name = (TextView) convertView.findViewById(R.id.car);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			Category item = (Category) getItem(position);
			mHolder.name.setText(item.getName());
			ImageLoader.getInstance().displayImage(item.getFileUrl(), mHolder.icon, mImageOptions);
			if (TextUtils.isEmpty(item.getInitial())) {
				mHolder.head.setVisibility(View.GONE);
			} else {
				mHolder.head.setVisibility(View.VISIBLE);
				mHolder.head.setText(item.getInitial());
			}
			// Rows are recycled, so the checked state, tag and listener are set on every bind from
			// the current position.
			mHolder.flag.setChecked(selects[position]);
			mHolder.flag.setTag(position);
			mHolder.flag.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			CheckBox box = (CheckBox) v;
			int pos = (Integer) box.getTag();
			if (pos < selects.length) selects[pos] = box.isChecked();
			Category category = mList.get(pos);
			if (!box.isChecked()) {
				if (mMenu != null && isOpen) {
					mMenu.dismiss();
					isOpen = false;
				}
                ids.remove(category.getScid());
			} else {
				ids.add(category.getScid());
				// syncMenu below adds the brand to mCategory, so finish must remove it if it is
				// unchecked again.
				scids.add(category.getScid());

				if (mMenu != null) {
					if (!isOpen) {
						mMenu.showAsDropDown(findViewById(R.id.title_layout), ScreenUtils.getScreenW(), 0);
						isOpen = true;
					}
					syncMenu(category);
				}
			}
		}
	}


	/**
	 * Model grid for the brand in the popup, showing mChildList with each cell's selected state
	 * taken from mFlags.
	 */
	public class CarGridAdapter extends BaseAdapter implements View.OnClickListener{
		@Override
		public int getCount() {
			return mChildList.size();
		}

		@Override
		public Object getItem(int position) {
			return mChildList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubViewHolder mSubHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(CarManagerActivity.this).inflate(R.layout.sub_category_item, null);
				mSubHolder = new SubViewHolder();
				mSubHolder.car  = (TextView) convertView.findViewById(R.id.sub_item);
				convertView.setTag(mSubHolder);
			} else {
				mSubHolder = (SubViewHolder) convertView.getTag();
			}
			Category item = (Category) getItem(position);
			mSubHolder.car.setText(item.getName());
			mSubHolder.car.setSelected(mFlags[position]);
			mSubHolder.car.setTag(position);
			mSubHolder.car.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			mFlags[pos] = !v.isSelected();
			if (!v.isSelected()) {
				mCurrentCategory.getList().add(mChildList.get(pos));
				ids.add(mChildList.get(pos).getScid());
			} else {
				int index = 0;
				int len   = mCurrentCategory.getList().size();
				for (int i = 0; i < len; i++) {
					if (mChildList.get(pos).getScid() == mCurrentCategory.getList().get(i).getScid()) {
						index = i;
					}
				}
				mCurrentCategory.getList().remove(index);
				mCurrentCategory.getList().remove(mChildList.get(pos));
				ids.remove(mChildList.get(pos).getScid());
			}
			if(MyApplication.isDeBug) { Log.e(TAG, "ids:"+ids.toString()); }
			notifyDataSetChanged();
		}
	}

	/**
	 * Both sets hold scids in sorted order. ids tracks everything selected during this screen;
	 * scids only the brands selected on entry or checked here.
	 */
	private Set<Integer> ids = new TreeSet<Integer>();
	private Set<Integer> scids = new TreeSet<Integer>();


}
