/*
 * Shows a swipeable list of products handed in through the launching intent and lets the user edit
 * one, add one, or swipe to delete one. Adding and editing both open ProductEditActivity for a
 * result, and onActivityResult either appends the returned product or replaces the one at the
 * returned row index. A delete asks for confirmation, posts the product id to the server, and
 * removes the row only when the reply's code is 200. The adapter works on the intent's list object
 * itself, so add, update and remove change that list and then refresh the view.
 */
package com.cp.cls_business.app.product;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.ScreenUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品管理
 */
public class ProductManagerActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell add
	 * results from edit results.
	 */
	private static final int PRODUCT_EDIT = 1; // 修改商品
	private static final int PRODUCT_ADD = 2; // 添加商品
	
	private SwipeMenuListView mListView; // 商品管理菜单
	
	private ProductAdapter mAdapter;
	
	/**
	 * Filled from the "products" extra; if that is null, the adapter keeps its own empty list
	 * instead.
	 */
	private ArrayList<Product> items; // 商品列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_product);
		
		Intent intent = getIntent();
		if(intent != null){
			items = intent.getParcelableArrayListExtra("products");
		}
		
		initViews();
	}
	
	/**
	 * 初始化各控件并且设置监听器
	 */
	private void initViews(){
		initTitleBar();
		
		mListView = (SwipeMenuListView) findViewById(R.id.product_list);
		
		View footView = findViewById(R.id.add_btn);
		footView.setOnClickListener(this);
		
		// 设置菜单项目点击监听器
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ProductManagerActivity.this, ProductEditActivity.class);
				// Because getItemId returns the position, this id is the row index, which the edit
				// result hands back as "position" for update().
				intent.putExtra("position", (int) id);
				// The row's Product is sent along so the edit screen starts from its current
				// values.
				intent.putExtra("product", (Product) mAdapter.getItem(position));
				startActivityForResult(intent, PRODUCT_EDIT);
			}
		});
		
		// 设置菜单项目
		mAdapter = new ProductAdapter();
		mListView.setAdapter(mAdapter);
		// setItems runs after setAdapter, so its notifyDataSetChanged refreshes the list that is
		// already attached.
		mAdapter.setItems(items);
		
		// Each row gets a single swipe action, a 70dp delete button, which sits at menu index 0
		// and is matched by the click handler below.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF3, 0x37, 0x75)));
				deleteItem.setWidth(ScreenUtils.dp2px(70));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		
		mListView.setMenuCreator(creator);
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The product is looked up now and kept final so the dialog callback can delete
				// that object later.
				final Product product = (Product) mAdapter.getItem(position);
				switch (index) {
				case 0:
					CommonDialog dialog = new CommonDialog(ProductManagerActivity.this);
					dialog.setMessage("确定要从商品库中删除这件商品？");
					dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
						@Override
						public void OnOKResult(Bundle result) {
							delete(product);
						}
						
						@Override
						public void OnCancelResult(Bundle result) {}
					});
					
					dialog.show();
					
					break;
				}
				
				// Returning false lets the swipe menu close after the tap, which is what this
				// library does for false.
				return false;
			}
		});
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initTitleBar(){
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setLeftDrawableRes(R.drawable.back);
		bar.setText("商品管理");
		
		bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a click that reports the left_btn id closes the screen; other ids fall
				// through with no effect.
				switch (v.getId()) {
				case R.id.left_btn:
					finish();
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_btn:
			Intent intent = new Intent(this, ProductEditActivity.class);
			startActivityForResult(intent, PRODUCT_ADD);
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches require RESULT_OK, so a cancelled add or edit leaves the list unchanged.
		if(requestCode == PRODUCT_ADD && resultCode == RESULT_OK){
			Product product = data.getParcelableExtra("product");
			mAdapter.add(product);
		}
		
		if(requestCode == PRODUCT_EDIT && resultCode == RESULT_OK){
			// This is the row index sent with the edit request; -1 is returned when the extra is
			// absent.
			int id = data.getIntExtra("position", -1);
			Product product = data.getParcelableExtra("product");
			// update replaces by index rather than by searching, so the list must keep the order
			// it had when the edit started.
			mAdapter.update(id, product);
		}
	}
	
	/**
	 * 删除一件商品
	 * @param product
	 */
	private void delete(final Product product){
		String mURL = Common.getURL("del_product");
		RequestParams params = new RequestParams();
		// The product id is sent as a string built from getPId().
		params.put("id", "" + product.getPId());
		
		HttpUtils.post(mURL, params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Only a JSON code of 200 removes the row; any other code leaves the list as
					// it is and shows no message, while a missing or non-integer "code" goes to
					// the catch.
					if(response.getInt("code") == 200){
						showToast("删除成功");
						// ArrayList.remove(Object) takes out the first element equal to product,
						// as decided by Product's equals.
						mAdapter.remove(product);
					}
				} catch (JSONException e) {
					showToast("删除失败");
				}
			}
		});
	}
	
	/**
	 * 商品列表适配器
	 */
	public class ProductAdapter extends BaseAdapter {
		
		/**
		 * Starts empty so getCount works before setItems; setItems then swaps in the caller's list
		 * itself, not a copy, and ignores null.
		 */
		private ArrayList<Product> mItems = new ArrayList<Product>();

		public void setItems(ArrayList<Product> items){
			if(items != null){
				mItems = items;
				notifyDataSetChanged();
			}
		}
		
		public ArrayList<Product> getItems(){
			return mItems;
		}
		
		public void add(Product product){
			mItems.add(product);
			notifyDataSetChanged();
		}
		
		public void update(int id, Product product){
			// ArrayList.set needs 0 <= id < size and throws IndexOutOfBoundsException otherwise.
			mItems.set(id, product);
			notifyDataSetChanged();
		}
		
		public void remove(Product product){
			mItems.remove(product);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView != null){
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			}
			
			return convertView;
		}
	}
	
	class ViewHolder{
		TextView name;
		TextView price;
		TextView created;
		ImageView src;
	}
}
