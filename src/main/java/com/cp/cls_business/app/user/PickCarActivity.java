/*
 * Shows the business's chosen categories as three nested levels of expandable lists: category
 * rows, the car items inside each row, and sub items, each with a grid of leaf entries. All data
 * is read from the Categorys singleton. Every edit control opens a picker activity, passing the
 * ids, texts and current selections, and records in mCategory which category the result belongs
 * to; null means the top-level list. onActivityResult applies the returned selection to that
 * target, resets the expand state and redraws. Leaving through the back key or the title bar
 * either saves locally and posts the selected scids to the server, or just finishes.
 */
package com.cp.cls_business.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.widget.NoScrollListView;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.common.Categorys.Category;
import com.cp.cls_business.app.pick.CarManagerActivity;
import com.cp.cls_business.app.pick.ChildBusinessActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PickCarActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PickCarActivity";
	
	private ListView mListView;
	private CategoryAdapter mAdapter;
	private Handler mHandler;
	// expanded state of the sub items, keyed by scid
	private Map<Integer, Boolean> mSubFlag = new HashMap<Integer, Boolean>();
	
	/**
	 * Starts empty so the adapter reports no rows; the delayed load in initViews replaces it with
	 * the list from Categorys.
	 */
	private List<Category> mList;
	// expanded state of each category row
	private List<Boolean> flag = new ArrayList<Boolean>();
	
	private Button mPickCategoryBtn;
	/**
	 * Target of the next PICK_CATEGORY result: null means the top-level selection from
	 * pick_category_btn, otherwise the category whose edit control was tapped.
	 */
	private Category mCategory;
	
	private static final int REFRESH = 1;
	private static final int PICK_CATEGORY = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = new ArrayList<Category>();
		
		// Created in onCreate, so it runs on the main thread; besides REFRESH it also runs the
		// delayed runnables that load data, toggle rows and apply picker results.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH:
					refreshListView();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_pick_car);
		initTitleBar();
		mPickCategoryBtn = (Button) findViewById(R.id.pick_category_btn);
		mPickCategoryBtn.setOnClickListener(this);
		
		mAdapter = new CategoryAdapter();
		mListView = (NoScrollListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		
		// The load is deferred by 100 ms. One false is added per row so that flag.get(pos) in
		// getView has an entry for every row, and all rows start collapsed.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mList = Categorys.getInstance().initCurrentItems();
				int len = mList.size();
				for (int i = 0; i < len; i++) {
					flag.add(false);
				}
				mAdapter.notifyDataSetChanged();
				refreshBtn();
			}
		}, 100);
		mListView.setEmptyView(findViewById(R.id.empty_text));
		
		// Runs before the delayed load while mList is still empty, so the button shows
		// add_category until the runnable calls refreshBtn again.
		refreshBtn();
	}

	//初始化标题栏
	private void initTitleBar() {
		TitleBar bar = (TitleBar)findViewById(R.id.title_bar);
		bar.setLeftText("营业类目");
		bar.setLeftDrawableRes(R.drawable.back);
		
		// Dispatches on the clicked view's id: left_btn asks through a dialog whether to save,
		// while right_text saves and finishes without asking.
		bar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_btn:
					isFinish();
					break;
				case R.id.right_text:
					saveAndFinish();
					break;

				default:
					break;
				}
			}
		});
	}
	
	public void refreshListView() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Adapter for the top-level category rows. Each row holds its own CarAdapter for that
	 * category's items.
	 */
	public class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Category getItem(int pos) {
			return mList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			// A holder and its inner CarAdapter are built only for fresh views; recycled views
			// keep both and are simply rebound below.
			if (view == null) {
				ViewHolder holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.list_category_item, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.list = (ListView) view.findViewById(R.id.listview);
				holder.btn = (TextView) view.findViewById(R.id.car_btn);
				holder.show = (TextView) view.findViewById(R.id.show);
				
				holder.adapter = new CarAdapter();
				holder.list.setAdapter(holder.adapter);
				
				view.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) view.getTag();
			final Category category = getItem(pos);
			
			holder.title.setText(category.getName());
			holder.adapter.setItems(category.getList());
			
			// The position is stored on the tag because recycled views are rebound to other rows;
			// the toggle reads the tag to find the row it currently shows.
			holder.show.setTag(pos);
			holder.list.setTag(pos);
			if (category.getList().size() > 0) {
				holder.btn.setText(R.string.manage_car);
			} else {
				holder.btn.setText(R.string.add_car);
			}
			
			// true means expanded, showing the inner list with a down arrow; false hides the list
			// and shows an up arrow.
			if (flag.get(pos)) {
				holder.list.setVisibility(View.VISIBLE);
				holder.show.setText("▼");
			} else {
				holder.list.setVisibility(View.GONE);
				holder.show.setText("▲");
			}
			
			holder.show.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final int position = (Integer) v.getTag();
					// The flip is posted 50 ms later, then the whole list is redrawn so this row's
					// visibility and arrow follow the new flag.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (flag.get(position)) {
								flag.set(position, false);
							} else {
								flag.set(position, true);
							}
							notifyDataSetChanged();
						}
					}, 50);
					
				}
			});
			
			holder.btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PickCarActivity.this, ChildBusinessActivity.class);
					// Looks up this category by scid in Categorys. The picker gets its ids and
					// texts plus which of them are selected in this row; if the looked-up category
					// has no children, a toast is shown instead.
					Category other = Categorys.getInstance().get(category.getScid());
					if (other.getList().size() > 0) {
						mCategory = category;
						intent.putExtra("scid", category.getScid());
						intent.putExtra("title", other.getName() + " - 明细管理");
						intent.putExtra("ids", other.getIds());
						intent.putExtra("pos", pos);
						intent.putExtra("texts", other.getTexts());
						intent.putExtra("selects", other.getSelects(category));
						startActivityForResult(intent, PICK_CATEGORY);
					} else {
						showToast("暂无可选");
					}
				}
			});
			
			return view;
		}

		
	}
	
	public class ViewHolder {
		public TextView title;
		public TextView btn;
		public ListView list;
		public TextView show;
		public CarAdapter adapter;
	}
	
	public class CarAdapter extends BaseAdapter  {
		
		private List<Category> mItems = new ArrayList<Category>();
		
		/**
		 * Copies the references into this adapter's own list and redraws; an empty input leaves
		 * the list empty.
		 */
		public void setItems(List<Category> items) {
			mItems.clear();
			for (Category c : items) {
				mItems.add(c);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Category getItem(int pos) {
			return mItems.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			if (view == null) {
				CarViewHolder holder = new CarViewHolder();
				view = getLayoutInflater().inflate(R.layout.list_car_item, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.btn = (TextView) view.findViewById(R.id.select);
				holder.list = (ListView) view.findViewById(R.id.sub_listview);
				
				holder.adapter = new SubAdapter();
				holder.list.setAdapter(holder.adapter);
				
				view.setTag(holder);
			}
			CarViewHolder holder = (CarViewHolder) view.getTag();
			final Category category = getItem(pos);
			holder.title.setText(category.getName());
			holder.btn.setText("选择细项" + "⊕");
			
			// Opens CarManagerActivity for this item, using the same lookup-by-scid and empty
			// check as the category row button.
			holder.btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PickCarActivity.this, CarManagerActivity.class);
					Category other = Categorys.getInstance().get(category.getScid());
					if (other.getList().size() > 0) {
						mCategory = category;
						intent.putExtra("scid", mCategory.getScid());
						intent.putExtra("title", other.getName() + "管理");
						intent.putExtra("ids", other.getIds());
						intent.putExtra("texts", other.getTexts());
						intent.putExtra("selects", other.getSelects(category));
						startActivityForResult(intent, PICK_CATEGORY);
					} else {
						showToast("暂无可选");
					}
				}
			});
			
			
			// Rebinding here also seeds mSubFlag for any sub item scid seen for the first time.
			holder.adapter.setItems(category.getList());
			
			return view;
		}
	}
	
	
	public class CarViewHolder {
		public TextView title;
		public TextView btn;
		public ListView list;
		public SubAdapter adapter;
	}
	
	public class SubAdapter extends BaseAdapter {

		private List<Category> mItems = new ArrayList<Category>();
		
		public void setItems(List<Category> items) {
			mItems.clear();
			for (Category c : items) {
				mItems.add(c);
				
				// new sub items start expanded
				if (mSubFlag.get(c.getScid()) == null) {
					mSubFlag.put(c.getScid(), true);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Category getItem(int pos) {
			return mItems.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			final Category category = getItem(pos);
			final Category other = Categorys.getInstance().get(category.getScid());
			
			SubViewHolder holder = null;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.sub_car_item, null);
				holder = new SubViewHolder();
				holder.car = (TextView) view.findViewById(R.id.brand);
				holder.edit = (TextView) view.findViewById(R.id.edit);
				holder.gridview = (GridView) view.findViewById(R.id.gridview);
				holder.show = (TextView) view.findViewById(R.id.show_brand);
				view.setTag(holder);
			} else {
				holder = (SubViewHolder) view.getTag();
			}
			
			// A scid with no entry leaves the grid visibility and arrow as they were on the
			// recycled view.
			if (mSubFlag.get(category.getScid()) != null) {
				if (mSubFlag.get(category.getScid())) {
					holder.gridview.setVisibility(View.VISIBLE);
					holder.show.setText("▼");
				} else {
					holder.gridview.setVisibility(View.GONE);
					holder.show.setText("▲");
				}
			}
			
			holder.show.setTag(pos);
			
			holder.show.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles only scids already present in mSubFlag, then redraws this adapter.
					if (mSubFlag.get(category.getScid()) != null) {
						if (mSubFlag.get(category.getScid())) {
							mSubFlag.put(category.getScid(), false);
						} else {
							mSubFlag.put(category.getScid(), true);
						}
						notifyDataSetChanged();
					}
				}
			});
			
			
			holder.car.setText(category.getName());
			// The edit control is hidden when the parent category, looked up by pid, has the name
			// "价格". Categorys must return a category for that pid.
			if (Categorys.getInstance().get(category.getPid()).getName().equals("价格")) {
				holder.edit.setVisibility(View.GONE);
			} else {
				holder.edit.setVisibility(View.VISIBLE);
			}
			
			holder.edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PickCarActivity.this, SubCategoryActivity.class);
					// Unlike the other buttons, this one also guards against a null lookup result.
					if (other != null && other.getList().size() > 0) {
						mCategory = category;
						intent.putExtra("title", other.getName());
						intent.putExtra("ids", other.getIds());
						intent.putExtra("texts", other.getTexts());
						intent.putExtra("selects", other.getSelects(category));
						startActivityForResult(intent, PICK_CATEGORY);
					} else {
						showToast("暂无可选");
					}
				}
			});
			
			// A new grid adapter is built on every bind, backed directly by the category's own
			// child list.
			holder.gridview.setAdapter(new SubCarAdapter(category.getList()));
			
			return view;
		}
		
	}
	
	class SubViewHolder {
		TextView car;
		TextView edit;
		GridView gridview;
		TextView show;
	}
	
	class SubCarAdapter extends BaseAdapter {
		
		private List<Category> items;
		
		public SubCarAdapter(List<Category> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, and getItem then returns null.
			return items == null ? 0 : items.size();
		}

		@Override
		public Category getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_sub_car_item, null);
			}
			
			final Category category = getItem(position);
			final Category other = Categorys.getInstance().get(category.getScid());
			
			TextView title = (TextView) convertView.findViewById(R.id.title);
			if (category.getList().size() > 0 && other != null) {
				// Shows selected/available counts; for example, 2 selected children out of 5 in
				// the looked-up category gives "Name(2/5)".
				title.setText(category.getName() + "(" + category.getList().size() + "/" + other.getList().size() + ")");
			} else {
				title.setText(category.getName());
			}
			
			title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PickCarActivity.this, MultiSelectActivity.class);
					// With a null or empty lookup result the tap does nothing, and no toast is
					// shown here.
					if (other != null && other.getList().size() > 0) {
						mCategory = category;
						intent.putExtra("title", other.getName());
						intent.putExtra("ids", other.getIds());
						intent.putExtra("texts", other.getTexts());
						intent.putExtra("selects", other.getSelects(category));
						startActivityForResult(intent, PICK_CATEGORY);
					}
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * Stores the edit through Categorys, starts the asynchronous upload and sets RESULT_OK at
	 * once; the upload's toast can arrive after the activity has finished.
	 */
	public void save() {
		Categorys.getInstance().saveEdit();
		saveOnServer();
		setResult(RESULT_OK);
	}

	public void saveOnServer() {
		String url = Common.getURL("save_categorys");
		RequestParams params = new RequestParams();
		
		StringBuilder scids = new StringBuilder();
		List<Category> selectedItems = Categorys.getInstance().getSelectedItems();
		// The scid strings for each selected item are appended back to back, with no separator
		// added here.
		for (Category item : selectedItems) {
			scids.append(Categorys.getInstance().getSelectAllScids(item));
		}
		
		Log.e(TAG, "scids:" + scids.toString());
		params.put("scids", scids.toString());
		
		Log.e(TAG, "scids is null :" + TextUtils.isEmpty(Categorys.getInstance().getScids()));
		HttpUtils.post(url, params, new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e(TAG, "save error: " + responseString);
				showToast("保存失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Only a JSON code of 200 counts as success; any other value, or a missing
					// code that throws JSONException, falls through to the error toast.
					if (response.getInt("code") == 200) {
						showToast("保存成功");
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e(TAG, "save error: " + response.toString());
				showToast("保存失败");
			}
		});
	}

	/**
	 * OK saves and then finishes; cancel finishes without saving.
	 */
	public void isFinish() {
		CommonDialog cdialog = new CommonDialog(this);
		cdialog.setTitle("是否保存");
		cdialog.setMessage("保存请点击确定。");
		cdialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
			
			@Override
			public void OnOKResult(Bundle bundle) {
				saveAndFinish();
			}
			
			@Override
			public void OnCancelResult(Bundle bundle) {
				PickCarActivity.this.finish();
			}
		});
		cdialog.show();
	}

	public void saveAndFinish() {
		save();
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the save dialog decides whether the activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pick_category_btn:
			// Clearing mCategory marks the coming result as a selection over the whole top-level
			// list.
			mCategory = null;
			
			Categorys cs = Categorys.getInstance();
			
			Intent intent = new Intent(this, MultiSelectActivity.class);
			intent.putExtra("title", "服务类型");
			intent.putExtra("ids", cs.getIds());
			intent.putExtra("texts", cs.getTexts());
			intent.putExtra("selects", cs.getSelects());

			Log.e(TAG, "IDS: " + cs.getIds().length);
			startActivityForResult(intent, PICK_CATEGORY);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Results that are canceled, or that come from other request codes, leave all state
		// unchanged.
		if (requestCode == PICK_CATEGORY && resultCode == RESULT_OK) {
			if (mCategory == null) {
				// The selection is applied to Categorys. The flags are then rebuilt with every row
				// expanded, and mSubFlag is cleared so that SubAdapter.setItems re-adds each scid
				// as expanded. The redraw requested by notifyDataSetChanged happens after this
				// runnable returns, so the new flags are in place before getView runs.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Categorys.getInstance().select(data
								.getIntArrayExtra("selects"));
						refreshBtn();
						mAdapter.notifyDataSetChanged();
						
						flag.clear();
						mSubFlag.clear();
						
						for (int i = 0; i < mAdapter.getCount(); i++) {
							flag.add(true);
						}
					}
				}, 100);

			} else {
				// Same steps as above, except the returned selection is applied to the category
				// stored in mCategory.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mCategory.select(data
								.getIntArrayExtra("selects"));
						refreshBtn();
						mAdapter.notifyDataSetChanged();
						flag.clear();
						mSubFlag.clear();
						for (int i = 0; i < mAdapter.getCount(); i++) {
							flag.add(true);
						}
					}
				}, 100);
				
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The label depends only on whether mList has rows: manage_category when it has some,
	 * add_category when it is empty.
	 */
	public void refreshBtn() {
		if (mList.size() > 0) {
			mPickCategoryBtn.setText(R.string.manage_category);
		} else {
			mPickCategoryBtn.setText(R.string.add_category);
		}
	}
	
}
