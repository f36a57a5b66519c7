/*
 * Shows a swipeable full-screen preview of the photos passed in the launching intent, and lets the
 * user toggle each photo's chosen flag up to a limit. onCreate reads the start page, the current
 * chosen count, the limit and the photo list from the extras, and initViews then wires the pager,
 * the toggle icon and the buttons. The field index follows the visible page through setStatus, so
 * update always toggles the photo on screen and keeps select in step with the flags. Leaving by
 * the back button or the system back key returns RESULT_CANCELED with the ids of the chosen
 * photos; the send button returns RESULT_OK with their image paths.
 */
package com.cp.base.picker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.base.picker.adapter.PhotoPagerAdapter;
import com.cp.base.picker.model.PhotoInfo;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PreViewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PreViewActivity";
    private ViewPager mPager;
    private PhotoPagerAdapter mAdapter;
    private List<PhotoInfo> mPhotos;

    /**
     * Position of the page on screen; setStatus writes it and update reads it to decide which
     * photo to toggle.
     */
    private int index;
    /**
     * Count of chosen photos, seeded from the caller's extra rather than recounted from the flags;
     * update changes it by one per toggle, and setButtonText and send both depend on it.
     */
    private int select;
    private TextView mTitle;

    private ImageView mSelect;
    private Button mSend;
    private int max;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        Intent intent = getIntent();
        index = intent.getIntExtra("index", 0);
        select = intent.getIntExtra("select", 0);
        // With no "max" extra the limit is 0, and update then refuses every new choice because
        // select >= 0 always holds.
        max = intent.getIntExtra("max", 0);
        mPhotos = intent.getParcelableArrayListExtra("photos");

        initViews();
    }

    private void initViews() {
        mPager = (ViewPager) findViewById(R.id.photo_pager);
        mAdapter = new PhotoPagerAdapter(this);
        mPager.setAdapter(mAdapter);
        mAdapter.setItems(mPhotos);
        mPager.setCurrentItem(index);

        mTitle = (TextView) findViewById(R.id.album_title);
        mSelect = (ImageView) findViewById(R.id.select);
        mSend = (Button) findViewById(R.id.send_btn);

        mSelect.setOnClickListener(this);
        mSend.setOnClickListener(this);
        mSend.setText("完成");

        // Keeps the toggle icon and the "n/total" title in step with each newly selected page.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setStatus(position);
                setAlbumTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(this);
        // setCurrentItem ran before the listener was attached, so the icon, title and button for
        // the first page are set directly here.
        setStatus(index);
        setAlbumTitle(index);
        setButtonText();
    }

    /**
     * Records the position as the current index, then shows reg_icon_a for a chosen photo and
     * reg_icon_b otherwise; a position outside the list only updates index.
     */
    private void setStatus(int position) {
        index = position;
        if (mPhotos != null && mPhotos.size() > position) {
            if (mPhotos.get(position).isChoose()) {
                mSelect.setImageResource(R.mipmap.reg_icon_a);
            } else {
                mSelect.setImageResource(R.mipmap.reg_icon_b);
            }
        }
    }


    /**
     * Toggles the photo at index. Unchoosing it decrements select. Choosing it when select has
     * reached max clamps select to max, shows the limit toast and returns, so neither the flag nor
     * the button changes; for example, with max 9 and select 9 a tenth choice is refused.
     * Otherwise select is incremented and the button label is refreshed.
     */
    private void update() {
        if (mPhotos != null && mPhotos.size() > index) {
            if (mPhotos.get(index).isChoose()) {
                mSelect.setImageResource(R.mipmap.reg_icon_b);
                select--;
                mPhotos.get(index).setIsChoose(false);
            } else {
                if (select >= max) {
                    select = max;
                    showToast("最多可以选择" + max + "张");
                    return;
                }
                mSelect.setImageResource(R.mipmap.reg_icon_a);
                select++;
                mPhotos.get(index).setIsChoose(true);
            }
            setButtonText();
            Log.e(TAG, "photo:" + mPhotos.get(index).toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                back();
                break;

            case R.id.select:
                update();
                break;

            case R.id.send_btn:
                send();
                break;

        }
    }

    /**
     * Even on cancel the caller receives the ids of every photo whose flag is set, so it can carry
     * over the choices made here.
     */
    private void back() {
        Intent intent = new Intent();
        ArrayList<Integer> selects = new ArrayList<>();
        for (PhotoInfo info : mPhotos) {
            if (info.isChoose()) {
                selects.add(info.getId());
            }
        }
        intent.putIntegerArrayListExtra("selects", selects);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Does nothing while select is 0; otherwise it returns the paths of the chosen photos in list
     * order.
     */
    private void send() {
        if (select > 0 && mPhotos != null) {
            ArrayList<String> images = new ArrayList<String>();
            for (PhotoInfo info : mPhotos) {
                if (info.isChoose())
                    images.add(info.getImagePath());
            }
            Intent intent = new Intent();
            intent.putStringArrayListExtra("images", images);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void setAlbumTitle(int pos) {
        int size = 0;
        if (mPhotos != null)
            size = mPhotos.size();
        // Shows a 1-based position over the list size; for example, page 0 of 12 photos reads
        // "1/12", and with no list the size is 0.
        mTitle.setText((pos + 1) + "/" + size);
    }

    /**
     * At zero the button is disabled with the plain label; otherwise the label carries
     * "select/max", such as "(3/9)".
     */
    private void setButtonText() {
        if (select == 0) {
            mSend.setText("完成");
            mSend.setEnabled(false);
        } else {
            mSend.setEnabled(true);
            mSend.setText("完成(" + select + "/" + max + ")");
        }
    }


}
