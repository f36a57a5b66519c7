/*
 * Shows a grid of recharge packages fetched from the server and takes the user through buying one.
 * loadData posts to "get_order_type", and onLoadSuccess turns each entry into a PayBean for
 * PayGridAdapter, which highlights the item at currentPosition. The Next button opens a
 * confirmation dialog. Confirming either starts PayActivity or asks "get_pay_number" for an order
 * number and then calls PayUtils directly. PayResultInstance reports each payment's outcome;
 * successful counts add up in remain, which gotoFinish returns to the caller. Code 502 triggers a
 * relogin, and failed requests offer a retry dialog keyed by QUERY_ORDER or GET_ORDER_NUMBER.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.pay.PayResultInstance;
import com.cp.cls_business.app.pay.PayUtils;
import com.cp.cls_business.app.pay.bean.PayBean;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.login.LoginUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值页面
 */
public class GrabChargeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GrabChargeActivity";

    /**
     * Tags for onReLoginSuccess and the retry dialogs that say which request to run again.
     * QUERY_ORDER and PAY_CODE are both 1, but PAY_CODE is only compared in onActivityResult and
     * the tags only in onReLoginSuccess, so the two never clash.
     */
    private static final int GET_ORDER_NUMBER = 2;

    private static final int QUERY_ORDER = 1;
    private static final int PAY_CODE = 1;
    private GridView mGridView;
    private PayGridAdapter mAdapter;
    private PayResultInstance mPayResult; //支付回调
    private LoadDialog mLoadDialog;
    /**
     * Adapter index of the selected package. It starts at 0, so the first package is preselected.
     * getView reads it to disable the selected cell, and next() reads it to pick the bean.
     */
    private int currentPosition = 0;

    /**
     * Makes onResume run loadData only once, so coming back from PayActivity or a payment app does
     * not reload the grid.
     */
    private boolean firstEnter = true;

    /**
     * Taken from the "rcid" extra, defaulting to 0. It is handed to every PayBean and decides in
     * gotoFinish whether "remain" is returned.
     */
    private int rcid = 0;
    /**
     * Running total of getCount() over payments that succeeded while this screen was open.
     */
    private int remain = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_grab);
        rcid = getIntent().getIntExtra("rcid", rcid);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        mGridView = (GridView) findViewById(R.id.pay_gridview);
        mAdapter = new PayGridAdapter();
        mGridView.setAdapter(mAdapter);
        mPayResult = new PayResultInstance(this);
        findViewById(R.id.next).setOnClickListener(this);
        // Next stays disabled until onLoadSuccess gets at least one package, so next() never calls
        // getItem on an empty list.
        findViewById(R.id.next).setEnabled(false);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemId returns the position, so id equals the tapped index. Tapping the cell
                // that is already selected skips the redraw.
                if (id != currentPosition) {
                    currentPosition = (int) id;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        mPayResult.setListener(new PayResultInstance.OnCallBackListener() {
            @Override
            public void onSuccess(PayBean bean) {
                remain += bean.getCount();
                // pay() disabled Next, and both outcomes enable it again so another purchase can
                // start.
                findViewById(R.id.next).setEnabled(true);
            }

            @Override
            public void onFailure() {
                findViewById(R.id.next).setEnabled(true);
            }
        });
        mLoadDialog = new LoadDialog(this);
        mLoadDialog.setMessage("加载中...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        //判断是否进入
        if(firstEnter){
            loadData();
            firstEnter = false;
        }
    }

    static class ViewHolder {
        View mRoot;
        TextView mPrice;
        TextView mSubject;
    }

    public class PayGridAdapter extends BaseAdapter {
        private List<PayBean> mItems = new ArrayList<>();

        /**
         * A null list is ignored and the old items are kept. A non-null list is stored by
         * reference, not copied.
         */
        public void setItems(List<PayBean> items) {
            if (items != null) {
                mItems = items;
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public PayBean getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(GrabChargeActivity.this).inflate(R.layout.pay_item, null);
                mHolder = new ViewHolder();
                mHolder.mRoot = convertView.findViewById(R.id.root_layout);
                mHolder.mPrice = (TextView) convertView.findViewById(R.id.price);
                mHolder.mSubject = (TextView) convertView.findViewById(R.id.subject);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // The state is set on every bind, not only on inflate, because a recycled view still
            // carries the enabled state of the cell it showed before.
            if (currentPosition == position) {
                mHolder.mRoot.setEnabled(false);
            } else {
                mHolder.mRoot.setEnabled(true);
            }
            // The price colour cycles every three positions. Position 0 gives (0+1)%3=1, the theme
            // colour; position 1 gives 2, orange; position 2 gives 0, coral; position 3 starts
            // again with the theme colour.
            switch ((position + 1) % 3) {
                case 1:
                    mHolder.mPrice.setTextColor(getResources().getColor(R.color.theme_btn_normal_bg_color));
                    break;
                case 2:
                    mHolder.mPrice.setTextColor(0xfff8bd47);//橙色
                    break;
                case 0:
                    mHolder.mPrice.setTextColor(0xfffb862f);//珊瑚色
                    break;
            }
            PayBean item = getItem(position);
            mHolder.mPrice.setText(item.getPriceText());
            mHolder.mSubject.setText(item.getSubjectText());
            return convertView;
        }
    }
    private void loadData(){
        showLoadDialog();
        String url = Common.getURL("get_order_type");
        // The POST has no parameters. Code 200 fills the grid. Code 502 relogs in and then
        // reloads. Any other code shows the server's msg, and OK on that dialog closes the screen.
        // A JSON parse error or an HTTP failure opens the retry dialog.
        HttpUtils.post(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            onLoadSuccess(response.getJSONArray("data"));
                            break;
                        case 502:
                            reLogin(QUERY_ORDER, null);
                            break;
                        default:
                            onCustomError(response.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestError(QUERY_ORDER, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(QUERY_ORDER, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(QUERY_ORDER, null);
            }
        });
    }

    private void onLoadSuccess(JSONArray data) throws JSONException {
        hideLoadDialog();
        // Enabling from the array length means an empty response leaves Next disabled.
        findViewById(R.id.next).setEnabled(data.length() > 0);
        int len = data.length();
        List<PayBean> items = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            // Each bean is built with the current rcid, which getOrderNumber later prefers over
            // the bean's own slrid.
            PayBean bean = new PayBean(data.getJSONObject(i), rcid);
            items.add(bean);
        }
        mAdapter.setItems(items);
        mAdapter.notifyDataSetChanged();
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setLeftText("账户余额");
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a click whose view id is left_btn finishes the screen. That path goes
                // through gotoFinish, so the remain total is still returned.
                switch (v.getId()) {
                    case R.id.left_btn:
                        gotoFinish();
                        break;
                }
            }
        });
    }

    /**
     * 选择支付方式
     * */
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

    private void next() {
        // The button is only enabled after a non-empty load, and currentPosition is always a
        // tapped position or 0, so the index is within the list.
        final PayBean bean = mAdapter.getItem(currentPosition);
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle("订单详情");
        StringBuilder sb = new StringBuilder();
        sb.append("订单名称：").append(bean.getSubjectText())
                .append("\n\n")
                .append("订单详细：").append(bean.getBodyText())
                .append("\n\n")
                .append("总价：").append(bean.getPriceText()).append("元");
        dialog.setMessageGravity(Gravity.LEFT);
        dialog.setMessage(sb.toString());
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                // An account with comadmin equal to 1 goes to PayActivity to choose how to pay.
                // Any other account gets an order number here and pays at once through PayUtils.
                if (UserCenter.getInstance().getUserInfo().getComadmin() == 1) {
                    selectPayType(bean);
                } else {
                    getOrderNumber(bean);
                }
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
            }
        });
        dialog.show();
    }

    private void selectPayType(PayBean bean) {
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("bean", bean);
        startActivityForResult(intent, PAY_CODE);
    }

    private void pay(PayBean bean) {
        // Next is disabled for the duration of the payment. PayResultInstance needs the bean set
        // first, so its success callback can read the bean's count.
        findViewById(R.id.next).setEnabled(false);
        mPayResult.setPayBean(bean);
        PayUtils.getInstance(this, mPayResult).pay(bean);
    }

    /**
     * 获取核对订单信息
     * */
    public void getOrderNumber(final PayBean bean) {
        showLoadDialog();
        String mURL = Common.getURL("get_pay_number");
        RequestParams params = new RequestParams();
        params.put("type", bean.getMode());
        params.put("payFreel", bean.getPrice()); //订单总金额
        params.put("times", bean.getCount()); //充值的抓屏次数
        // A positive rcid from the launching intent is sent as slrid. With 0 or a negative value,
        // the bean's own slrid is sent instead.
        if (bean.getRcid() > 0) {
            params.put("slrid", bean.getRcid()); //售卖点的id
        } else {
            params.put("slrid", bean.getSlrid());
        }
        HttpUtils.post(mURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            // On code 200, "data" holds the order number. It must be stored on the
                            // bean before pay() hands the bean to PayUtils.
                            bean.setNumber(response.getString("data"));
                            onGetSuccess(bean);
                            break;
                        case 502:
                            reLogin(GET_ORDER_NUMBER, bean);
                            break;
                        default:
                            onCustomError(response.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestError(GET_ORDER_NUMBER, bean);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(GET_ORDER_NUMBER, bean);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(GET_ORDER_NUMBER, bean);
            }
        });
    }

    public void onGetFailure(String msg) {
        showToast(msg);
    }

    public void onGetSuccess(PayBean bean) {
        // The loading dialog is dismissed directly here because neither this path nor pay() calls
        // hideLoadDialog.
        mLoadDialog.dismiss();
        showToast("正在启动支付宝...");
        pay(bean);
    }

    public void gotoFinish() {
        // rcid defaults to 0, so this branch runs unless the intent passed a negative value. Only
        // here does the caller receive the purchased count under "remain".
        if (rcid >= 0) {
            Intent intent = new Intent();
            intent.putExtra("remain", remain);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * 返回键
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key sends it through gotoFinish, so remain is returned instead of the
        // activity closing with no result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoFinish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets PayUtils release what it holds for this activity's payment session.
        PayUtils.getInstance(this, mPayResult).exit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The "msg" extra is shown whatever resultCode PayActivity returned. A null data Intent is
        // skipped.
        if (requestCode == PAY_CODE && data != null) {
            String msg = data.getStringExtra("msg");
            showToast(msg);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 登录相关
     * */
    private void reLogin(final int code, final PayBean bean) {
        // The load dialog stays visible while the relogin runs. It is hidden only on error or when
        // the retried request finishes.
        LoginUtils.relogin(new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                onReLoginSuccess(code, bean);
            }

            @Override
            public void onError(JSONObject response) {
                onReLoginError(code, bean);
            }
        });
    }

    /**
     * Runs the request named by code again, passing bean along for the order-number request.
     * onRequestError's OK button also uses it as its retry action.
     */
    private void onReLoginSuccess(int code, PayBean bean) {
        switch (code) {
            case QUERY_ORDER:
                loadData();
                break;
            case GET_ORDER_NUMBER:
                getOrderNumber(bean);
                break;
        }
    }

    private void onReLoginError(final int code, final PayBean bean) {
        // OK tries the relogin again with the same tag and bean. Cancel closes the screen with
        // RESULT_CANCELED.
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getResources().getString(R.string.load_error_hint));
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                reLogin(code, bean);
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                cancel();
            }
        });
        dialog.show();
    }

    /**
     * Retries without relogging in: OK goes straight to onReLoginSuccess to repeat the request.
     */
    private void onRequestError(final int code, final PayBean bean) {
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getResources().getString(R.string.load_error_hint));
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                onReLoginSuccess(code, bean);
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                cancel();
            }
        });
        dialog.show();
    }

    private void onCustomError(String msg) {
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        // With only an OK button, acknowledging the server message closes the screen with
        // RESULT_CANCELED.
        dialog.setShowCancelButton(false);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                cancel();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
            }
        });
        dialog.show();
    }

    private void showLoadDialog() {
        // The isShowing check makes repeated calls harmless, for example when a retry calls
        // loadData while the dialog is still up.
        if (mLoadDialog != null && !mLoadDialog.isShowing()) {
            mLoadDialog.show();
        }
    }

    private void hideLoadDialog() {
        if (mLoadDialog != null && mLoadDialog.isShowing()) {
            mLoadDialog.dismiss();
        }
    }

    /**
     * Unlike gotoFinish, this sends no "remain" extra.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
