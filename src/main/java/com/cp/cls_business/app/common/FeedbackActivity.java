/*
 * Feedback screen where the user types text, attaches up to 8 images from an album picker, and
 * posts both to the "feedback" URL. Picked images arrive through onActivityResult, which tags the
 * result intent with its request code and hands it to handleIntent, the same path used for the
 * launch intent and onNewIntent. imagePathList is the single record of attached images and feeds
 * both the grid adapter and the upload. The title bar's submit text is disabled while a request is
 * in flight and re-enabled by either outcome.
 */
package com.cp.cls_business.app.common;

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

public class FeedbackActivity extends BaseActivity {
    private static final String TAG = "FeedbackActivity";

    private TextView mRightText;
    private GridView mGridView;
    private EditText mContentEditText;

    /**
     * Ordered, duplicate-free paths, capped at 8 by handleIntent.
     */
    private ArrayList<String> imagePathList;
    private ProductImageAdapter adapter;

    private void initTitleBar() {
        TitleBar bar = (TitleBar)findViewById(R.id.title_bar);
        bar.setText("意见反馈");
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setRightText("提交");
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_btn:
                        finish();
                        break;
                    case R.id.right_text:
                        submit();
                        break;
                    default:
                        break;
                }
            }
        });
        mRightText = (TextView)bar.findViewById(R.id.right_text);
    }

    private void initViews() {
        initTitleBar();
        mGridView = (GridView)findViewById(R.id.gridview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initViews();

        imagePathList = new ArrayList<>();
        // The adapter gets the same cap of 8 used by the click handler and handleIntent.
        adapter = new ProductImageAdapter(this, 8);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the cell after the images adds more; the picker returns them in onActivityResult.
                if ((int) id == imagePathList.size()) {
                    Intent intent = new Intent(FeedbackActivity.this, AlbumActivity.class);
                    // The picker is limited to the remaining slots; e.g. with 3 images attached it
                    // may return at most 5.
                    intent.putExtra("max", 8 - imagePathList.size());
                    startActivityForResult(intent, 100);
                }
            }
        });

        mContentEditText = (EditText)findViewById(R.id.content);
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
            // The request code is stored as the "code" extra so handleIntent can dispatch on it;
            // cancelled or data-less results are dropped.
            handleIntent(data.putExtra("code", requestCode));
        }
    }

    public void handleIntent(Intent intent) {
        // Intents without a code, such as the launch intent, fall to default and change nothing.
        int code = intent.getIntExtra("code", -1);
        switch (code) {
            // 图片选择完成
            case 100:
                ArrayList<String> paths = intent.getStringArrayListExtra("images");
                boolean hasUpdate = false;
                // New paths are appended in picker order and paths already attached are skipped;
                // e.g. with 6 attached and 4 new paths, 2 are added and the third shows the limit
                // toast and ends the loop.
                for (String p : paths) {
                    if (! imagePathList.contains(p)) {
                        if (imagePathList.size() == 8) {
                            showToast("最多可添加" + "8" + "张图片。");
                            break;
                        }
                        imagePathList.add(p);
                        hasUpdate = true;
                    }
                }
                // The adapter is refreshed only when at least one path was added.
                if (hasUpdate) {
                    adapter.setImages(imagePathList);
                }
                break;
            default:
                break;
        }
    }

    private void submit() {
        String content = mContentEditText.getText().toString();
        // Only an empty string is rejected; text made only of whitespace is sent.
        if (content.isEmpty()) {
            showToast("反馈内容不能为空");
        } else {
            doSubmit(content);
        }
    }

    private void doSubmit(String content) {
        String url = Common.getURL("feedback");
        // Disabling the submit text blocks a second request; onUploadSuccess and onUploadError
        // re-enable it.
        mRightText.setEnabled(false);
        RequestParams params = new RequestParams();
        params.put("content", content);

        if (imagePathList.size() > 0) {
            // An image that cannot be decoded, runs out of memory or gets no temporary file is
            // left out of the upload.
            File[] files = new File[imagePathList.size()];
            // i counts the files actually produced, so skipped images leave trailing nulls that
            // Arrays.copyOf trims; e.g. 3 paths with one undecodable give i = 2 and a 2-element
            // array.
            int i = 0;
            for (String path : imagePathList) {
                try {
                    Bitmap bmp = BitmapFactory.decodeFile(path);
                    if (bmp == null) {
                        continue;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Each image is re-encoded as JPEG at quality 90 before upload, whatever its
                    // original format.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] myByteArray = baos.toByteArray();
                    File tempFile = createTempFile(myByteArray);
                    if (tempFile != null) {
                        files[i++] = tempFile;
                    }
                    // The bitmap is recycled once its bytes are copied, freeing memory before the
                    // next image is decoded.
                    bmp.recycle();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            try {
                params.put("upload", Arrays.copyOf(files, i));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        HttpUtils.post(url, params, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, response.toString());
                try {
                    // Only code 200 counts as success. Other codes show the server's msg, and a
                    // missing or malformed field falls into the catch and shows the generic
                    // failure toast.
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

            // Both failure overloads end in onUploadError, so the submit text is re-enabled
            // whichever one the library calls.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showToast("提交失败");
                onUploadError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable throwable) {
                Log.e(TAG, error);
                showToast("提交失败");
                onUploadError();
            }
        });
    }

    public void onUploadSuccess() {
        mRightText.setEnabled(true);
        showToast("提交成功");
        // The activity closes only after a confirmed success; on error it stays open with the text
        // and images kept.
        finish();
    }

    public void onUploadError() {
        mRightText.setEnabled(true);
    }

    public File createTempFile(byte[] contents) {
        File f = null;
        try {
            // A random UUID prefix with the "_handled.jpg" suffix in the app cache directory keeps
            // names unique across the images of one submit.
            f = File.createTempFile(UUID.randomUUID().toString(), "_handled.jpg", MyApplication.getInstance().getCacheDir());
            FileOutputStream outputStream = new FileOutputStream(f);
            outputStream.write(contents);
            outputStream.flush();
            outputStream.close();
        } catch (Throwable e) {
            Log.e(TAG, "createTempFile failed", e);
            f = null;
        }
        return f;
    }
}
