/*
 * Form for submitting an appeal made of text plus up to 8 images, posted to the "add_complaint"
 * URL with the id taken from the launching intent. Images come from AlbumActivity under request
 * code 100. onActivityResult tags the result with that code and passes it to handleIntent, which
 * merges the new paths into imagePathList and refreshes the grid adapter. The title bar's right
 * text submits the form; it stays disabled while the request is pending and is enabled again on
 * success, which closes the screen, or on any failure.
 */
package com.cp.cls_business.app.record;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.product.ProductImageAdapter;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import cz.msebera.android.httpclient.Header;
import com.cp.base.picker.activity.AlbumActivity;
import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import org.json.JSONObject;

public class AppealActivity extends BaseActivity {
    private static final String TAG = "AppealActivity";

    /**
     * Disabled during a submit so a second tap cannot start another request until the current one
     * answers.
     */
    private TextView mRightText;

    private GridView mGridView;
    /**
     * Paths of the chosen images in the order they were picked, without duplicates and capped at 8
     * by handleIntent.
     */
    private ArrayList<String> imagePathList;
    private ProductImageAdapter adapter;
    private EditText mContentEditText;
    /**
     * Read from the "id" extra, with 0 when the extra is absent, and sent as the "id" parameter.
     */
    private int id;

    /**
     * left_btn closes the screen and right_text starts submit(); clicks with other ids do nothing.
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) this.findViewById(R.id.title_bar);
        titleBar.setText("申诉");
        titleBar.setLeftDrawableRes(R.drawable.back);
        titleBar.setRightText("提交");
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.left_btn:
                    finish();
                    break;
                case R.id.right_text:
                    submit();
                    break;
                }
            }
        });
        mRightText= (TextView) titleBar.findViewById(R.id.right_text);
    }

    private void initViews() {
        initTitleBar();
        mGridView = (GridView) this.findViewById(R.id.gridview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_feedback);

        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            id = intent.getIntExtra("id", 0);
        }

        imagePathList = new ArrayList<String>();

        adapter = new ProductImageAdapter(this, 8);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the cell after the images adds more; the picker returns them in onActivityResult.
                if ((int) id == imagePathList.size()) {
                    Intent intent = new Intent(AppealActivity.this, AlbumActivity.class);
                    // Asks the picker only for the slots that are left; for example, with 3 images
                    // already chosen it passes 5.
                    intent.putExtra("max", 8 - imagePathList.size());
                    AppealActivity.this.startActivityForResult(intent, 100);
                }
            }
        });

        mContentEditText = (EditText) this.findViewById(R.id.content);
        // The launch intent goes through the same path, but handleIntent only acts when its "code"
        // extra is 100.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // Copying the request code into "code" lets handleIntent tell a picker result apart
            // from other intents.
            handleIntent(data.putExtra("code", requestCode));
        }
    }

    public void handleIntent(Intent intent) {
        // Intents without a "code" extra default to -1 and are ignored.
        int code = intent.getIntExtra("code", -1);
        // 100: images picked from the album
        if (code == 100) {
            ArrayList<String> paths = intent.getStringArrayListExtra("images");
            boolean change = false;
            // Duplicate paths are skipped without using a slot. The 8-image limit stops the loop
            // at the first new path that would not fit; for example, with 7 images already chosen
            // and 2 new ones returned, the first is added and the second shows the limit toast.
            for (String imagePath : paths) {
                if (!imagePathList.contains(imagePath)) {
                    if (imagePathList.size() == 8) {
                        showToast("最多可添加8张图片。");
                        break;
                    }
                    imagePathList.add(imagePath);
                    change = true;
                }
            }
            // The adapter is refreshed only when at least one path was added.
            if (change) {
                adapter.setImages(imagePathList);
            }
        }
    }

    /**
     * Empty text shows a toast and sends nothing; images alone are not enough.
     */
    private void submit() {
        String content = mContentEditText.getText().toString();
        if (content.isEmpty()) {
        	showToast("反馈内容不能为空");
        } else {
            doSubmit(content);
        }
    }

    /**
     * Each image is decoded, recompressed as JPEG at quality 90 and written to a cache temp file.
     * An image that fails to decode, runs out of memory or cannot be written is skipped, and index
     * counts only the files that were written. copyOf then trims the array; for example, 3 paths
     * with one undecodable leave 2 files. If the files cannot be attached, the text and id are
     * still posted.
     */
    private void doSubmit(String content) {
        String url = Common.getURL("add_complaint");
        mRightText.setEnabled(false);

        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("content", content);
        if (imagePathList.size() > 0) {
            File[] imageFiles = new File[imagePathList.size()];
            int index = 0;
            for (String path : imagePathList) {
                try {
                    Bitmap bitmap0 = BitmapFactory.decodeFile(path);
                    if (bitmap0 == null) {
                        continue;
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap0.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    byte[] bitmapBytes = out.toByteArray();
                    File tempFile = createTempFile(bitmapBytes);
                    if (tempFile != null) {
                        imageFiles[index++] = tempFile;
                    }

                    // Frees the bitmap's pixel memory once its bytes have been copied out, before
                    // the next image is decoded.
                    bitmap0.recycle();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            try {
                imageFiles = Arrays.copyOf(imageFiles, index);
                params.put("upload", imageFiles);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Code 200 counts as success. Any other code shows the server's "msg" and re-enables
        // submit. A parse error shows a failure toast. Every failure path ends in onUploadError so
        // the right text works again.
        HttpUtils.post(url, params, new BaseJSONHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Log.e(TAG, response.toString());
            try {
                int code = response.getInt("code");
                switch (code) {
                case 200:
                    onUploadSuccess();
                    break;
                    default:
                    	showToast(response.getString("msg"));
                    	onUploadError();
                    	break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("提交失败");
                    onUploadError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            	showToast("提交成功失败");
                onUploadError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable throwable) {
                Log.e(TAG, error);
                onUploadError();
            }
        });
    }

    /**
     * Re-enables the right text, confirms with a toast and closes the activity.
     */
    public void onUploadSuccess() {
        mRightText.setEnabled(true);
        showToast("提交成功");
        finish();
    }

    public void onUploadError() {
        mRightText.setEnabled(true);
    }

    /**
     * Writes the bytes to a file in the app's cache directory, named with a random UUID prefix.
     * Any Throwable is logged and turns into null, which doSubmit treats as a skipped image.
     */
    public File createTempFile(byte[] buffer) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "_handled.jpg", MyApplication.getInstance().getCacheDir());
            FileOutputStream out = new FileOutputStream(tempFile);
            out.write(buffer);
            out.flush();
            out.close();
        } catch (Throwable e) {
            Log.e(TAG, "createTempFile failed", e);
            tempFile = null;
        }
        return tempFile;
    }
}
