/*
 * Shows one paid-order record passed in by the launching screen and lets the merchant delete it or
 * open a chat about it. onCreate pulls the order, list position and optional address from the
 * Intent, then initViews binds the views and fills them from the order, switching layout by the
 * order status. Clicking delete posts the order number to the server and, on success, returns the
 * position as the result. Clicking contact reuses a locally stored chat Record for the order's
 * rqmid, or fetches and stores one first, then opens ChatActivity with that id.
 */
package com.cp.cls_business.app.goods;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.chat.ChatActivity;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.home.OrderItem;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.db.Record;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "OrderInfoActivity";
	private static final int MIN_DELETE_TIME = 1500;
	/**
	 * Comes from the "order" extra; when it is null every view keeps its layout text and both
	 * delete() and open() do nothing.
	 */
	private PayOrder mPayOrder;
    private DisplayImageOptions mImageOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);
	/**
	 * List index from the launching screen, defaulting to 0; it is only sent back in
	 * onDeleteSuccess.
	 */
	private int position;
	private TextView mOrderCreate;
	private TextView mOrderNumber;
	private TextView mOrderName;
	private TextView mOrderBody;
	private long starttime;
	private LoadDialog mLoadDialog;
	private Button mContactBtn;
	/**
	 * Optional address from the Intent; when non-empty it replaces the order's own address on
	 * screen.
	 */
	private String address;
	private CircleImageView mAvatar;
	private TextView mType;
	private TextView mAddress;
	private TextView mDistance;
	private TextView mNick;
	private TextView mStatus;
	private TextView mRedsFee;
	private TextView mHasRedsFee;
	private TextView mTotalFee;

	/**
	 * Extras must be read before initViews, because initData reads mPayOrder and address.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_order);
		Intent intent = getIntent();
		if (null != intent){
			position = intent.getIntExtra("position", 0);
			mPayOrder = intent.getParcelableExtra("order");
			address = intent.getStringExtra("address");
		}
		initViews();
	}

	private void initViews() {
		initTitleBar();
		// circle图片
		mAvatar  = (CircleImageView) findViewById(R.id.user_avatar);
		mNick    = (TextView) findViewById(R.id.user_nickname);
		mType    = (TextView) findViewById(R.id.order_type);
		mAddress = (TextView) findViewById(R.id.address);
		mDistance = (TextView) findViewById(R.id.distance);
		mOrderName = (TextView) findViewById(R.id.name);
		mOrderBody = (TextView) findViewById(R.id.content);
		mOrderNumber = (TextView) findViewById(R.id.number);
		mOrderCreate = (TextView) findViewById(R.id.create);
		mStatus = (TextView) findViewById(R.id.status);
		mRedsFee = (TextView) findViewById(R.id.redsFee);
		mHasRedsFee = (TextView) findViewById(R.id.has_redsFee);
		mTotalFee = (TextView) findViewById(R.id.totalFee);
		mContactBtn = (Button) findViewById (R.id.order_contact_btn);

		// Shown only while open() fetches the chat record; each path of that request dismisses it.
		mLoadDialog = new LoadDialog(this);
		mLoadDialog.setMessage ("加载中...");
		
		// Runs after all the findViewById calls, so every view field it writes is already bound.
		initData();
		
		findViewById(R.id.delete).setOnClickListener(this);
		mContactBtn.setOnClickListener (this);
	}
	
	private void initData(){
		if (null != mPayOrder){
			String path = mPayOrder.getAvatar();
			// The avatar is loaded only when the path ends in one of these suffixes; otherwise the
			// image view is left as laid out.
			if (!TextUtils.isEmpty(path) && (path.endsWith(".jpg")
					|| path.endsWith(".jpeg") || path.endsWith("png"))){
				ImageLoader.getInstance().displayImage(path, mAvatar, mImageOptions);
			}
			mNick.setText (mPayOrder.getNick()); // 昵称

			mType.setText(Categorys.getInstance().getProductName(mPayOrder.getScid()));
			if (address != null && !TextUtils.isEmpty(address))
				mAddress.setText(address);
			else
				mAddress.setText(mPayOrder.getAddress());
			mDistance.setText(mPayOrder.getDistance());
			mOrderName.setText	(mPayOrder.getOrderName());
			mOrderBody.setText	(mPayOrder.getOrderBody());
			mOrderNumber.setText(mPayOrder.getOrderNumber());
			mOrderCreate.setText(mPayOrder.getMaketime());
            // Status 0 is unpaid and 2 is completed; any other value, including PayOrder's -1
            // default when the JSON had no status, is shown as abnormal. The unpaid and abnormal
            // cases hide both red-fee rows.
            switch(mPayOrder.getStatus()){
                case 0:
                    mStatus.setText("用户还未付款");
                    findViewById(R.id.redsFee_layout).setVisibility(View.GONE);
					findViewById(R.id.had_redsfee_layout).setVisibility(View.GONE);
                    break;
                case 2:
                    mStatus.setText(R.string.transaction_completion);
					String redsFee = mPayOrder.getRedFee();
					// PayOrder stores "" when the JSON had no redsFee, so that case reads as "no
					// red fee" and hides the amount row while keeping the yes/no row.
					if ((redsFee == null) || (redsFee.equals(""))) {
						mHasRedsFee.setText("否");
						findViewById(R.id.redsFee_layout).setVisibility(View.GONE);
					}
					else {
						mHasRedsFee.setText("是");
						// A char followed by a String concatenates into text, so a redFee of
						// "12.5" displays as "¥12.5".
						mRedsFee.setText('\u00A5' + redsFee);
					}
					mContactBtn.setText(R.string.transaction_completion);
					mContactBtn.setEnabled(false);
					// Completed orders get their delete controls disabled; delete() also refuses
					// any status other than 0.
					findViewById(R.id.delete_title).setEnabled(false);
					findViewById(R.id.delete_icon).setEnabled(false);
					findViewById(R.id.delete).setEnabled(false);
                    break;
                default:
                    findViewById(R.id.redsFee_layout).setVisibility(View.GONE);
					findViewById(R.id.had_redsfee_layout).setVisibility(View.GONE);
                    mStatus.setText("订单状态异常");
                    break;
            }
			// Shown for every status; a missing totalFee is stored as "", so only the currency
			// sign appears.
			mTotalFee.setText('\u00A5' + mPayOrder.getTotalFee());
		}
	}

	private void initTitleBar() {
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setLeftDrawableRes(R.drawable.back);
		bar.setLeftText("我的订单");
		// The handler finishes the screen only when the clicked view's id is left_btn and ignores
		// other ids.
		bar.setOnClickListener(new View.OnClickListener() {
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:
			delete();
			break;
		case R.id.order_contact_btn:
			open();
			break;
		}
	}

	/**
	 * Only unpaid orders (status 0) may be deleted. The order number goes to the "delete_order"
	 * endpoint; a response code of 200 counts as success, any other code shows the server's "msg",
	 * and a malformed body or a transport failure shows a generic failure toast.
	 */
	public void delete(){
		if (null != mPayOrder){
			if (mPayOrder.getStatus() != 0){
				showToast("删除失败,订单状态异常");
				return;
			}
			starttime = System.currentTimeMillis();
			String delURL = Common.getURL("delete_order");
			RequestParams params = new RequestParams();
			params.put("orderNo", mPayOrder.getOrderNumber());
			HttpUtils.post(delURL, params, new BaseJSONHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
									  JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Log.e(TAG, "response:" + response.toString());
					try{
						// getInt and getString throw JSONException when the key is absent, which
						// falls through to the generic failure message.
						int code = response.getInt("code");
						if (code == 200){
							onDeleteSuccess();
						}else{
							onDeleteFailure(response.getString("msg"));
						}
					}catch(JSONException e){
						onDeleteFailure("删除失败");
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
									  Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					onDeleteFailure("删除失败");
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
									  String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					onDeleteFailure("删除失败");
				}
			});
		}
	}
	
	/**
	 * Returns RESULT_OK with the original list position so the caller can tell which row was
	 * removed, then closes this screen.
	 */
	public void onDeleteSuccess(){
		showToast("删除成功");
		Intent intent = new Intent();
		intent.putExtra("position", position);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onDeleteFailure(String msg){
		showToast(msg);
	}
	
	/**
	 * Opens the chat for this order's requirement id. A locally stored Record is reused directly;
	 * otherwise one is built from the server's "rqmslr" response and saved first, so later opens
	 * skip the request.
	 */
	public void open() {
		if (null != mPayOrder) {
			// A rqmid of 0 is what PayOrder stores when the JSON lacked "rqmid", so it is treated
			// as unusable data.
			if (mPayOrder.getRqmid () == 0) {
				showToast ("订单数据异常");
				return;
			}
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("title", mPayOrder.getNick());
			final int rqmid = mPayOrder.getRqmid();
			// Local records are keyed by rqmid, so this lookup decides whether a network fetch is
			// needed.
			Record rc = MyApplication.getRecordDao ().load((long) rqmid);
			if (rc == null) {
				mLoadDialog.show();
				String url = Common.getURL("rqmslr");
				RequestParams params = new RequestParams();
				params.put("rqmid", "" + rqmid);
				HttpUtils.post(url, params, new BaseJSONHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						if (MyApplication.isDeBug) {
							Log.e(TAG, "getMessage: " + response.toString());
						}
						try {
							int code = response.getInt("code");
							if (code == 200) {
								JSONArray arr = response.getJSONArray("data");
								// Only the first element of "data" is used; an empty array is
								// reported as a server error.
								if (arr.length() >= 1) {
									OrderItem item = new OrderItem(arr.getJSONObject(0));
									Record rc = new Record ();
									rc.setId (rqmid);
									// The owner is the logged-in user, and the target is the
									// customer from the fetched item.
									rc.setOwner (UserCenter.getInstance().getUserInfo().getId ());
									rc.setTarget(item.getCusid());
									rc.setPhone(item.getPhone());
									rc.setLast (System.currentTimeMillis());
									rc.setType(item.getType());
									rc.setScid(item.getScid());
									rc.setLocx(item.getLocx());
									rc.setLocy(item.getLocy());
									// Province, city and district are joined with no separator.
									rc.setAddress(item.getProvince() + item.getCity() + item.getDistrict());
									rc.setAvatar(item.getAvatar());
									rc.setWait(0);
									rc.setNickName(item.getNickName());
									// The record is inserted before the chat starts, so the next
									// open() for this rqmid takes the cached branch.
									MyApplication.getRecordDao ().insert (rc);
									mLoadDialog.dismiss ();
									intent.putExtra("id", rqmid);
									startActivity(intent);
								} else {
									mLoadDialog.dismiss ();
									showToast ("服务器异常");
								}
							} else {
								mLoadDialog.dismiss ();
								showToast ("服务器异常");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mLoadDialog.dismiss ();
							showToast("服务器异常");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						mLoadDialog.dismiss ();
						showToast("服务器异常");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						mLoadDialog.dismiss ();
						showToast("服务器异常");
					}
				});
			} else {
				// Cached path: no dialog and no request, and the chat is opened straight away with
				// the same id extra.
				intent.putExtra("id", rqmid);
				startActivity(intent);
			}
		}
	}

}
