/*
 * Shows every sub-brand of one category with a checkbox, starting from the subset already picked
 * in Categorys' current items, and writes the picks back into that subset on leaving. init runs
 * once, on the first onResume, to load mList (the full child list) and selects, flags parallel to
 * it. The adapter and the toggle-all button change only selects. saveToFinish rebuilds the subset
 * from selects and returns its ids. The hardware back key is swallowed, so the title-bar back and
 * confirm buttons are the ways out.
 */
package com.cp.cls_business.app.pick;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.common.Categorys.Category;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 子品牌品牌管理Activity
 *
 */
public class ChildBusinessActivity extends BaseActivity implements View.OnClickListener {
	private ListView mListView;
	private ChildBusinessAdapter mAdapter;
	private List<Category> mList;
	private Button mCheck;
	private int   scid;
	private Category mCategory;
	private boolean[] selects;
	private boolean firstEnter = true;
	private DisplayImageOptions mImageOptions = MyApplication.getImageOptions(R.mipmap.default_car_icon);
	/**
	 * State of the toggle-all button; false means the next press checks every row.
	 */
	private boolean check;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_child);
		scid = getIntent().getIntExtra("scid", 0);
		mList = new ArrayList<Category>();
		initViews();
	}

	private void initTitleBar(){
		TextView mTitle = (TextView) findViewById(R.id.title);
		mCheck = (Button) findViewById(R.id.check);
		Category category = Categorys.getInstance().get(scid);
		String name = "";
		// With an unknown scid the title is just the suffix.
		if(category!=null) name =category.getName(); 
		name += "品牌管理";
		mTitle.setText(name);
		findViewById(R.id.left_btn).setOnClickListener(this);
		mCheck.setOnClickListener(this);
	}
	
	private void initViews() {
		initTitleBar();
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new ChildBusinessAdapter();
		findViewById(R.id.confirm).setOnClickListener(this);
		mListView.setAdapter(mAdapter);
	}
	
	private void init(){
		// mCategory holds the selected subset: the row of PickCarActivity's working copy (currents).
		// mList and selects cover the full child list of the same scid, position for position.
		Categorys cs = Categorys.getInstance();
		mCategory = cs.getItem(cs.getCurrentItems(), scid);
		if(mCategory!=null){
			Category category = Categorys.getInstance().get(mCategory.getScid());
			mList = Categorys.getInstance().get(mCategory.getScid()).getList();
			selects = category.getSelects(mCategory);
			mAdapter.notifyDataSetChanged();
		}else{
			Toast.makeText(ChildBusinessActivity.this, "数据异常" , Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// init runs only on the first resume, so coming back to this screen keeps the user's
		// unsaved picks in selects.
		if(firstEnter){
			init();
			firstEnter = false;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			saveToFinish();
			break;
		case R.id.check:
			check();
			break;
		case R.id.confirm:
			saveToFinish();
			break;
		default:
			break;
		}
	}
	
	public void saveToFinish(){
		// The selected list is rebuilt from selects in full-list order, as childless copies so the
		// full tree is never edited. This needs init to have run, because mCategory and selects are
		// null before then.
		Category category = Categorys.getInstance().get(mCategory.getScid());
		mCategory.getList().clear();
		for(int i = 0 ; i < selects.length ; i++){
			if(selects[i]){
				mCategory.getList().add(Categorys.getInstance().copyCategory(category.getList().get(i).getScid()));
			}
		}
		// PickCarActivity reads the picked ids back as "selects".
		setResult(RESULT_OK, new Intent().putExtra("selects", mCategory.getIds()));
		finish();
	}
	
	public void check(){
		// Each press sets all rows to the same state, whatever they were before: the first press
		// checks all and the second unchecks all.
		for(int i = 0 ; i < selects.length ; i++){
			selects[i] = !check;
		}
		check = !check;
		mAdapter.notifyDataSetChanged();
	}
	
	static class ViewHolder{
		ImageView icon;
		TextView  name;
		CheckBox  flag;
	}
	
	/**
	 * Sub-brand rows for mList, each checkbox tagged with its position so onClick can index
	 * selects.
	 */
	public class ChildBusinessAdapter extends BaseAdapter implements View.OnClickListener{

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
			if(convertView==null){
				convertView = LayoutInflater.from(ChildBusinessActivity.this).inflate(R.layout.other_sub_item, null);
				mHolder = new ViewHolder();
				mHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				mHolder.flag = (CheckBox) convertView.findViewById(R.id.flag);
				mHolder.name = (TextView) convertView.findViewById(R.id.car);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			Category item = (Category) getItem(position);
			mHolder.name.setText(item.getName());
			ImageLoader.getInstance().displayImage(item.getFileUrl(), mHolder.icon, mImageOptions);
			// Rows are recycled, so the tag and checked state are set again on every bind from
			// position.
			mHolder.flag.setTag(position);
			mHolder.flag.setChecked(selects[position]);
			mHolder.flag.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Only selects changes here; the subset itself is rebuilt later, in saveToFinish.
			CheckBox box = (CheckBox) v;
			int pos = (Integer) box.getTag();
			if(pos < selects.length)
				selects[pos] = box.isChecked();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
