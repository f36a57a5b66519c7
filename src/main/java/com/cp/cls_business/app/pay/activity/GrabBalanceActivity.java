/*
 * Shows the user's quota and two tabbed fragments, expenses at position 0 and income at position
 * 1, switched by the matching buttons. Each fragment is added with its position as its tag, so
 * after the activity is recreated initFragment finds the restored instances instead of making new
 * ones. switchFragment hides the current fragment and shows or adds the chosen one, then records
 * the new position in currentPosition. Returning from GrabChargeActivity re-reads the quota from
 * UserCenter.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.pay.fragment.ExpendFragment;
import com.cp.cls_business.app.pay.fragment.IncomeFragment;
import com.cp.cls_business.app.user.UserCenter;

import java.util.ArrayList;
import java.util.List;

public class GrabBalanceActivity extends BaseActivity {
	/**
	 * Request code for GrabChargeActivity. onActivityResult refreshes the quota text on any result
	 * code.
	 */
	public static final int GRAB_CHARGE = 101;
	
	private TextView mRemainText;
	private Button mIncomeBtn;
	private Button mExendBtn;
	private Button[] tabs;

	/**
	 * Index of the shown tab and fragment. It starts at 0 even after recreation, so the expenses
	 * tab shows first.
	 */
	private int currentPosition = 0;

	private FragmentManager manager;
	private ExpendFragment mExpendFragment;
	private IncomeFragment mIncomeFragment;

	private List<Fragment> mFragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_grab);
		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GRAB_CHARGE) {
			mRemainText.setText("" + UserCenter.getInstance().getUserInfo().getQuota());
		}
	}

	private void initViews() {
		initTitleBar();
		mRemainText = (TextView) findViewById(R.id.remain);
		mIncomeBtn = (Button) findViewById(R.id.income_btn);
		mExendBtn = (Button) findViewById(R.id.exend_btn);

		manager = getSupportFragmentManager();

		// The quota is written at creation and again on return from the charge screen. The
		// empty-string prefix turns the value into text.
		mRemainText.setText("" + UserCenter.getInstance().getUserInfo().getQuota());

		findViewById(R.id.goto_charge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GrabBalanceActivity.this, GrabChargeActivity.class);
				startActivityForResult(intent, GRAB_CHARGE);
			}
		});

		initTab();
		initFragment();
		setInitFragment();
	}

	private void initTitleBar() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftDrawableRes(R.drawable.back);
		titleBar.setLeftText("账户余额");
		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.left_btn:
						finish();
						break;
				}
			}
		});
	}

	private void initTab() {
		// The array order fixes the positions: tags 0 and 1 here match the fragment order in
		// initFragment.
		tabs = new Button[2];
		tabs[0] = mExendBtn;
		tabs[1] = mIncomeBtn;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTag(i);
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the already selected tab does nothing, so no transaction hides and
					// re-shows the same fragment.
					if (!view.isSelected()) {
						int position = (Integer) view.getTag();
						setTabStatus(position);
						switchFragment(position);
					}
				}
			});
		}
	}

	/**
	 * Must run before switchFragment, which overwrites currentPosition. Otherwise the old tab
	 * could not be deselected.
	 */
	private void setTabStatus(int position) {
		tabs[position].setSelected(true);
		tabs[currentPosition].setSelected(false);
	}

	private void initFragment() {
		mFragments = new ArrayList<Fragment>();
		// Tags "0" and "1" are the ones switchFragment and setInitFragment use when adding.
		Fragment restoredExpend = manager.findFragmentByTag("0");
		mExpendFragment = restoredExpend != null ? (ExpendFragment) restoredExpend : new ExpendFragment();
		mFragments.add(mExpendFragment);
		Fragment restoredIncome = manager.findFragmentByTag("1");
		mIncomeFragment = restoredIncome != null ? (IncomeFragment) restoredIncome : new IncomeFragment();
		mFragments.add(mIncomeFragment);
	}

	private void switchFragment(int position) {
		// Example: the first switch from expenses (0) to income (1) adds income with tag "1" and
		// hides expenses. Later switches only hide and show.
		if (mFragments.get(position).isAdded()) {
			manager.beginTransaction()
					.hide(mFragments.get(currentPosition))
					.show(mFragments.get(position))
					.commit();
		} else {
			manager.beginTransaction()
					.hide(mFragments.get(currentPosition))
					.add(R.id.content, mFragments.get(position), String.valueOf(position))
					.commit();
		}
		currentPosition = position;
	}

	private void setInitFragment() {
		tabs[currentPosition].setSelected(true);
		// Starts on position 0, the expenses tab. That fragment is added here unless it was
		// restored, so later switches to it use show.
		Fragment fragment = mFragments.get(currentPosition);
		// After recreation several fragments may be added at once. Hiding every other one leaves
		// only position 0 visible.
		if (fragment.isAdded()) {
			FragmentTransaction transaction = manager.beginTransaction();
			for (Fragment f : mFragments) {
				if (f != fragment && f.isAdded()) {
					transaction.hide(f);
				}
			}
			transaction.show(fragment).commit();
		} else {
			manager.beginTransaction().add(R.id.content, fragment, String.valueOf(currentPosition)).commit();
		}
	}


}
