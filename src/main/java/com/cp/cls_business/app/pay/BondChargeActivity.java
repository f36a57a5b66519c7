/*
 * Takes a deposit amount, checks it, shows the order details in a confirmation dialog, and on OK
 * asks the get_pay_number endpoint for an order number. Once the number arrives, PayUtils starts
 * the payment with mPayResult. The next button stays disabled from the start of a payment until
 * mPayResult's listener reports success or failure. Leaving through the back key or the title bar
 * always sets RESULT_OK, so the deposit records screen refreshes whether or not a payment went
 * through.
 */
package com.cp.cls_business.app.pay;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BondChargeActivity extends BaseActivity implements View.OnClickListener {

    private EditText mDeposit;
    /**
     * Created once in initViews, this object gets the current bean before each payment, and its
     * listener re-enables the next button.
     */
    private PayResultInstance mPayResult;

    public static final String TAG = "BondChargeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_bond);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        mPayResult = new PayResultInstance(this);
        mDeposit = (EditText) findViewById(R.id.deposit);
        findViewById(R.id.next).setOnClickListener(this);
        // Both outcomes re-enable the next button that pay() disabled, so the user can start
        // another charge.
        mPayResult.setListener(new PayResultInstance.OnCallBackListener() {
            @Override
            public void onSuccess(PayBean bean) {
                findViewById(R.id.next).setEnabled(true);
            }

            @Override
            public void onFailure() {
                findViewById(R.id.next).setEnabled(true);
            }
        });
    }

    private void initTitleBar() {
        TitleBar title = (TitleBar) findViewById(R.id.title_bar);
        title.setLeftDrawableRes(R.drawable.back);
        title.setLeftText("账户余额");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_btn:
                        gotoFinish();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                next();
                break;

            default:
                break;
        }
    }

    public void next() {
        if (!TextUtils.isEmpty(mDeposit.getText().toString())) {
            // The text must parse as an int; text such as "1.5" is rejected with a toast.
            // Amounts up to and including 2000 pass, and this check sets no
            // lower bound.
            int amount;
            try {
                amount = Integer.parseInt(mDeposit.getText().toString());
            } catch (NumberFormatException e) {
                showToast("充值金额格式不正确");
                return;
            }
            if(amount>2000){
                showToast("充值金额不能大于2000");
                return;
            }else{
                // The bean is built from the entered text itself, not from the parsed amount.
                final PayBean bean = new PayBean(mDeposit.getText().toString());
                CommonDialog dialog = new CommonDialog(this);
                dialog.setTitle("订单详情");
                StringBuilder sb = new StringBuilder();
                sb.append("订单名称：").append(bean.getSubjectText()).append("\n\n").append("订单详细：")
                        .append(bean.getBodyText()).append("\n\n").append("总价：").append(bean.getPriceText())
                        .append("元");
                dialog.setMessageGravity(Gravity.LEFT);
                dialog.setMessage(sb.toString());
                dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {

                    @Override
                    public void OnOKResult(Bundle bundle) {
                        // Only OK goes on to request an order number; Cancel leaves the screen as
                        // it was.
                        getOrderNumber(bean);
                    }

                    @Override
                    public void OnCancelResult(Bundle bundle) {
                        // Do nothing 取消支付
                    }
                });
                dialog.show();
            }
        } else {
            showToast("充值金额不能为空");
            return;
        }
    }

    /**
     * Posts the bean's mode, its price and the user id. When the code is 200, the "data" string
     * becomes the bean's order number and the payment starts. Any other code, or either network
     * failure overload, shows the server-error toast. A JSONException is only printed, and the
     * user sees no message.
     */
    public void getOrderNumber(final PayBean bean) {
        String mURL = Common.getURL("get_pay_number");
        RequestParams mParams = new RequestParams();
        mParams.put("type", bean.getMode());
        mParams.put("payFreel", bean.getPrice());
        mParams.put("slrid", UserCenter.getInstance().getUserInfo().getId());
        HttpUtils.post(mURL, mParams, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (MyApplication.isDeBug)
                    Log.e(TAG, "response:" + response.toString());
                try {
                    if (response.getInt("code") == 200) {
                        bean.setNumber(response.getString("data"));
                        onGetSuccess(bean);
                    } else {
                        onGetFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onGetFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onGetFailure();
            }
        });
    }

    public void onGetFailure() {
        showToast("支付失败,服务器异常");
    }

    public void onGetSuccess(PayBean bean) {
        showToast("正在启动支付宝...");
        pay(bean);
    }

    private void pay(PayBean bean) {
        // Disabling the button stops another payment from starting until the mPayResult listener
        // turns it back on.
        findViewById(R.id.next).setEnabled(false);
        mPayResult.setPayBean(bean);
        PayUtils.getInstance(this, mPayResult).pay(bean);
    }
    
    /**
     * RESULT_OK is set on every exit, whatever the payment outcome, so the screen that launched
     * this one refreshes its deposit each time.
     */
    public void gotoFinish(){
        setResult(RESULT_OK);
        finish();        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            // The back key is consumed here and routed through gotoFinish, so the result is set
            // before the screen closes.
            case KeyEvent.KEYCODE_BACK:
                gotoFinish();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }
}
