/*
 * Shows the current user's avatar, name, company, phone, quota and deposit, all read from
 * UserCenter's UserInfo, and opens child screens for the quota records, the deposit records and
 * charging. When a child screen returns RESULT_OK, the matching text view re-reads UserInfo, so it
 * shows whatever UserInfo holds at that moment. The grab button closes this screen with RESULT_OK
 * for the screen that launched it.
 */
package com.cp.cls_business.app.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cp.base.widget.CircleImageView;
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BalanceActivity extends BaseActivity implements View.OnClickListener{

	private Button mPay,mGrab;
	private TextView mRemain,mDeposit,mName,mCompany,mPhone;
	private DisplayImageOptions mImageOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);
	private CircleImageView mAvatar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		initViews();
	}

	private void initViews() {
		initTitleBar();
		mAvatar = (CircleImageView) findViewById(R.id.user_avatar);
		mName = (TextView) findViewById(R.id.user_name);
		mCompany = (TextView) findViewById(R.id.user_company);
		mPhone = (TextView) findViewById(R.id.user_phone);
		mPay = (Button) findViewById(R.id.goto_pay);
		mGrab = (Button) findViewById(R.id.grab);
		mRemain = (TextView) findViewById(R.id.remain);
		mDeposit = (TextView) findViewById(R.id.deposit);
		initData();
		mPay.setOnClickListener(this);
		mGrab.setOnClickListener(this);
		findViewById(R.id.remain_layout).setOnClickListener(this);
		// The deposit row gets a click listener only when getComadmin() is 1; for any other value,
		// tapping it does nothing. The unbraced if covers only the next statement.
		if(UserCenter.getInstance().getUserInfo().getComadmin()==1)
		findViewById(R.id.deposit_layout).setOnClickListener(this);
	}
	
	private void initData(){
		UserInfo info = UserCenter.getInstance().getUserInfo();
		
		ImageLoader.getInstance().displayImage(info.getAvatar(), mAvatar, mImageOptions);
		mName.setText(info.getNickName());
		mCompany.setText(info.getCompanyName());
		mPhone.setText(info.getPhone());
		// Appending "" turns the quota into a String for setText.
		mRemain.setText(info.getQuota()+"");
		mDeposit.setText("￥"+info.getComdeposit());
	}

	private void initTitleBar(){
		TitleBar mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		mTitleBar.setLeftText("账户余额");
		mTitleBar.setLeftDrawableRes(R.drawable.back);
		mTitleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remain_layout:
			// The quota records and the charge screen both use request code 101, so a RESULT_OK
			// from either one refreshes the quota text.
			startActivityForResult(GrabBalanceActivity.class, 101);
			break;
		case R.id.deposit_layout:
			// Request code 102 is the only code that refreshes the deposit text when it returns.
			startActivityForResult(BondBalanceActivity.class, 102);
			break;
		case R.id.goto_pay:
			startActivityForResult(GrabChargeActivity.class, 101);
			break;
		case R.id.grab:
			// RESULT_OK goes back to the screen that launched this one.
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}
	
    /**
     * This overload builds an explicit Intent for the class and starts it for a result, so
     * onActivityResult can tell the callers apart by request code.
     */
    public void startActivityForResult(Class<?> cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent, requestCode);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code other than RESULT_OK, or any other request code, leaves both text views as
		// they are.
		if(requestCode==101){
			if(resultCode==RESULT_OK)
				updateRemain();
		}else if(requestCode==102){
			if(resultCode==RESULT_OK)
				updateDeposit();
		}
	}
	
	private void updateRemain(){
		mRemain.setText(UserCenter.getInstance().getUserInfo().getQuota()+"");
	}
	
	private void updateDeposit(){
		mDeposit.setText("￥"+UserCenter.getInstance().getUserInfo().getComdeposit());
	}
}
