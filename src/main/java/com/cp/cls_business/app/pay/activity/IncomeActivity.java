/*
 * Shows the account balance passed in as "money" and a pull-to-refresh list of balance records,
 * loaded page by page from "get_balance_record". Each HTTP response becomes a ResponseEvent that
 * is handed to ResponseHandler. onEventMainThread, subscribed on the default EventBus, sends type
 * 1 to onLoadSuccess and every other type to onLoadError. The "first" flag travels inside the
 * event, so one handler can either replace or append list contents. RollOutActivity can change the
 * balance, and finish always returns the latest money.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.base.BaseEvent;
import com.cp.cls_business.app.base.ResponseEvent;
import com.cp.cls_business.app.base.ResponseHandler;
import com.cp.cls_business.app.pay.adapter.ConsumeAdapter;
import com.cp.cls_business.app.pay.bean.IncomeItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "IncomeActivity";

    private static final int ROLL_OUT = 1;
    private ConsumeAdapter mAdapter;

    private PullToRefreshListView mIncomeList;
    private TextView mIncome;

    private View mErrorView;
    private TextView mErrorText;
    private Button mReloadBtn;

    /**
     * Balance shown in mIncome. It starts from the "money" extra, is replaced by RollOutActivity's
     * result, and is returned from finish.
     */
    private double money;

    private String mURL;
    private String mNext;

    private boolean firstEnter = true;
    /**
     * Page number sent with the next request. It is reset to 1 on first loads and increased after
     * every successful response.
     */
    private int page = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are delivered for the whole
        // lifetime of the activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_income);
        money = getIntent().getDoubleExtra("money", 0);
        initViews();
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftText("账户余额");
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        initTitleBar();
        mIncomeList = (PullToRefreshListView) findViewById(R.id.income_list);
        mAdapter = new ConsumeAdapter(this);
        mIncomeList.setAdapter(mAdapter);
        mIncome = (TextView) findViewById(R.id.income);
        mErrorView = findViewById(R.id.error_layout);
        mErrorText = (TextView) findViewById(R.id.error_text);
        mReloadBtn = (Button) findViewById(R.id.reload_btn);
        mURL = Common.getURL("get_balance_record");
        mReloadBtn.setOnClickListener(this);
        findViewById(R.id.goto_roll_out).setOnClickListener(this);
        mIncomeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down restarts from page 1 through load, which also shows the loading
                // placeholder.
                load();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Pulling up asks for the page after the last one that loaded successfully and
                    // appends it.
                    loadNext(false);
            }
        });
        mIncome.setText(money + "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While firstEnter is set, every resume reloads from page 1.
        if (firstEnter) {
            load();
        }
    }

    private void load() {
        // The error layout doubles as the loading placeholder: the list is hidden and the reload
        // button stays hidden until a first-page error.
        mIncomeList.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mErrorText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        loadNext(true);
    }

    private void loadNext(final boolean first) {
        if (first) {
            page = 1;
        }
        mNext = mURL;
        RequestParams params = new RequestParams();
        params.put("page", page);
        HttpUtils.get(mNext, params, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            List<IncomeItem> items1 = getItems(response.getJSONArray("data"));
                            // Success is sent as type 1 with the parsed items. The first flag
                            // rides along so the handler knows whether to replace or append.
                            ResponseHandler.post(new ResponseEvent<IncomeItem>(1, "", items1, first));
                            break;
                        default:
                            // A non-200 code becomes a type -1 event carrying the server's msg.
                            // Parse errors and HTTP failures below send the load_error string
                            // instead.
                            ResponseHandler.post(new ResponseEvent<IncomeItem>(-1, response.getString("msg"), first));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ResponseHandler.post(new ResponseEvent<IncomeItem>(-1, MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.load_error), first));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ResponseHandler.post(new ResponseEvent<IncomeItem>(-1, MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.load_error), first));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ResponseHandler.post(new ResponseEvent<IncomeItem>(-1, MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.load_error), first));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                ResponseHandler.post(new ResponseEvent<IncomeItem>(-1, MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.load_error), first));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reload_btn:
                load();
                break;
            case R.id.goto_roll_out:
                Intent intent = new Intent(this, RollOutActivity.class);
                intent.putExtra("money", money);
                startActivityForResult(intent, ROLL_OUT);
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(BaseEvent event) {
        if (event instanceof ResponseEvent) {
            switch (event.getType()) {
                case 1:
                    // Only ResponseEvent instances are handled. Type 1 goes to onLoadSuccess;
                    // every other type, including -1, goes to onLoadError.
                    onLoadSuccess((ResponseEvent<IncomeItem>) event, ((ResponseEvent<IncomeItem>) event).isFirst());
                    break;
                default:
                    onLoadError((ResponseEvent<IncomeItem>) event, ((ResponseEvent<IncomeItem>) event).isFirst());
                    break;
            }

        }
    }

    private void onLoadSuccess(ResponseEvent<IncomeItem> response, boolean first) {
        if (response.getItems() != null) {
            if (first) {
                // An empty first page shows the list but leaves the placeholder visible with the
                // no-record text, so the adapter keeps whatever it held before.
                if (response.getItems().size() == 0) {
                    mErrorText.setText("暂无记录");
                    mIncomeList.setVisibility(View.VISIBLE);
                } else {
                    mIncomeList.setVisibility(View.VISIBLE);
                    mErrorView.setVisibility(View.GONE);
                    mAdapter.setItems(response.getItems());
                }
            } else {
                mAdapter.addItems(response.getItems());
            }
        }
        // The page advances even when getItems() is null. For example, after the first load page
        // becomes 2, a pull-up requests page 2, and then page becomes 3.
        page++;
        mIncomeList.onRefreshComplete();
    }

    private void onLoadError(ResponseEvent<IncomeItem> response, boolean first) {
        // A failed first page keeps the placeholder and offers the reload button. A failed later
        // page only shows a toast and leaves the list as it was. In both cases page does not
        // change.
        if (first) {
            mErrorText.setText(response.getMsg());
            mReloadBtn.setVisibility(View.VISIBLE);
            mReloadBtn.setText("重新加载");
        } else {
            showToast(response.getMsg());
        }
        mIncomeList.onRefreshComplete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ROLL_OUT && resultCode == RESULT_OK && data != null) {
            // Only a RESULT_OK reply with data replaces the balance. The new value is shown with
            // the "¥" prefix.
            money = data.getDoubleExtra("money", 0.00);
            mIncome.setText("¥" + money);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //data to entity
    private List<IncomeItem> getItems(JSONArray array) throws JSONException {
        List<IncomeItem> items = new ArrayList<>();
        int len = array.length();
        for(int i=0; i<len; i++){
            items.add(new IncomeItem(array.getJSONObject(i)));
        }
        return items;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("money", money);
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
