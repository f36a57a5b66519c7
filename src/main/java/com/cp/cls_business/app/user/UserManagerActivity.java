/*
 * Shows a list of accounts fetched from the get_slr_account endpoint in a swipeable list, and
 * opens a detail screen for a chosen one. On first resume, loading() requests the list, getItems
 * turns the JSON array into UserInfo objects, and onLoadSuccess hands them to the inner adapter.
 * Failures switch the load layout to an error message with a reload button that repeats the
 * request. Tapping a row, or its first swipe action, opens ChildAccountActivity with the row's
 * fields as extras, while the second swipe action drops the row from the adapter's list.
 */
package com.cp.cls_business.app.user;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.ScreenUtils;
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.manager.ChildAccountActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManagerActivity extends BaseActivity {

    private static final String TAG = "UserManagerActivity";

    private SwipeMenuListView mListView;
    private UserInfoAdapter mAdapter;

    private View mLoadLayout;
    private Button mReloadBtn;
    private TextView mLoadingText;

    /**
     * Guards onResume so the list is requested once per activity instance, not each time the
     * screen comes back to the foreground, for example after returning from the detail screen.
     */
    private boolean mLoadOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initViews, whose swipe menu sizes its items with ScreenUtils.dp2px.
        ScreenUtils.initScreen(this);
        setContentView(R.layout.activity_user_manager);
        initViews();
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftText("管理子账号");
        titleBar.setLeftDrawableRes(R.drawable.back);
        titleBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        initTitleBar();
        mListView = (SwipeMenuListView) findViewById(R.id.account_list);
        mLoadLayout = findViewById(R.id.load_layout);
        mReloadBtn = (Button) findViewById(R.id.reload_btn);
        mLoadingText = (TextView) findViewById(R.id.loading_text);

        mAdapter = new UserInfoAdapter();
        mListView.setAdapter(mAdapter);

        // Every row gets the same two-item menu, each item 70 dp wide. The order of the
        // addMenuItem calls fixes the index reported to the click listener: the details item is
        // index 0 and the delete item is index 1.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.rgb(0x1C, 0xA1, 0xE8)));
                openItem.setWidth(ScreenUtils.dp2px(70));
                openItem.setTitle("详情");
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF3, 0x37, 0x75)));
                deleteItem.setWidth(ScreenUtils.dp2px(70));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };

        mListView.setMenuCreator(creator);

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position is the adapter position, so getItem returns the UserInfo behind the
                // swiped row.
                UserInfo userInfo = (UserInfo) mAdapter.getItem(position);
                switch (index) {
                    case 0:
                        open(userInfo);
                        break;
                    case 1:
                        // Removes the row from the adapter's list and redraws. That list is the
                        // one passed to setItems, so this changes that same list.
                        mAdapter.remove(position);
                        break;
                }
                return false;
            }
        });

        // A plain tap does the same as the details swipe action.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserInfo userInfo = (UserInfo) mAdapter.getItem(position);
                open(userInfo);
            }
        });

        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading();
            }
        });
    }

    private void loading() {
        // Hides the list and shows the loading text while the request is in flight; onLoadSuccess
        // or onLoadError later replaces this state.
        mLoadLayout.setVisibility(View.VISIBLE);
        mLoadingText.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        mLoadingText.setText("加载中...");

        String url = Common.getURL("get_slr_account");
        HttpUtils.get(url, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Only a body whose code field is 200 counts as success. Any other code, a
                    // missing code or data field, or a data value that is not an array leads to
                    // the error state.
                    if (response.getInt("code") == 200) {
                        onLoadSuccess(getItems(response.getJSONArray("data")));
                    } else {
                        onLoadError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoadError();
                }
            }

            // The two failure overloads cover an error body that parsed as JSON and one that did
            // not; both show the same error state.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onLoadError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onLoadError();
            }
        });
    }

    /**
     * Passes the row's id under the key "slrid", plus its avatar, nickname, phone and quota, as
     * intent extras.
     */
    public void open(UserInfo userInfo) {
        Intent intent = new Intent(this, ChildAccountActivity.class);
        intent.putExtra("slrid", userInfo.getId());
        intent.putExtra("avatar", userInfo.getAvatar());
        intent.putExtra("username", userInfo.getNickName());
        intent.putExtra("phone", userInfo.getPhone());
        intent.putExtra("quota", userInfo.getQuota());
        startActivity(intent);
    }

    /**
     * Builds one UserInfo per array element, using "" for missing text fields, -1 for a missing
     * slrid and 0 for a missing quota. An element that is not an object, or has a field that
     * cannot be read as the needed type, is logged and skipped. The result can therefore be
     * shorter than the array: a three-element array whose second entry is a plain string yields
     * two users.
     */
    protected List<UserInfo> getItems(JSONArray jsonArray) {
        List<UserInfo> mItems = new ArrayList<UserInfo>();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                UserInfo userInfo = new UserInfo();
                userInfo.setNickName(object.has("nick") ? object.getString("nick") : "");
                userInfo.setPhone(object.has("mobile") ? object.getString("mobile") : "");
                userInfo.setId(object.has("slrid") ? object.getInt("slrid") : -1);
                userInfo.setQuota(object.has("quota") ? object.getInt("quota") : 0);
                userInfo.setAvatar(object.has("portrait") ? object.getString("portrait") : "");

                mItems.add(userInfo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mItems;
    }

    private void onLoadSuccess(List<UserInfo> items) {
        mLoadLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mAdapter.setItems(items);
    }

    /**
     * Shows the error text and a reload button that calls loading() again.
     */
    private void onLoadError() {
        mLoadLayout.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载错误");
        mReloadBtn.setVisibility(View.VISIBLE);
        mReloadBtn.setText("重新加载");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mLoadOnce) {
            loading();
            mLoadOnce = true;
        }
    }

    /**
     * Backs the swipe list with an in-memory list of UserInfo. getItemId is just the position, so
     * ids shift when a row is removed.
     */
    public class UserInfoAdapter extends BaseAdapter {

        private List<UserInfo> mItems = new ArrayList<UserInfo>();

        /**
         * Keeps the given list itself and refreshes the view; later remove calls change that same
         * list.
         */
        public void setItems(List<UserInfo> userInfoList) {
            mItems = userInfoList;
            notifyDataSetChanged();
        }

        /**
         * position must be in 0..getCount()-1, otherwise List.remove throws.
         */
        public void remove(int position) {
            mItems.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows with the view-holder pattern. A new account_item view is inflated only
         * when convertView is null, and its nick and phone TextViews are cached in the view's tag
         * so reused rows skip findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(UserManagerActivity.this).inflate(R.layout.account_item, null);
                holder = new ViewHolder();
                holder.nick = (TextView) convertView.findViewById(R.id.nick);
                holder.phone = (TextView) convertView.findViewById(R.id.phone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nick.setText(mItems.get(position).getNickName());
            holder.phone.setText(mItems.get(position).getPhone());

            return convertView;
        }

        class ViewHolder {
            public TextView nick;
            public TextView phone;
        }
    }
}
