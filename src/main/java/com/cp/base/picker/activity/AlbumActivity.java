/*
 * Image picker screen. On its first resume a background thread queries MediaStore for JPEG and PNG
 * files and builds allImages plus one AlbumInfo per parent folder, then posts LOAD_SUCCESS so that
 * AlbumHandler runs setItems on the UI thread, which adds an all-images album at index 0. The
 * "max" extra sets the mode: 0 or absent means single pick, where tapping a photo returns its path
 * as the "image" result; otherwise photos are chosen through PhotoAdapter and PreViewActivity and
 * returned as an "images" list. The popup list switches which album the grid shows, and
 * currentIndex tracks it.
 */
package com.cp.base.picker.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.base.picker.adapter.AlbumAdapter;
import com.cp.base.picker.adapter.PhotoAdapter;
import com.cp.base.picker.model.AlbumInfo;
import com.cp.base.picker.model.PhotoInfo;
import com.cp.base.utils.ScreenUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AlbumActivity";
    /**
     * LOAD_SUCCESS is the handler message for a finished scan; PREVIEW_IMAGE is the request code
     * for PreViewActivity.
     */
    private static final int LOAD_SUCCESS = 0x1;
    private static final int PREVIEW_IMAGE = 0x2;

    private Button mSendBtn;
    private TextView mPreView;
    private TextView mTitle;
    private TextView mBottomTitle;
    private View mBottomLayout;
    private GridView mGrid;
    private ListView mAlbumList;

    private PhotoAdapter mAdapter;
    private AlbumAdapter mAlbumAdapter;

    private List<PhotoInfo> allImages;
    private Set<String> dirs;
    private List<AlbumInfo> listAlbum;

    private PopupWindow mWindow;

    /**
     * Index into listAlbum of the album shown in the grid; once setItems has run, 0 is the
     * all-images album.
     */
    private int currentIndex = 0;

    /**
     * Set when the scan thread starts; finish() does nothing until then.
     */
    private boolean mHasOnce;
    private int max = 9;
    /**
     * Running count of chosen photos, shown in the send and preview labels.
     */
    private int select = 0;
    private boolean isSingle;

    public static final int DEFAULT_MAX = 9;

    private AlbumHandler mUIHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.initScreen(this);
        setContentView(R.layout.activity_album);
        // A missing extra reads as 0, which selects single-pick mode and replaces the field
        // default of 9.
        max = getIntent().getIntExtra("max", 0);
        isSingle = max == 0 ? true : false;
        initViews();
        // Created here on the main thread, before onResume starts the scan, so the scan's message
        // is handled on the UI thread by a handler that already exists.
        mUIHandler = new AlbumHandler(this);
    }


    private void initViews(){
        mTitle = (TextView) findViewById(R.id.album_title);
        mPreView = (TextView) findViewById(R.id.preview);
        mBottomTitle = (TextView) findViewById(R.id.bottom_title);
        mSendBtn = (Button) findViewById(R.id.send_btn);
        mBottomLayout = findViewById(R.id.bottom_layout);
        mGrid = (GridView) findViewById(R.id.album_grid);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.bottom_title_layout).setOnClickListener(this);
        mPreView.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);

        mAdapter = new PhotoAdapter(this, new PhotoAdapter.CallBack() {
            @Override
            public void update(int count) {
                // select accumulates whatever count the adapter reports, then both labels are
                // refreshed.
                select += count;
                setTitleStatus();
                setPreViewStatus();
            }
        }, isSingle, this.max);
        mGrid.setAdapter(mAdapter);
        allImages = new ArrayList<PhotoInfo>();
        listAlbum = new ArrayList<>();
        dirs = new HashSet<>();
        if(isSingle) {
            mSendBtn.setVisibility(View.GONE);
            mPreView.setVisibility(View.GONE);
        }
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter's row id, not the position, is used as the index into the current
                // album's photo list.
                i = (int) l;
                if(isSingle){
                    select(listAlbum.get(currentIndex).getList().get(i).getImagePath());
                }else {
                    Intent intent = new Intent(AlbumActivity.this, PreViewActivity.class);
                    intent.putExtra("index", i);
                    intent.putExtra("select", select);
                    intent.putExtra("max", max);
                    intent.putParcelableArrayListExtra("photos", (ArrayList<PhotoInfo>) listAlbum.get(currentIndex).getList());
                    // PreViewActivity answers through onActivityResult with the PREVIEW_IMAGE
                    // request code.
                    startActivityForResult(intent, PREVIEW_IMAGE);
                }
            }
        });
        initMenu();
    }

    private void initMenu(){
        mWindow = new PopupWindow(this);
        mWindow.setWidth(ScreenUtils.getScreenW());
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View mWindowView = LayoutInflater.from(this).inflate(R.layout.layout_popup, null);
        mAlbumList = (ListView) mWindowView.findViewById(R.id.album_list);
        mAlbumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                i = (int) l;
                // Tapping the album already shown does nothing and leaves the popup open.
                if(i!=currentIndex){
                    for(AlbumInfo album : listAlbum){
                        album.setSelect(false);
                    }
                    // Afterwards only the tapped album has its select flag set.
                    listAlbum.get(i).setSelect(true);
                    currentIndex = i;
                    mAlbumAdapter.notifyDataSetChanged();
                    mAdapter.setItems(listAlbum.get(i).getList());
                    // Closes the popup, which is showing while an album is tapped.
                    toggle();
                    mBottomTitle.setText(listAlbum.get(i).getName()+"");
                }
            }
        });
        mWindow.setOutsideTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setContentView(mWindowView);
        mWindow.setAnimationStyle(R.style.PopupAnimation);
        mAlbumAdapter = new AlbumAdapter(this);
        mAlbumList.setAdapter(mAlbumAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan runs once per activity instance; later resumes, such as returning from preview,
        // keep the loaded lists and selections.
        if(!mHasOnce) {
            new Thread(runnable).start();
            mHasOnce = true;
        }
    }

    /**
     * 设置头部状态
     */
    private void setTitleStatus(){
        // With nothing chosen the send button is disabled; otherwise its label shows count and
        // limit, e.g. select 3 with max 9 shows (3/9).
        if (select == 0) {
            mSendBtn.setText("发送");
            mSendBtn.setEnabled(false);
        } else {
            mSendBtn.setEnabled(true);
            mSendBtn.setText("发送(" + select + "/" + max + ")");
        }
    }

    /**
     * 设置预览状态
     */
    private void setPreViewStatus(){
        // Preview is likewise disabled at zero and otherwise shows only the count.
        if(select == 0) {
            mPreView.setText("预览");
            mPreView.setEnabled(false);
        }else {
            mPreView.setEnabled(true);
            mPreView.setText("预览(" + select + ")");
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            ContentResolver mResolver = getContentResolver();
            Cursor cursor;
            try {
                // Rows are JPEG or PNG by MIME type, ordered by DATE_MODIFIED ascending, the SQL
                // default.
                cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.MIME_TYPE+"=? or "+MediaStore.Images.Media.MIME_TYPE+"=?",
                        new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);
            }catch (SecurityException e){
                // Without the storage permission the query throws here, on the scan thread, so
                // the toast and finish() run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "扫描失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                return;
            }
            // Local set of folder paths already turned into albums during this scan.
            Set<String> dirs = new HashSet<>();
            if(cursor!=null){
                //遍历所有的图片
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // Rows whose path is null, empty or no longer on disk add no photo.
                    if(path==null || TextUtils.isEmpty(path)||!new File(path).exists())
                        continue;//跳过不存在的路径
                    // The parent folder is the path up to the last slash, e.g.
                    // /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera.
                    String parentPath = path.substring(0,path.lastIndexOf('/'));
                    // The id is the current list size, so each photo's id equals its index in
                    // allImages; notifyAdapter relies on this.
                    allImages.add(new PhotoInfo(allImages.size(), path, parentPath));//添加到所有图片列表
                    if(dirs.contains(parentPath)){//跳过重复添加
                        continue;
                    }else{
                        File file = new File(parentPath);
                        if(!file.exists())
                            continue;//跳过不存在的路径
                        dirs.add(parentPath);
                        // The first photo seen in a folder becomes its cover, which with the
                        // ascending sort is the oldest by modification date.
                        AlbumInfo folderBean = new AlbumInfo();
                        folderBean.setName(new File(parentPath).getName());
                        folderBean.setImagePath(path);
                        folderBean.setPath(parentPath);
                        // The count comes from listing the folder on disk by case-sensitive file
                        // suffix, not from the MediaStore rows, so it can differ from the photos
                        // attached below; a.JPG, for example, is not counted.
                        int picSize = file.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                if (s.endsWith(".png") || s.endsWith(".jpeg") || s.endsWith(".jpg")) {
                                    return true;
                                }
                                return false;
                            }
                        }).length;
                        folderBean.setCount(picSize);
                        listAlbum.add(folderBean);
                    }
                }
                cursor.close();
            }
            // Each album gets the photos whose parent path matches, in allImages order; every
            // album is checked against every photo.
            for(AlbumInfo album : listAlbum){
                for(PhotoInfo photo : allImages){
                    if(album.getPath().equals(photo.getParentPath())){
                        album.addPhoto(photo);
                    }
                }
            }
            // allImages and listAlbum were filled on this thread; the UI side picks them up in
            // setItems when this message is handled.
            mUIHandler.sendEmptyMessage(LOAD_SUCCESS);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                back();
                break;
            case R.id.bottom_title_layout:
                toggle();
                break;
            case R.id.preview:
                openPreView();
                break;
            case R.id.send_btn:
                send();
                break;
        }
    }

    /**
     * 退出
     */
    private void back(){
        finish();
    }

    /**
     * 展开菜单
     */
    private void toggle(){
        if(mWindow!=null){
            if(mWindow.isShowing()){
                mWindow.dismiss();
            }else{
                // Anchored to the bottom of the window and lifted by the bottom bar's height, so
                // the popup sits just above that bar.
                mWindow.showAtLocation(mBottomLayout, Gravity.BOTTOM, 0,
                        mBottomLayout.getHeight());
            }
        }
    }

    /**
     * 打开预览
     */
    private void openPreView(){
        // Chosen photos are gathered from allImages, so picks from every album are previewed
        // together.
        ArrayList<PhotoInfo> images = new ArrayList<>();
        for(PhotoInfo photo : allImages){
            if(photo.isChoose()){
                images.add(photo);
            }
        }
        Intent intent = new Intent(this, PreViewActivity.class);
        intent.putExtra("select", images.size());
        intent.putExtra("max", max);
        intent.putParcelableArrayListExtra("photos", images);
        startActivityForResult(intent, PREVIEW_IMAGE);
    }

    /**
     * 发送
     */
    private void send(){
        Intent intent = new Intent();
        ArrayList<String> images = new ArrayList<>();
        // Returns the paths of all chosen photos, across albums, in allImages order under
        // "images".
        for(PhotoInfo photo : allImages){
            if(photo.isChoose()){
                images.add(photo.getImagePath());
            }
        }
        intent.putStringArrayListExtra("images", images);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the path list that PreViewActivity sent back, unchanged.
     */
    private void send(ArrayList<String> images){
        Intent intent = new Intent();
        intent.putStringArrayListExtra("images", images);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        // Calls made before the first onResume are dropped. The scan's failure path reaches here
        // through runOnUiThread after onResume has set mHasOnce, so it does close the screen.
        if(mHasOnce)
            super.finish();
    }

    @Override
    public void onBackPressed() {
        // The popup is dismissed before the default back handling, which calls finish().
        if(mWindow!=null && mWindow.isShowing()) {
            mWindow.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mWindow!=null && mWindow.isShowing()){
            mWindow.dismiss();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PREVIEW_IMAGE) {
            if(resultCode == RESULT_OK){
                // RESULT_OK passes the preview's chosen paths straight back to this screen's
                // caller.
                if(data!=null){
                    send(data.getStringArrayListExtra("images"));
                }
            }else if(resultCode == RESULT_CANCELED){
                // RESULT_CANCELED with data carries the preview's selection as photo ids to sync
                // into this screen.
                if(data!=null){
                    ArrayList<Integer> selects = data.getIntegerArrayListExtra("selects");
                    notifyAdapter(selects);
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * selects are photo ids, i.e. indices into allImages. All choices are cleared first, so the list replaces the
     * selection rather than adding to it. A null list leaves the selection unchanged.
     */
    private void notifyAdapter(ArrayList<Integer> selects){
        if(selects!=null){
            for(PhotoInfo photo : allImages){
                photo.setIsChoose(false);
            }
            // Ids index allImages directly; e.g. selects [0, 4] marks the first and fifth scanned
            // photos and sets select to 2.
            for(int s : selects){
                allImages.get(s).setIsChoose(true);
            }
            select = selects.size();
            mAdapter.setSelect(select);
            setTitleStatus();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ImageLoader singleton is shared, so this empties its memory cache for the whole app,
        // not just this screen.
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * 点击选择图片
     * @param path
     */
    private void select(String path){
        // Single-pick result: one path under "image".
        Intent intent = new Intent();
        intent.putExtra("image", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void setItems(){
        mAdapter.setItems(allImages);
        // An empty scan gives the all-images album an empty cover path.
        String path = allImages.size()>0?allImages.get(0).getImagePath():"";
        // Inserted at index 0, so every scanned folder shifts down one place and currentIndex 0
        // now names this album, whose list is allImages itself.
        listAlbum.add(0,new AlbumInfo("所有图片", "", path, allImages.size(), allImages));
        mAlbumAdapter.setItems(listAlbum);
        mBottomTitle.setText("所有图片");
    }

    /**
     * Static, and holds the activity only through a WeakReference, so a queued message does not
     * keep a destroyed activity alive; a cleared reference makes the message a no-op.
     */
    private static class AlbumHandler extends Handler{

        WeakReference<AlbumActivity> activitys;

        public AlbumHandler(AlbumActivity activity){
            activitys = new WeakReference<AlbumActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case LOAD_SUCCESS:
                    AlbumActivity activity = activitys.get();
                    if (activity != null) {
                        activity.setItems();
                    }
                    break;
            }
        }
    }
}
