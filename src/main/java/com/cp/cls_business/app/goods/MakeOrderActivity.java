/*
 * Collects a name, description and price for one requirement passed in through the launching
 * intent, and posts them as a new order. onCreate reads the intent extras and a locally stored
 * distance, and initViews fills the header from them. The send button runs sendOrder, which
 * validates the fields through check and posts to the "add_order" endpoint. Every outcome ends the
 * screen through onSendSuccess, onSendFailure or cancel, and each sets a result for the caller. A
 * 502 reply starts reLogin, which reruns sendOrder on success or offers a retry prompt on error.
 */
package com.cp.cls_business.app.goods;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.user.login.LoginUtils;
import com.cp.cls_business.db.Record;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeOrderActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MakeOrderActivitiy";

    /**
     * Sent as the order's rqmid and also used, cast to long, as the key for the local Record
     * lookup; it stays 0 when the extra is absent.
     */
    private int rqmid;
    private String avatar;
    private String nickname;
    private int scid;
    private int cusid;
    private String address;
    private String distance;

    private LoadDialog mLoadDialog;

    private CircleImageView mAvatar;
    private TextView mNick;
    private TextView mTypeName;
    private TextView mAddress;
    private TextView mDistance;

    private EditText mOrderName;
    private EditText mOrderBody;
    private EditText mOrderPrice;

    /**
     * Display options whose placeholder is the same mipmap icon used elsewhere as the default
     * avatar.
     */
    private DisplayImageOptions mImageOptions = MyApplication
            .getImageOptions(R.mipmap.enterprise_icon_enter);

    /** 单位：元*/
    public static final double DEFAULT_MIN = 1;
    /**
     * Price bounds in yuan, checked inclusively by check: 1 and 200000 pass, while 0.5 and
     * 200000.01 are rejected.
     */
    public static final double DEFAULT_MAX = 200000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_make);

        Intent intent = getIntent();
        if(intent != null) {
            // Absent int extras default to 0 and absent string extras to null.
            rqmid = intent.getIntExtra("rqmid", 0);
            avatar = intent.getStringExtra("avatar");
            nickname = intent.getStringExtra("nickname");
            scid = intent.getIntExtra("scid", 0);
            cusid = intent.getIntExtra("cusid", 0);
            address = intent.getStringExtra("address");

            // When no local Record exists for rqmid, the distance falls back to an empty string,
            // so the distance view shows blank text.
            Record record = MyApplication.getRecordDao().load((long)rqmid);
            distance = (record==null ? "" : record.getDistanceText());
        }

        initViews();
    }

    private void initViews() {
        initTitleBar();

        mAvatar = (CircleImageView) findViewById(R.id.user_avatar);
        mNick = (TextView) findViewById(R.id.user_nickname);
        mTypeName = (TextView) findViewById(R.id.order_type);
        mOrderName = (EditText) findViewById(R.id.name);
        mOrderBody = (EditText) findViewById(R.id.content);
        mAddress = (TextView) findViewById(R.id.address);
        mDistance = (TextView) findViewById(R.id.distance);
        mOrderPrice = (EditText) findViewById(R.id.price);

        mLoadDialog = new LoadDialog(this);
        mLoadDialog.setMessage("正在发送");

        // The avatar is loaded only for a non-empty URL with one of the listed suffixes; otherwise
        // the view keeps whatever image the layout gives it.
        if(!TextUtils.isEmpty(avatar) && (avatar.endsWith(".jpg")||avatar.endsWith(".jpeg")||avatar.endsWith("png"))) {
            ImageLoader.getInstance().displayImage(avatar, mAvatar, mImageOptions);
        }
        mNick.setText(nickname);
        mAddress.setText(address);
        // Maps the category id scid to its display name through the shared Categorys singleton.
        mTypeName.setText(Categorys.getInstance().getProductName(scid));
        mDistance.setText(distance);

        findViewById(R.id.send_order).setOnClickListener(this);
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setLeftText("填写订单");
        // One listener on the whole title bar that switches on the clicked view's id; left_btn
        // finishes at once, without the confirmation the back key shows.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.left_btn:
                        finish();
                        break;
                }
            }
        });
    }

    private boolean firstEnter = true;
    @Override
    protected void onResume() {
        super.onResume();
        if(firstEnter) {
            firstEnter = false;
        }
    }

    /**
     * Asks before leaving; OK finishes without calling setResult, and cancel simply dismisses so
     * editing continues.
     */
    public void gotoFinish() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle("填写订单");
        dialog.setMessage("是否放弃订单填写？");
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                finish();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key stops the default finish, so leaving always goes through the
        // confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_order:
                sendOrder();
                break;
        }
    }

    /**生成订单*/
    private void sendOrder() {
        // check shows its own toast on a failed field, so nothing is sent and no loading dialog
        // appears.
        if(check()) {
            showLoadDialog();

            String mURL = Common.getURL("add_order");
            RequestParams params = new RequestParams();
            params.put("rqmid", rqmid);
            params.put("orderName", mOrderName.getText().toString());
            params.put("cusid", cusid);
            // The order type is always sent as 1.
            params.put("stytle", 1);// 订单类型
            // The price is sent as the raw entered text, not as the double parsed in check.
            params.put("totalFee", mOrderPrice.getText().toString());
            params.put("orderBody", mOrderBody.getText().toString());

            // Both onFailure overloads, for JSON and for non-JSON error bodies, are handled the
            // same way.
            HttpUtils.post(mURL, params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    onSendFailure("发送失败");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    onSendFailure("发送失败");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // The reply's "code" field chooses the outcome; a missing code, data or
                        // msg field throws JSONException and ends in the generic failure message.
                        int code = response.getInt("code");
                        switch (code) {
                            case 200:
                                onSendSuccess(response.getString("data"));// 订单号
                                break;
                            // The loading dialog stays visible while the re-login runs.
                            case 502:
                                reLogin();
                                break;
                            default:
                                String msg = response.getString("msg");
                                onSendFailure(msg);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onSendFailure("发送失败");
                    }
                }
            });
        }
    }

    /**发送成功*/
    public void onSendSuccess(String number) {
        // Success contract for the caller: RESULT_OK with the server's order number under
        // "orderNumber" and a message under "msg".
        Intent intent = new Intent();
        intent.putExtra("orderNumber", number);
        intent.putExtra("msg", "发送成功");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**发送失败*/
    public void onSendFailure(String msg) {
        // Any failure ends the screen with RESULT_CANCELED and the message under "msg", so the
        // entered form content is discarded.
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Fields are checked in order name, body, price; the first failing field shows its toast and
     * stops. Example: "abc" as the price throws NumberFormatException, while "150.5" parses and
     * passes.
     */
    private boolean check() {
        boolean pass = false;
        if(TextUtils.isEmpty(mOrderName.getText().toString())) {
            showToast("产品名称不能为空");
        } else if(TextUtils.isEmpty(mOrderBody.getText().toString())) {
            showToast("产品描述不能为空");
        } else if(TextUtils.isEmpty(mOrderPrice.getText().toString())) {
            showToast("产品价格不能为空");
        } else {
            try {
                double price = Double.parseDouble(mOrderPrice.getText().toString());
                if(price > DEFAULT_MAX) {
                    showToast("产品价格不能大于" + DEFAULT_MAX + "元");
                } else if(price < DEFAULT_MIN) {
                    showToast("产品价格不能小于" + DEFAULT_MIN + "元");
                } else {
                    pass = true;
                }
            } catch (NumberFormatException e) {
                showToast("产品价格只能为整数");
            }
        }
        return pass;
    }

    /**执行自动登录*/
    private void reLogin() {
        // Runs asynchronously, and exactly one of the two callbacks continues the flow.
        LoginUtils.relogin(new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                onReLoginSuccess();
            }

            @Override
            public void onError(JSONObject response) {
                onReLoginError();
            }
        });
    }

    /**自动登录失败*/
    private void onReLoginError() {
        // Hides the loading dialog before the retry prompt; OK retries only the re-login, and the
        // order is re-sent once that succeeds.
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage("发送失败，是否重试");
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                reLogin();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                cancel();
            }
        });
        dialog.show();
    }

    /**取消*/
    private void cancel() {
        // Unlike onSendFailure, this puts no "msg" extra on the result.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**自动登录成功*/
    private void onReLoginSuccess() {
        // Runs sendOrder again from the start, including check, with the current field values.
        sendOrder();
    }

    private void showLoadDialog() {
        // The guards keep repeated sends from stacking dialogs and make both calls harmless when
        // the dialog is already in the wanted state.
        if((mLoadDialog!=null)&&(!mLoadDialog.isShowing())) {
            mLoadDialog.show();
        }
    }

    private void hideLoadDialog() {
        if((mLoadDialog!=null)&&(mLoadDialog.isShowing())) {
            mLoadDialog.dismiss();
        }
    }
}
