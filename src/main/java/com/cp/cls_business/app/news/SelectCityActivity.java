/*
 * Lets the user choose a city from a list fetched from the server, and returns that city's name
 * and id to the calling screen. The list is loaded once, on the first onResume. onLoadSuccess
 * fills the adapter and builds the headers map from initial letter to row index. The side bar
 * reads that map to scroll the list. A row click returns the chosen city through setResult and
 * finishes. Load failures offer a retry, and server-reported errors close the screen after OK.
 */
package com.cp.cls_business.app.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.utils.StringUtils;
import com.cp.base.widget.SideBar;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCityActivity extends BaseActivity {
    private static final String TAG = SelectCityActivity.class.getSimpleName();
    private TextView mCurrentName;
    private ListView mCityList;
    private SideBar mSideBar;
    private TextView mDialog;
    private LoadDialog mLoadDialog;
    /**
     * Set to false on the first onResume, so coming back from the background does not fetch the
     * list again.
     */
    private boolean firstEnter = true;
    /**
     * Maps each initial letter to the index of the first city that has it. It stays null until a
     * load succeeds, and the side bar listener depends on that.
     */
    private Map<String, Integer> headers;
    private CityAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_select);
        initViews();
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setLeftText("选择城市");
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

    private void initViews() {
        initTitleBar();

        mCityList = (ListView) findViewById(R.id.city_list);
        mSideBar = (SideBar) findViewById(R.id.sidebar);
        mDialog = (TextView) findViewById(R.id.dialog);
        mLoadDialog = new LoadDialog(this);
        mLoadDialog.setMessage("加载中");
        mAdapter = new CityAdapter(this);
        mCityList.setAdapter(mAdapter);

        mSideBar.setTextView(mDialog);
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Touches are ignored before any data has loaded, and also on letters that no city
                // starts with. Without this check, unboxing the null Integer would throw.
                if(headers == null || headers.get(s) == null) {
                    return;
                }

                int pos = headers.get(s);
                mCityList.setSelection(pos);
            }
        });
        mCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id, not the position, is used as the adapter index. select drops
                // negative values, so no item lookup happens for them.
                int pos = (int) id;
                select(pos);
            }
        });
    }

    private void select(int pos) {
        if(pos >= 0) {
            City city = (City) mAdapter.getItem(pos);
            Intent intent = new Intent();
            intent.putExtra("city", city.getName());
            intent.putExtra("id", city.getId());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void initHeader() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.select_city_header, null);
        mCurrentName = (TextView) headerView.findViewById(R.id.currentName);
        mCityList.addHeaderView(headerView);
        String cityName = MyApplication.getInstance().getCity();
        if(TextUtils.isEmpty(cityName)) {
            mCurrentName.setText("定位失败");
        } else {
            mCurrentName.setText(cityName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume instead of onCreate is gated by the flag, so it happens exactly
        // once per instance.
        if(firstEnter) {
            firstEnter = false;
            load();
        }
    }

    private void load() {
        String mURL = Common.getURL("get_citys");
        // Inside this handler the headers parameter shadows the headers field. The field is only
        // written later, in onLoadSuccess.
        HttpUtils.get(mURL, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    // Only code 200 is treated as success, and its data array goes to
                    // onLoadSuccess. Any other code shows the server's msg. A missing code, data
                    // or msg field throws JSONException, which is handled as a load error.
                    switch (code) {
                        case 200:
                            JSONArray array = response.getJSONArray("data");
                            onLoadSuccess(array);
                            break;
                        default:
                            String msg = response.getString("msg");
                            onCustomError(msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoadError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onLoadError();
            }
        });
    }

    /**
     * Shown for transport failures and for malformed responses. OK calls load again, so repeated
     * failures can be retried any number of times, while cancel leaves the screen.
     */
    private void onLoadError() {
        mLoadDialog.dismiss();
        CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setMessage(StringUtils.getString(R.string.load_error_hint));
        commonDialog.setShowCancelButton(false);
        commonDialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                load();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                finish();
            }
        });
        commonDialog.show();
    }

    /**
     * The server rejected the request, so no retry is offered and OK simply closes the screen.
     */
    private void onCustomError(String msg) {
        mLoadDialog.dismiss();
        CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setMessage(msg);
        commonDialog.setShowCancelButton(false);
        commonDialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                finish();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        commonDialog.show();
    }

    /**
     * A missing cityid or cityname falls back to 0 or an empty string. A missing initial, or any
     * other parse error, throws out to load's catch block. In that case the adapter is not
     * updated, but headers may already hold the letters parsed so far.
     */
    private void onLoadSuccess(JSONArray array) throws JSONException {
        mLoadDialog.dismiss();
        int len = array.length();
        List<City> items = new ArrayList<>();
        headers = new HashMap<>();
        for(int i = 0; i < len; i++) {
            JSONObject json = array.getJSONObject(i);
            City city = new City();
            city.setId(json.has("cityid") ? json.getInt("cityid") : 0);
            city.setName(json.has("cityname") ? json.getString("cityname") : "");

            String head = json.getString("initial");
            // Only the first city of each initial is recorded and given setInitial. For example,
            // with initials A, A, B the map becomes {A=0, B=2}, and cities 0 and 2 carry an
            // initial while city 1 does not.
            if(!headers.containsKey(head)) {
                headers.put(head, i);
                city.setInitial(head);
            }

            items.add(city);
        }
        mAdapter.setItems(items);
        mAdapter.notifyDataSetChanged();
    }

}
