/*
 * Shows the signed-in company user's balance screen: a profile header plus a grid of balance cells
 * (quota, deposit and, for company admins only, income), with buttons that open charging, grabbing
 * and payment-management screens. Cell data is built once from UserCenter in initData and
 * refreshed from UserCenter on every later resume. The admin income value comes from a
 * "get_income" request whose handler posts an IncomeEvent; this activity is registered on EventBus
 * between onCreate and onDestroy to receive it. Opening payment management first checks via
 * "exist_pay_password" whether a password exists, and sends the user to set one if not.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.StringUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.base.BaseEvent;
import com.cp.cls_business.app.base.ResponseHandler;
import com.cp.cls_business.app.pay.event.IncomeEvent;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "BalanceActivity";

    /**
     * Grid model; index 0 is the quota cell, index 1 the deposit cell and, for admins, index 2 the
     * income cell followed by one blank cell.
     */
    private BalanceAdapter mAdapter;

    private GridView mGrid;
    //Header
    private CircleImageView mAvatar;
    private TextView mName;
    private TextView mCompany;
    private TextView mPhone;

    private Button mPay;
    private Button mGrab;

    private LoadDialog mLoadDialog;

    /**
     * Avatar display options, with enterprise_icon_enter as the placeholder image.
     */
    private DisplayImageOptions mImageOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);
    /**
     * Set in initData from getComadmin() == 1 and read by onResume to decide whether income is
     * queried.
     */
    private boolean isAdmin;
    /**
     * Lets onResume tell the first resume after creation, which loads income, from later returns,
     * which only refresh quota and deposit.
     */
    private boolean firstEnter = true;
    /**
     * Becomes true once PayPasswordActivity returns RESULT_OK, after which the manager button
     * skips the password-existence request.
     */
    private boolean isSetSuccess = false;

    /**
     * Request codes checked in onActivityResult; the charge screen uses 101, which matches
     * neither.
     */
    private static final int SET_PAY_INFO = 1;
    private static final int ROLL_OUT = 2;

    /**
     * Last known income amount; sent to IncomeActivity and replaced by the amount it returns.
     */
    private double money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed for onEventMainThread to receive IncomeEvent; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_balance);
        initViews();
    }

    private void initViews(){
        initTitleBar();
        mAvatar = (CircleImageView)findViewById(R.id.user_avatar);
        mName = (TextView)findViewById(R.id.user_name);
        mCompany = (TextView)findViewById(R.id.user_company);
        mPhone = (TextView)findViewById(R.id.user_phone);
        mPay = (Button)findViewById(R.id.goto_pay);
        mGrab = (Button)findViewById(R.id.grab);

        mAdapter = new BalanceAdapter(this);
        mGrid = (GridView)findViewById(R.id.balance_grid);
        mGrid.setAdapter(mAdapter);
        // initData only fills views and the adapter; the load dialog created below is first used
        // from onResume.
        initData();

        mPay.setOnClickListener(this);
        mGrab.setOnClickListener(this);

        mLoadDialog = new LoadDialog(this);
        mLoadDialog.setMessage("加载中");

        // Only admins can click grid cells, so non-admins never reach jump.
        if (UserCenter.getInstance().getUserInfo().getComadmin() == 1){
            mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemId returns the position, so id is the cell index that jump switches
                    // on.
                    int pos = (int)id;
                    jump(pos);
                }
            });
        }
    }

    private void initData(){
        UserInfo info = UserCenter.getInstance().getUserInfo();
        isAdmin = (info.getComadmin() == 1);
        ImageLoader.getInstance().displayImage(info.getAvatar(), mAvatar, mImageOptions);
        mName.setText(info.getNickName());
        mCompany.setText(info.getCompanyName());
        mPhone.setText(info.getPhone());

        TypedArray ta = getResources().obtainTypedArray(R.array.balance_icons);
        String[] titles = getResources().getStringArray(R.array.balance_titles);
        int len;
        // Non-admins drop the last title, which is the income entry; for example, with 3 titles an
        // admin gets 3 cells plus a blank one (4), a non-admin gets 2.
        if (isAdmin){
            len = titles.length;
        }else{
            len = titles.length - 1;
        }

        int[] icons = new int[len];
        int[] textColors = new int[len];
        for (int i = 0; i < len; i++){
            // Falls back to ic_launcher when an entry of balance_icons is not a resource
            // reference.
            icons[i] = ta.getResourceId(i, R.mipmap.ic_launcher);
            textColors[i] = ta.getResourceId(i, android.R.color.black);
            BalanceItem item = new BalanceItem(icons[i], titles[i]);
            // Only the first two cells get a value here; the admin income cell keeps "" until
            // queryIncome answers.
            if (i == 0){
                item.setPrice(""+info.getQuota());
            }else if (i == 1){
                item.setPrice("¥" + info.getComdeposit());
            }
            mAdapter.addItem(item);
        }
        // TypedArray must be recycled after use; all reads are done by this point.
        ta.recycle();

        // The blank item has icon 0 and null title and price, so getView hides its icon.
        if (isAdmin){
            mAdapter.addItem(new BalanceItem());
        }
        mAdapter.notifyDataSetChanged();
    }

    public class BalanceAdapter extends BaseAdapter{

        private Context mContext;
        private List<BalanceItem> items;

        public BalanceAdapter(Context context){
            mContext = context;
            items = new ArrayList<BalanceItem>();
        }

        /**
         * Null items are skipped, so indices stay in step with the titles added by initData.
         */
        public void addItem(BalanceItem item){
            if (item != null){
                items.add(item);
            }
        }

        public List<BalanceItem> getItems(){
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BalanceItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // Standard holder pattern: a new view stores its child views in its tag, and recycled
            // views read them back instead of calling findViewById again.
            if (convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.balance_item, null);
                mHolder = new ViewHolder();
                mHolder.icon = (ImageView)convertView.findViewById(R.id.balance_icon);
                mHolder.title = (TextView)convertView.findViewById(R.id.balance_title);
                mHolder.price = (TextView)convertView.findViewById(R.id.balance_price);
                convertView.setTag(mHolder);
            }else{
                mHolder = (ViewHolder)convertView.getTag();
            }
            BalanceItem item = getItem(position);
            // Icon 0 marks the blank admin cell.
            if (item.getIcon() == 0){
                mHolder.icon.setVisibility(View.GONE);
            }else{
                mHolder.icon.setVisibility(View.VISIBLE);
                mHolder.icon.setImageResource(item.getIcon());
            }
            // Only the first three cells get a fixed price colour; other positions leave the text
            // colour unchanged.
            switch (position){
                case 0:
                    mHolder.price.setTextColor(0xFFFB6200);
                    break;
                case 1:
                    mHolder.price.setTextColor(0xFFE65658);
                    break;
                case 2:
                    mHolder.price.setTextColor(0xFFDF3532);
                    break;
            }

            mHolder.title.setText(item.getTitle());
            mHolder.price.setText(item.getPrice());
            return convertView;
        }
    }

    static class ViewHolder{
        ImageView icon;
        TextView title;
        TextView price;
    }

    /**
     * Plain holder for one grid cell; the no-argument constructor leaves icon 0 and title and
     * price null.
     */
    class BalanceItem{
        private int icon;
        private String title;
        private String price;

        public BalanceItem(){
        }

        public BalanceItem(int icon, String title) {
            this.icon = icon;
            this.title = title;
            this.price = "";
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        @Override
        public String toString() {
            return "BalanceItem{" +
                    "icon=" + icon +
                    ", title='" + title + '\'' +
                    ", price='" + price + '\'' +
                    '}';
        }
    }

    /**
     * pos is the clicked cell index; any index other than 0, 1 or 2, such as the blank cell, does
     * nothing.
     */
    private void jump(int pos){
        switch (pos){
            case 0:
                startActivity(GrabBalanceActivity.class);
                break;
            case 1:
                startActivity(BondBalanceActivity.class);
                break;
            // The income screen gets the current amount and reports a new one back through
            // ROLL_OUT.
            case 2:
                Intent intent = new Intent(this, IncomeActivity.class);
                intent.putExtra("money", money);
                startActivityForResult(intent, ROLL_OUT);
        }
    }

    /**
     * The manager button is clickable for admins and hidden for everyone else.
     */
    private void initTitleBar(){
        findViewById(R.id.back_btn).setOnClickListener(this);
        if (UserCenter.getInstance().getUserInfo().getComadmin() == 1){
            findViewById(R.id.manager).setOnClickListener(this);
        }else{
            findViewById(R.id.manager).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.manager:
                isExistPassword();
                break;
            case R.id.goto_pay:
                // Code 101 is not handled in onActivityResult; the new quota is picked up by
                // update() when this screen resumes.
                startActivityForResult(GrabChargeActivity.class, 101);
                break;
            case R.id.grab:
                // Returns RESULT_OK to whichever screen started this one, then closes.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    public void openPayManager(){
        startActivity(PayManagerActivity.class);
    }

    /**
     * Overload that builds an explicit Intent for the given class and forwards the request code.
     */
    public void startActivityForResult(Class<?> cls, int requestCode){
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume loads income only for admins; each later resume re-reads quota and
        // deposit, which other screens may have changed.
        if (firstEnter){
            firstEnter = false;
            if (isAdmin){
                queryIncome();
            }
        }else{
            update();
        }
    }

    /**
     * Shows the load dialog and fetches income; every outcome posts an IncomeEvent, so
     * onEventMainThread always dismisses the dialog.
     */
    private void queryIncome(){
        mLoadDialog.show();
        String mURL = Common.getURL("get_income");
        HttpUtils.get(mURL, null, new BaseJSONHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(TAG, "response:"+response.toString());
                try {
                    // Event types used: 1 carries the amount as text, -1 a server message or a
                    // failed request, -2 a malformed response.
                    int code = response.getInt("code");
                    switch (code){
                        case 200:
                            // The amount travels as a string, e.g. 12.5 becomes "12.5", and
                            // onRequestSuccess parses it back.
                            ResponseHandler.post(new IncomeEvent(1,
                                    ""+response.getJSONObject("data").getDouble("money")));
                            break;
                        default:
                            ResponseHandler.post(new IncomeEvent(-1,
                                    response.getString("msg")));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ResponseHandler.post(new IncomeEvent(-2));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ResponseHandler.post(new IncomeEvent(-1));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                ResponseHandler.post(new IncomeEvent(-1));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ResponseHandler.post(new IncomeEvent(-1));
            }
        });
    }

    /**
     * Rewrites only cells 0 and 1 from the stored user info; the income cell keeps its last value.
     */
    private void update(){
        if (mAdapter != null){
            List<BalanceItem> items = mAdapter.getItems();
            if (items != null){
                for (int i = 0; i < items.size(); i++){
                    if (i == 0){
                        mAdapter.getItem(i).setPrice(""+UserCenter.getInstance().getUserInfo().getQuota());
                    }else if (i == 1){
                        mAdapter.getItem(i).setPrice("¥"+UserCenter.getInstance().getUserInfo().getComdeposit());
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(BaseEvent event){
        if (event instanceof IncomeEvent){
            switch (event.getType()){
                case 1:
                    onRequestSuccess(event.getMsg());
                    break;
                default:
                    onRequestError(event.getMsg());
                    break;
            }
        }
        mLoadDialog.dismiss();
    }

    private void onRequestSuccess(String msg){
        try{
            // Stores the parsed amount for IncomeActivity and writes the received text into income
            // cell 2.
            money = Double.parseDouble(msg);
            mAdapter.getItem(2).setPrice(""+msg);
            mAdapter.notifyDataSetChanged();
        }catch (NumberFormatException e){
            showToast(R.string.data_error);
            // An unparsable amount is treated as a data error and closes the screen.
            finish();
        }
    }

    private void isExistPassword(){
        // After a successful first-time setup the existence check is skipped.
        if (isSetSuccess){
            openPayManager();
        }else{
            mLoadDialog.show();
            String mURL = Common.getURL("exist_pay_password");
            HttpUtils.get(mURL, new BaseJSONHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try{
                        Log.e(TAG, "response:"+response.toString());
                        int code = response.getInt("code");
                        switch (code){
                            // Both codes count as a valid answer: 200 means a password exists, 500
                            // means none is set yet.
                            case 200:    //已设置密码
                            case 500: //未设置密码
                                onCheckSuccess(code);
                                break;
                            default:
                                onCheckError(response.getString("msg"));
                                break;
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        // A malformed response is handled like a network failure, showing the
                        // generic load-error hint.
                        onCheckError(StringUtils.getString(R.string.load_error_hint));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    onCheckError(StringUtils.getString(R.string.load_error_hint));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    onCheckError(StringUtils.getString(R.string.load_error_hint));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    onCheckError(StringUtils.getString(R.string.load_error_hint));
                }
            });
        }
    }

    /**
     * Dismisses the dialog shown by isExistPassword before navigating.
     */
    private void onCheckSuccess(int code){
        mLoadDialog.dismiss();
        if (code == 200){
            openPayManager();   //已设置密码
        }else if (code == 500){
            firstSet();
        }
    }

    private void onCheckError(String msg){
        mLoadDialog.dismiss();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        // Pressing OK repeats the password check; cancelling leaves the screen as it is.
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                isExistPassword();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    private void firstSet(){
        Intent intent = new Intent(this, PayPasswordActivity.class);
        // Marks this as an initial password setup for PayPasswordActivity.
        intent.putExtra("first", true);
        startActivityForResult(intent, SET_PAY_INFO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful setup only sets the flag; the user presses the manager button again to open
        // the manager.
        if (requestCode == SET_PAY_INFO){
            if (resultCode == RESULT_OK){
                isSetSuccess = true;
            }
        }else if (requestCode == ROLL_OUT){
            if (resultCode == RESULT_OK && data != null){
                // Falls back to 0 when the result carries no "money" extra.
                money = data.getDoubleExtra("money", 0);
                mAdapter.getItem(2).setPrice(""+money);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any income load error is shown as a toast and closes the screen.
     */
    private void onRequestError(String msg){
        showToast(msg);
        finish();
    }
}
