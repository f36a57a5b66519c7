/*
 * Shows the current user's remaining quota and deposit, with buttons that go back to the home
 * entry or open RechargeActivity. onCreateView inflates the view and fills it from UserCenter.
 * update(UserInfo) lets callers push fresh values later, and the setters do nothing until the text
 * views exist.
 */
package com.cp.cls_business.app.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseFragment;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;

import org.tordero.base.widget.TitleBar;

public class BalanceFragment extends BaseFragment {
	private static final String TAG = "BalanceFragment";
	
	private View mView;
	private TextView mTimesText;
	private TextView mMoneyText;
	private Button mGotoGrabBtn;
	private Button mGotoPayBtn;
	
	private void initTitleBar() {
		TitleBar titleBar = (TitleBar) mView.findViewById(R.id.title_bar);
		titleBar.setText("我的余额");
		titleBar.setLeftDrawableRes(R.drawable.icon_slide_menu);
		// Only a click whose id is left_btn acts; it calls the main activity's toggle().
		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.left_btn:
						getMainActivity().toggle();
						break;

					default:
						break;
				}
			}
		});
	}
	
	private void initViews() {
		if (mView != null) {
			initTitleBar();
			
			mTimesText = (TextView) mView.findViewById(R.id.balance_times);
			mMoneyText = (TextView) mView.findViewById(R.id.balance_money);
			mGotoGrabBtn = (Button) mView.findViewById(R.id.goto_grab_btn);
			mGotoPayBtn = (Button) mView.findViewById(R.id.goto_pay_btn);
			
			mGotoGrabBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes through the main activity using "home", the same key the slide menu
					// uses for its first entry.
					getMainActivity().select("home");
				}
			});
			
		
			mGotoPayBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().startActivity(new Intent(getActivity(), RechargeActivity.class));
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates anew when there is no saved state or no cached view. Only when both exist is
		// the cached view reused, after it is detached from its old parent.
		if (savedInstanceState == null || mView == null) {
			mView = inflater.inflate(R.layout.fragment_balance, container, false);
			initViews();
			update();
		} else {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		}
		return mView;
	}
	
	public void update() {
		UserInfo userInfo = UserCenter.getInstance().getUserInfo();
		update(userInfo);
	}
	
	/**
	 * userInfo must not be null, since both getters are called on it directly.
	 */
	public void update(UserInfo userInfo) {
		setTimes(userInfo.getQuota());
		setMoney(userInfo.getComdeposit());
	}
	
	public void setTimes(int times) {
		if (mTimesText != null) {
			// For example, a quota of 3 is shown as "3次".
			mTimesText.setText(String.valueOf(times) + "次");
		}
	}
	
	public void setMoney(double money) {
		if (mMoneyText != null) {
			// Rounds to two decimals, so 12.5 is shown as "12.50元".
			mMoneyText.setText(String.format("%.02f元", money));
		}
	}
}
