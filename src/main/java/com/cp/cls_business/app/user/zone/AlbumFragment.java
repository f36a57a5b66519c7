/*
 * Shows one company's products as a paged list. The first page is requested once the view exists
 * and the base class's visibility flag allows it. Later pages are requested when the list is
 * scrolled to its end and comes to rest, and each page is appended to the adapter. The page
 * counter, the isLoad flag and starttime are shared between loadNext and its callbacks, and the
 * first page is held back until MIN_LOAD_TIME has passed since its request. Company admins also
 * get a swipe menu whose delete item asks for confirmation, posts the product id and drops the row
 * on success. Adding and editing happen in other activities, whose results return through
 * onActivityResult and are merged into the adapter.
 */
package com.cp.cls_business.app.user.zone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.ScreenUtils;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.SingleFragment;
import com.cp.cls_business.app.product.Product;
import com.cp.cls_business.app.product.ProductAddActivity;
import com.cp.cls_business.app.product.ProductEditActivity;
import com.cp.cls_business.app.product.ProductPagerActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFragment extends SingleFragment implements View.OnClickListener{

    private static final String TAG = "AlbumFragment";
    /**
     * The swipe menu is installed on this list only for company admins, so other users get a plain
     * list.
     */
    private SwipeMenuListView mListView;

    //标志位，标志已经初始化完成。
    private boolean isPrepared;
    //标志位，是否加载数据
    private boolean mHasLoadedOnce;
    //公司产品
    private AlbumAdapter mAdapter;
    private RelativeLayout emptyLayout;
    private TextView mLoadingText;
    private Button mReloadBtn;
    private LinearLayout mAddLayout;

    /**
     * The root view is kept across view re-creation, so the list and adapter keep their rows
     * instead of being rebuilt.
     */
    private View mView;
    private String mURL;
    private String mDelURL;
    /**
     * Cleared after the first onResume so the add button is synced once. It is separate from the
     * isFirst parameter of the loading methods, which marks the first page.
     */
    private boolean isFirst = true;

    //图片配置
    private DisplayImageOptions mImageOptions = MyApplication.getImageOptions(R.drawable.empty_photo);
    //当前请求页
    private int page = 1;
    //最少加载时间
    private static final int MIN_LOAD_TIME = 1000;
    /**
     * Set by every loadNext call. onLoadSuccess measures the first page's minimum display time
     * from it.
     */
    private long starttime;
    /**
     * Created lazily in onCreateView. It defers load() and the delayed display of the first page.
     */
    private Handler mHandler;
    /**
     * Recomputed on every scroll event. For example, first visible 5 plus 6 visible equals 11
     * total, so the last row is on screen.
     */
    private boolean isBottom;
    /**
     * True while a page request is in flight, so a scroll stop does not start a second request.
     * Every success and failure callback clears it.
     */
    private boolean isLoad;
    /**
     * Company id sent with every page request. It is read from the current user in onCreateView.
     */
    private int comid;
    /**
     * Request codes that tell the add and edit results apart in onActivityResult.
     */
    private static final int EDIT_PRODUCT = 1,ADD_PRODUCT = 2;

    /**
     * Views, the adapter and the admin menu are built only on the first call, and later calls
     * reuse mView. load() is posted rather than called inline, so it runs after this method
     * returns, once mURL, mDelURL and comid below have been assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null){
            mView = inflater.inflate(R.layout.fragment_album,null);
            mListView = (SwipeMenuListView)mView.findViewById(R.id.product_list);
            emptyLayout = (RelativeLayout)mView.findViewById(R.id.empty_album_layout);
            mLoadingText = (TextView)mView.findViewById(R.id.empty_album_text);
            mAddLayout = (LinearLayout)mView.findViewById(R.id.add_layout);
            mReloadBtn = (Button)mView.findViewById(R.id.reload_btn);
            mReloadBtn.setOnClickListener(this);
            mAddLayout.setOnClickListener(this);

            // load() does nothing until this flag is true.
            isPrepared = true;
            mAdapter = new AlbumAdapter();
            mListView.setAdapter(mAdapter);

            //判断用户是否是公司管理者
            if (UserCenter.getInstance().getUserInfo().getComadmin() == 1){
                //初始化快捷键
                initMenuView();
            }
        }

        initListViewListener();
        // A cached view may still belong to the previous container. A view can have only one
        // parent, so it must be detached before it is returned again.
        ViewGroup parent = (ViewGroup)mView.getParent();
        if (parent != null)
            parent.removeView(mView);
        if (mHandler == null)
            mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
        mURL = Common.getURL("get_product");
        mDelURL = Common.getURL("del_product");
        comid = UserCenter.getInstance().getUserInfo().getCompanyId();
        return mView;
    }


    /**
     * Row clicks open the product. Scroll events drive paging: onScroll tracks whether the end is
     * visible, and onScrollStateChanged loads the next page once scrolling stops there.
     */
    private void initListViewListener(){
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                open(position);
            }
        });
        //监听滚动
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //当底部有空间 且 屏幕停止 的时候加载数据
                if (!isLoad && scrollState == SCROLL_STATE_IDLE && isBottom)
                    loadNext(false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                isBottom = firstVisibleItem+visibleItemCount == totalItemCount;
            }
        });
    }

    /**
     * Each row's menu gets a single delete item, 70dp wide, so menu index 0 always means delete.
     */
    private void initMenuView(){
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF3,0x37,0x75)));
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
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index){
                    case 0:
                        remove(position);
                        break;
                }
                return false;
            }
        });
    }

    //打开具体信息
    private void open(int position) {
        // The product at the clicked adapter position is passed to the detail pager as a
        // Parcelable extra.
        Intent intent = new Intent(getActivity(),ProductPagerActivity.class);
        intent.putExtra("product",(Parcelable) mAdapter.getItems().get(position));
        startActivity(intent);
    }

    /**
     * The position travels with the product so the returned edit can be written back into the same
     * row.
     */
    private void edit(int position, Product info) {
        Intent intent = new Intent(getActivity(),ProductEditActivity.class);
        intent.putExtra("position",position);
        intent.putExtra("product",info);
        startActivityForResult(intent, EDIT_PRODUCT);
    }

    /**
     * Only the OK button reaches the server. Cancel closes the dialog and leaves the row in place.
     */
    private void remove(final int position) {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setTitle("确定要删除？");
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                removeInServer(position);
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    /**
     * The product id is read when the request is built and sent as a string under "id". A reply
     * with code 200 removes the row at the same position. Any other code shows the server's "msg",
     * and a transport failure shows a generic failure toast.
     */
    private void removeInServer(final int position) {
        int pid = mAdapter.getItem(position).getPId();
        RequestParams params = new RequestParams();
        params.put("id",""+pid);
        HttpUtils.post(mDelURL,params,new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onDelFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (MyApplication.isDeBug)
                    Log.e(TAG,"response:"+response.toString());
                try {
                    if (response.getInt("code") == 200)
                        onDelSuccess(position);
                    else
                        showToast(response.getString("msg"));
                } catch (JSONException e) {
                    // A malformed reply is only logged, so the user sees no message.
                    e.printStackTrace();
                }
            }
        });
    }

    private void onDelSuccess(int position){
        Toast.makeText(getActivity(),"删除成功",Toast.LENGTH_SHORT).show();
        // The product is looked up again by position and removed by object from the backing list.
        mAdapter.remove(mAdapter.getItem(position));
    }

    private void onDelFailure(){
        Toast.makeText(getActivity(),"删除失败",Toast.LENGTH_SHORT).show();
    }

    private void add(){
        Intent intent = new Intent(getActivity(),ProductAddActivity.class);
        startActivityForResult(intent, ADD_PRODUCT);
    }


    /**
     * 新增按钮是否显示
     * add布局
     */
    public void syncAdd(boolean iscreate){
        // Before onCreateView the layout is null and the call is ignored. Passing false never
        // shows the layout again; it only leaves it as it is.
        if (mAddLayout != null){
            if (iscreate)
                mAddLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume, the add layout is hidden for users whose comadmin is 0.
        if (isFirst){
            syncAdd(UserCenter.getInstance().getUserInfo().getComadmin() == 0);
            isFirst = false;
        }
    }

    @Override
    public void load() {
        //只有当view初始化完成跟第一次加载的时候才进行数据加载
        if (isPrepared && isVisible && !mHasLoadedOnce) {
            loading();
        }
    }

    /**
     * Shows the empty panel with loading text and hides the list and reload button, so the
     * first-page handlers can write their outcome into that panel.
     */
    private void loading() {
        emptyLayout.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        //加载
        loadNext(true);
    }

    /**
     * Sends comid and the current page. The page counter advances only on code 200, so a failed
     * page is requested again next time: starting from 1, one success makes the next scroll stop
     * ask for page 2. Both failure overloads clear isLoad and report a load error. A non-200 code
     * passes the server's "msg" along, and bad JSON goes to onParseError.
     */
    private void loadNext(final boolean isFirst){
        starttime = System.currentTimeMillis();
        isLoad = true;
        RequestParams params = new RequestParams();
        params.put("comid",comid);
        params.put("page",page);

        HttpUtils.post(mURL,params,new BaseJSONHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                isLoad = false;
                onLoadFailure(isFirst);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                isLoad = false;
                onLoadFailure(isFirst);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (MyApplication.isDeBug)
                    Log.e(TAG,"response:"+response.toString());
                isLoad = false;
                try {
                    if (response.getInt("code") == 200){
                        page++;
                        mHasLoadedOnce = true;
                        JSONArray data = response.getJSONArray("data");
                        // Each object in the "data" array becomes one Product, in server order.
                        ArrayList<Product> mProducts = new ArrayList<Product>();
                        int len = data.length();
                        for (int i = 0; i < len;i ++){
                            mProducts.add(new Product(data.getJSONObject(i)));
                        }
                        onLoadSuccess(isFirst,mProducts);
                    }else
                        onLoadFailure(response.getString("msg"),isFirst);
                } catch (JSONException e) {
                    onParseError(isFirst);
                }
            }
        });
    }

    /**
     * On the first page the error text replaces the loading text and no reload button is offered.
     * On later pages a toast is shown and the list stays as it was.
     */
    private void onParseError(boolean isFirst) {
        if (isFirst){
            mLoadingText.setText("服务器异常，解析错误");
            mReloadBtn.setVisibility(View.GONE);
        }else
            Toast.makeText(getActivity(),"服务器异常，解析错误",Toast.LENGTH_SHORT).show();
    }

    /**
     * The first page is shown no sooner than MIN_LOAD_TIME after its request. A reply at 400 ms
     * posts the display with a delay of 0 + 1000 − 400 = 600 ms, while a reply at 1200 ms is shown
     * at once. A null or empty first page keeps the panel and shows a "no products yet" text. On
     * later pages an empty list toasts "all loaded", although the page counter has already
     * advanced.
     */
    private void onLoadSuccess(boolean isFirst, final ArrayList<Product> items) {
        long endtime = System.currentTimeMillis();
        isLoad = false;
        if (isFirst){
            if (endtime - starttime > MIN_LOAD_TIME){
                if (items != null && items.size() > 0){
                    emptyLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mAdapter.setItems(items);
                }else
                    mLoadingText.setText("公司产品库暂时没有数据...");
            }else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (items != null && items.size() > 0){
                            emptyLayout.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                            mAdapter.setItems(items);
                        }else
                            mLoadingText.setText("公司产品库暂时没有数据...");
                    }
                },starttime + MIN_LOAD_TIME - endtime);
            }
        }else {
            if (items.size() == 0)
                Toast.makeText(getActivity(),"数据已全部加载完",Toast.LENGTH_SHORT).show();
            else
                mAdapter.addItems(items);
        }
    }

    /**
     * The server's own message is shown in the panel on the first page, or as a toast on later
     * pages.
     */
    private void onLoadFailure(String msg,boolean isFirst){
        if (isFirst){
            mLoadingText.setText(msg);
            mReloadBtn.setVisibility(View.GONE);
        }else
            Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
    }


    /**
     * Transport failures give the first page a visible reload button labelled retry, which calls
     * loadNext(true) again.
     */
    private void onLoadFailure(boolean isFirst) {
        if (isFirst){
            mLoadingText.setText("加载错误");
            mReloadBtn.setVisibility(View.VISIBLE);
            mReloadBtn.setText("重新加载");
        }else{
            Toast.makeText(getActivity(),"服务器异常，加载错误",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Adding is offered only when the user's type is 2. Any other type gets a toast saying the
        // company is not verified yet.
        switch (view.getId()){
            case R.id.reload_btn:
                // This goes straight to loadNext(true) without loading(), so the panel keeps its
                // error text until the reply replaces it.
                loadNext(true);
                break;
            case R.id.add_layout:
                if (UserCenter.getInstance().getUserInfo().getType() == 2)
                    add();
                else
                    Toast.makeText(getActivity(),"公司还没通过验证",Toast.LENGTH_SHORT).show();
                break;
        }
    }



    /**
     * An add result must carry a "products" list, which is appended. An edit result must carry
     * "position" and "product". The title, price and content are copied into the existing Product
     * at that position, and the list is refreshed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_PRODUCT){
            if (resultCode == Activity.RESULT_OK && mAdapter != null){
                // Before the first rows arrive the list is hidden behind the empty panel, so it is
                // made visible here.
                if (mAdapter.getCount() == 0){
                    mLoadingText.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
                ArrayList<Product> products = data.getParcelableArrayListExtra("products");
                mAdapter.addItems(products);
            }
        }else if (requestCode == EDIT_PRODUCT && resultCode == Activity.RESULT_OK){
            int position = data.getIntExtra("position",-1);
            Product info = mAdapter.getItem(position);
            Product update = data.getParcelableExtra("product");
            info.setContent(update.getContent());
            info.setPrice(update.getPrice());
            info.setTitle(update.getTitle());
            mAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the rows in memory for the list. setItems ignores null or empty input, so an empty
     * page never clears existing rows. setItems also keeps the caller's list itself, which later
     * add and remove calls then change in place.
     */
    public class AlbumAdapter extends BaseAdapter{

        List<Product> mItems = new ArrayList<Product>();

        public void setItems(List<Product> items) {
            if (items == null || items.size() == 0)
                return;
            this.mItems = items;
            notifyDataSetChanged();
        }

        public void addItem(Product product){
            if (product == null)
                return;
            this.mItems.add(product);
            notifyDataSetChanged();
        }

        public ArrayList<Product> getItems() {
            // The cast holds while every list given to setItems is an ArrayList, as in this file.
            return (ArrayList<Product>) mItems;
        }

        public void addItems(ArrayList<Product> items){
            if (items == null)
                return;
            this.mItems.addAll(items);
            notifyDataSetChanged();
        }

        public void remove(Product product){
            // Removes the first element equal to the argument, then refreshes the list.
            mItems.remove(product);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Product getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids shift when rows are removed.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null){
                holder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.product_item,null);
                holder.title = (TextView) view.findViewById(R.id.product_title);
                holder.price = (TextView) view.findViewById(R.id.product_price);
                holder.picture = (ImageView) view.findViewById(R.id.product_image);
                holder.content = (TextView)view.findViewById(R.id.product_content);
                view.setTag(holder);
            }else {
                holder = (ViewHolder)view.getTag();
            }
            Product item = mItems.get(position);
            holder.title.setText(item.getTitle());
            holder.price.setText(item.getPriceString());
            holder.content.setText(item.getContent());
            String path = item.getImage(0);
            String thumb = item.getThumbImg();
            if (TextUtils.isEmpty(thumb)){
                if (TextUtils.isEmpty(path))
                    path = "drawable://2130837631";
                else if (!path.startsWith("http"))
                    path = "file://"+path;
            }else
                path = thumb;
            ImageLoader.getInstance().displayImage(path,holder.picture,mImageOptions);
            return view;
        }
    }

    /**
     * Child views of one product row, stored in the row's tag so getView looks them up once per
     * inflated view.
     */
    class ViewHolder{
        TextView title,content,price;
        ImageView picture;
    }
}
