/*
 * Shows the seller's profile page: a header with avatar, nickname, company, rating and address
 * read from the shared UserCenter profile, and a grid of feature tiles built from a string array
 * paired by position with icon resources. Header and tile clicks open other screens, most only
 * after checking the profile's type value: type 1 or 0 shows a toast, any other value opens the
 * screen. Avatar and nickname refresh on every resume and after the profile screen returns OK,
 * while company, rating and address are set only when the view is created.
 */
package com.cp.cls_business.app.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.cls_business.R;
import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseFragment;
import com.cp.cls_business.app.common.NoticeActivity;
import com.cp.cls_business.app.goods.MyOrderActivity;
import com.cp.cls_business.app.manager.ChildAccountActivity;
import com.cp.cls_business.app.news.EditNewsActivity;
import com.cp.cls_business.app.pay.activity.BalanceActivity;
import com.cp.cls_business.app.pick.BusinessActivity;
import com.cp.cls_business.app.settings.SettingsActivity;
import com.cp.cls_business.app.user.zone.UserZoneActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = UserFragment.class.getSimpleName();
    /**
     * The request codes only need to differ from each other so onActivityResult can tell which
     * launched screen is returning.
     */
    private static final int BALANCE_CODE = 21;
    private static final int INFO_CODE = 22;
    private static final int PICK_CAR = 23;

    private DisplayImageOptions mImageOptions = MyApplication.getImageOptions
            (R.mipmap.enterprise_icon_enter);

    //初始化图标
    private int[] itemIcons = {R.drawable.mine_manager_selector,
            R.drawable.mine_profile_selector, R.drawable.mine_category_selector,
            R.drawable.mine_fee_selector, R.drawable.mine_notice_selector,
            R.drawable.mine_rate_selector,R.drawable.upload_news_selector};

    /**
     * Each entry pairs a name from R.array.user_grid with the itemIcons entry at the same index;
     * the icon id later doubles as the click key, so both arrays must stay in the same order and
     * every icon must be distinct.
     */
    private List<GridItem> items;
    private GridView gridView;
    private String[] itemNames;
    private View mView;
    private GridAdapter adapter;

    private ImageView avatar;
    private TextView userName,address;
    private TextView companyName;
    private RatingBar ratingBar;

    private  boolean isFirst=true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_user, null);
        initViews();
        initData();
        return mView;
    }

    private void initViews() {
        // The profile is read once here, so company, rating and address keep the values current at
        // view creation and are not touched by onResume.
        UserInfo info=UserCenter.getInstance().getUserInfo();
        gridView = (GridView) mView.findViewById(R.id.user_gridview);
        avatar = (ImageView) mView.findViewById(R.id.seller_avatar);
        companyName = (TextView) mView.findViewById(R.id.company_name);
        companyName.setText(info.getCompanyName());
        userName = (TextView) mView.findViewById(R.id.user_name);
        ratingBar = (RatingBar) mView.findViewById(R.id.seller_ratingbar);
        ratingBar.setRating(info.getRank());
        address = (TextView) mView.findViewById(R.id.seller_address);
        // The four address parts are joined with no separator, so province, city, district and
        // detail appear as one continuous string.
        address.setText(info.getProvince()+info.getCity()+info.getDistrict()+info.getDetailedAddress());

        avatar.setOnClickListener(this);
        mView.findViewById(R.id.seller_photo_layout).setOnClickListener(this);
        mView.findViewById(R.id.seller_info_layout).setOnClickListener(this);
        mView.findViewById(R.id.app_setting).setOnClickListener(this);
    }

    private void initData() {
        items = new ArrayList<>();
        adapter = new GridAdapter();
        // The adapter is attached while the list is still empty; notifyDataSetChanged after the
        // loop makes the grid draw the filled list.
        gridView.setAdapter(adapter);
        itemNames = getResources().getStringArray(R.array.user_grid);
        // The loop runs over the names, so the string array must not have more entries than
        // itemIcons (seven), or itemIcons[i] throws.
        for (int i = 0, len=itemNames.length; i < len; i++) {
            GridItem item = new GridItem();
            item.itemIcon = itemIcons[i];
            item.itemName = itemNames[i];
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }
    public void syncAdapter() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Avatar and nickname are reloaded on every resume, picking up changes made on other
        // screens.
        updateAvatar();
        updateNick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.app_setting:
                ((MainActivity)getActivity()).startActivity(SettingsActivity.class);
                break;
            case R.id.seller_avatar:
                // Opened for a result so that an OK return refreshes avatar and nickname through
                // INFO_CODE.
                Intent userIntent=new Intent(getActivity(),UserInfoActivity.class);
                startActivityForResult(userIntent,INFO_CODE);
                break;
            case R.id.seller_photo_layout:
                // Type 1 or 0 stops with a toast; any other type opens UserZoneActivity with page
                // 1, while the info layout below opens the same screen with page 0.
                if (UserCenter.getInstance().getUserInfo().getType()==1){
                    showToast("账号审核中...");
                }else if (UserCenter.getInstance().getUserInfo().getType()==0){
                    showToast("公司未通过审核...");
                }else{
                    Intent photoIntent=new Intent(getActivity(),UserZoneActivity.class);
                    photoIntent.putExtra("page",1);
                    startActivity(photoIntent);
                }
                break;
            case R.id.seller_info_layout:
                if (UserCenter.getInstance().getUserInfo().getType()==1){
                    showToast("账号审核中...");
                }else if (UserCenter.getInstance().getUserInfo().getType()==0){
                    showToast("公司未通过审核...");
                }else{
                    Intent infoIntent=new Intent(getActivity(),UserZoneActivity.class);
                    infoIntent.putExtra("page",0);
                    startActivity(infoIntent);
                }


                break;
        }
    }
    public  void updateAvatar(){
        // Loads the profile's avatar URL into the header image using the options built from
        // R.mipmap.enterprise_icon_enter.
        ImageLoader.getInstance().displayImage(UserCenter.getInstance().getUserInfo().getAvatar(), avatar, mImageOptions);
    }
    private void updateNick() {
        userName.setText(UserCenter.getInstance().getUserInfo().getNickName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the balance screen switches MainActivity to tab and fragment index 0;
        // other results are ignored.
        if (requestCode == BALANCE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                ((MainActivity)getActivity()).setTabStatus(0);
                ((MainActivity) getActivity()).setCurrentFragment(0);
            }
        } else if (requestCode == INFO_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                updateAvatar();
                updateNick();
            }
        } else if (requestCode == PICK_CAR) {
            if (resultCode == Activity.RESULT_OK) {
                // The msg extra is optional, and null data or a missing extra simply skips the
                // toast; only an OK result also calls syncCategorys on MainActivity.
                if (data != null && data.hasExtra("msg")) {
                    showToast(data.getStringExtra("msg"));
                }
                ((MainActivity) getActivity()).syncCategorys();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null && data.hasExtra("msg")) {
                    showToast(data.getStringExtra("msg"));
                }
            }
        }
        // The base class is called after the local handling, for every request code including ones
        // not matched above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One grid tile: its label and the drawable id that both draws the icon and identifies the
     * tile's action.
     */
    public class GridItem {
        String itemName;
        int itemIcon;
    }

    /**
     * A single adapter instance is the click listener for every tile, telling them apart by the
     * icon id stored as the tile's tag.
     */
    public class GridAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // A new row is inflated and its views looked up only when no recycled view is offered;
            // a recycled view brings its holder back through the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.user_gridview_item, null);
                mHolder = new ViewHolder();
                mHolder.gridLayout= (LinearLayout) convertView.findViewById(R.id.grid_layout);
                mHolder.imageView = (ImageView) convertView.findViewById(R.id.user_grid_icon);
                mHolder.textView = (TextView) convertView.findViewById(R.id.user_grid_name);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            int resId= items.get(position).itemIcon;
            mHolder.imageView.setImageResource(resId);
            mHolder.textView.setText(items.get(position).itemName);
            // The tag is set on every bind, not just on inflation, because recycled views move
            // between positions and must carry the current tile's icon id.
            mHolder.gridLayout.setTag(resId);
            mHolder.gridLayout.setOnClickListener(this);

            return convertView;
        }


        @Override
        public void onClick(View v) {
            // Switching on the icon id rather than the position means reordering the two arrays
            // together keeps each tile's action.
            int resId= (Integer) v.getTag();
            switch(resId){
                case R.drawable.mine_manager_selector:
                    // A comadmin value of 0 checks only type 1 before opening ChildAccountActivity
                    // with the seller's id, avatar, nickname, phone and quota as extras; any other
                    // comadmin value uses the full type check and opens UserManagerActivity.
                    if (UserCenter.getInstance().getUserInfo().getComadmin()==0) {
                        if (UserCenter.getInstance().getUserInfo().getType()==1){
                            Toast.makeText(getActivity(), "账号审核中...", Toast.LENGTH_SHORT).show();
                        }else {
                            Intent intent = new Intent(getActivity(), ChildAccountActivity.class);
                            UserInfo info = UserCenter.getInstance().getUserInfo();
                            intent.putExtra("slrid", info.getId());
                            intent.putExtra("avatar", info.getAvatar());
                            intent.putExtra("username", info.getNickName());
                            intent.putExtra("phone", info.getPhone());
                            intent.putExtra("quota", info.getQuota());
                            startActivity(intent);
                        }
                    } else {
                         if (UserCenter.getInstance().getUserInfo().getType()==1){
                            showToast("账号审核中...");
                        }else if (UserCenter.getInstance().getUserInfo().getType()==0){
                            showToast("公司未通过审核...");
                        }else{
                            Intent intent = new Intent(getActivity(), UserManagerActivity.class);
                            startActivity(intent);
                        }
                    }
                    break;
                case R.drawable.mine_profile_selector:
                    // Same path as the avatar click: the profile screen returns through INFO_CODE.
                    Intent infoIntent=new Intent(getActivity(),UserInfoActivity.class);
                    startActivityForResult(infoIntent,INFO_CODE);
                    break;
                case R.drawable.mine_category_selector:
                    Intent pickIntent = new Intent(getActivity(), BusinessActivity.class);
                    // The category screen reports back through PICK_CAR, optionally with a msg
                    // extra on both OK and cancel.
                    startActivityForResult(pickIntent, PICK_CAR);
                    break;
                case R.drawable.mine_fee_selector:
                    if (UserCenter.getInstance().getUserInfo().getType()==1){
                        showToast("账号审核中...");
                    }else if (UserCenter.getInstance().getUserInfo().getType()==0){
                        showToast("公司未通过审核...");
                    }else{
                        Intent intent =new Intent(getActivity(),BalanceActivity.class);
                        // Launched for a result so an OK return moves MainActivity to its first
                        // tab through BALANCE_CODE.
                        startActivityForResult(intent, BALANCE_CODE);
                    }
                    break;
                case R.drawable.mine_notice_selector:
                    ((MainActivity)getActivity()).startActivity(NoticeActivity.class);
                    break;
                case R.drawable.mine_rate_selector:
                    if (UserCenter.getInstance().getUserInfo().getType()==1){
                        showToast("账号审核中...");
                    }else if (UserCenter.getInstance().getUserInfo().getType()==0){
                        showToast("公司未通过审核...");
                    }else{
                        ((MainActivity)getActivity()).startActivity(MyOrderActivity.class);
                    }
                    break;
                case R.drawable.upload_news_selector:
                    if (UserCenter.getInstance().getUserInfo().getType()==1){
                        showToast("账号审核中...");
                    }else if (UserCenter.getInstance().getUserInfo().getType()==0){
                        showToast("公司未通过审核...");
                    }else{
                        Intent cityIntent=new Intent(getActivity(),EditNewsActivity.class);
                        startActivity(cityIntent);
                    }
                    break;
            }

        }

        /**
         * Caches the tile's views so a recycled row skips repeated findViewById lookups.
         */
        class ViewHolder{
            LinearLayout gridLayout;
            ImageView imageView;
            TextView textView;
        }

    }
}
