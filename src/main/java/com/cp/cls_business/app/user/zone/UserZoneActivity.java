/*
 * Shows the signed-in company's header (avatar, name, address, rating) above a two-tab pager that
 * holds the profile and album fragments. onCreate reads the starting tab from the intent.
 * initViews then wires the header, builds both fragments and the adapter, binds the tab strip and
 * selects the tab, and finally initData fills the header from UserCenter. The adapter hands out
 * the fragment instances the activity holds, and the titles array supplies both the tab count and
 * the tab labels.
 */
package com.cp.cls_business.app.user.zone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;
import com.cp.cls_business.app.user.UserInfoActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserZoneActivity extends BaseActivity {
    /**
     * 标题专栏
     */
    private String[] titles = {"简介", "商品库"};

    private ImageView mAvatar;
    private TextView mCompanyName;
    private TextView mAddress;
    private RatingBar mRank;
    private DisplayImageOptions mImageOptions = MyApplication
            .getImageOptions(R.mipmap.enterprise_icon_enter);

    /**
     * Tabs
     */
    private PagerSlidingTabStrip mTabs;
    private ViewPager mPager;
    private UserZoneAdapter adapter;

    private CompanyInfoFragment infoFragment;
    private AlbumFragment albumFragment;
    /**
     * Index of the tab to open first; it is 0 when the intent has no "page" extra.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_zone);
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getIntExtra("page", 0);
        }
        initViews();
    }

    private void initViews() {
        mPager = (ViewPager) findViewById(R.id.user_zone_pager);
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.user_zone_tab);
        mAvatar = (ImageView) findViewById(R.id.seller_avatar);
        mCompanyName = (TextView) findViewById(R.id.company_name);
        mAddress = (TextView) findViewById(R.id.seller_address);
        mRank = (RatingBar) findViewById(R.id.seller_ratingbar);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping the avatar opens the user info screen.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UserInfoActivity.class);
            }
        });


        albumFragment = new AlbumFragment();
        infoFragment = new CompanyInfoFragment();
        adapter = new UserZoneAdapter(getSupportFragmentManager());

        // Converts 4 dp into pixels for the current screen; at a density of 2.0 this gives 8 px.
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        mPager.setPageMargin(pageMargin);
        // A limit equal to the page count keeps both pages attached once they are created, so
        // switching tabs does not destroy their views.
        mPager.setOffscreenPageLimit(titles.length);
        mPager.setAdapter(adapter);
        mTabs.setTabStyle(R.style.main_tab_text_style);
        // The strip is bound after the adapter is set, because it needs the adapter for the titles
        // and the count. The page is selected afterwards so the strip follows it.
        mTabs.setViewPager(mPager);
        mPager.setCurrentItem(page);

        initData();
    }

    private void initData() {
        UserInfo info = UserCenter.getInstance().getUserInfo();
        ImageLoader.getInstance().displayImage(info.getAvatar(), mAvatar, mImageOptions);
        mCompanyName.setText(info.getCompanyName());
        // The four address parts are joined with no separator between them.
        mAddress.setText(info.getProvince() + info.getCity() + info.getDistrict() + info.getDetailedAddress());
        mRank.setRating(info.getRank());
    }

    public class UserZoneAdapter extends FragmentPagerAdapter {

        public UserZoneAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null; getCount keeps the pager within those two.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // Returns the same instance that initViews created.
                    fragment = infoFragment;
                    break;
                case 1:
                    if (albumFragment == null) {
                        fragment = new AlbumFragment();
                    } else {
                        fragment = albumFragment;
                    }
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
