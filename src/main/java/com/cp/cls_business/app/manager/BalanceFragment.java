/*
 * Shows the sub-account's balance and opens the recharge screen. The starting figure comes from
 * the host ChildAccountActivity's quota. A recharge that finishes with RESULT_OK returns a
 * "remain" extra through onActivityResult, and updateRemain adds that amount to the quota for
 * display.
 */
package com.cp.cls_business.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseFragment;
import com.cp.cls_business.app.pay.activity.GrabChargeActivity;

public class BalanceFragment extends BaseFragment {
	
	private static final String TAG = "BalanceFragment";
	/**
	 * Request code that lets onActivityResult match a result to the launch made from the pay
	 * button's listener.
	 */
	private static final int RECHARGE_CODE = 300;
	
	private TextView mRemain;
	private Button mPayBtn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_balance, null);
		mRemain = (TextView) view.findViewById(R.id.remain);
		mPayBtn = (Button) view.findViewById(R.id.pay_btn);
		mPayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GrabChargeActivity.class);
				// Reads the account id from the host activity, so this fragment must sit inside
				// ChildAccountActivity or the cast throws.
				int slrid = ((ChildAccountActivity)getActivity()).getSlrid();
				intent.putExtra("rcid", slrid);
				startActivityForResult(intent, RECHARGE_CODE);
			}
		});
		mRemain.setText("" + ((ChildAccountActivity)getActivity()).getQuota());
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled recharge, a missing intent or another request code leaves the shown figure
		// as it is.
		if (requestCode == RECHARGE_CODE && resultCode == Activity.RESULT_OK && data != null) {
			int remain = data.getIntExtra("remain", 0);
			updateRemain(remain);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void updateRemain(int remain) {
		// Shows quota plus the returned amount, e.g. a quota of 50 and a remain of 20 display 70.
		mRemain.setText("" + (((ChildAccountActivity)getActivity()).getQuota() + remain));
	}
}
