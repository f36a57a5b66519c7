/*
 * Shows a form for posting a news item with a title, content, a city and a category, then uploads
 * it. The city and category are picked in SelectCityActivity and SelectTypeActivity, started for a
 * result; onActivityResult stores the returned ids and shows the returned names. The upload button
 * runs check, which validates the form, and then doSubmit, which sends a GET to the add_news
 * endpoint. The request callbacks close the loading dialog and show a toast, a retry dialog or a
 * success dialog.
 */
package com.cp.cls_business.app.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cp.base.http.AsyncRequest;
import com.cp.base.http.SimpleCallBack;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class EditNewsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = EditNewsActivity.class.getSimpleName();
    private static final int SELECT_CITY = 1;
    private static final int SELECT_TYPE = 2;

    private TextView mCity;
    private TextView mType;
    private EditText mTitle;
    private EditText mContent;
    private LoadDialog mLoadDialog;

    /**
     * City id returned by SelectCityActivity and sent as cityid. It stays -1 until a city is
     * picked, and it also becomes -1 if a result arrives without an id extra.
     */
    private int id = -1;
    /**
     * Category id returned by SelectTypeActivity and sent as scid, with the same -1 default as the
     * city id.
     */
    private int scid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setLeftText("编辑资讯");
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

    /**
     * setContentView must run before the findViewById calls below, or they would return null.
     */
    private void initViews() {
        setContentView(R.layout.activity_news_edit);
        initTitleBar();

        mTitle = (EditText) findViewById(R.id.news_title);
        mCity = (TextView) findViewById(R.id.news_city);
        mType = (TextView) findViewById(R.id.news_type);
        mContent = (EditText) findViewById(R.id.news_content);

        // The loading dialog is made once here and reused by every submit, including the retries
        // started from the failure dialog.
        mLoadDialog = new LoadDialog(this);
        mLoadDialog.setMessage("正在上传");
        mCity.setOnClickListener(this);
        mType.setOnClickListener(this);
        findViewById(R.id.upload).setOnClickListener(this);
    }

    //click
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.news_city:
                selectCity();
                break;
            case R.id.news_type:
                selectType();
                break;
            case R.id.upload:
                check();
                break;
        }
    }

    /**
     * Fields are checked in a fixed order and only the first problem is shown. The order is: empty
     * title, no city, no type, empty content, then the two length limits. City and type count as
     * chosen when their TextViews have text, which onActivityResult sets.
     */
    private void check() {
        String title = mTitle.getText().toString();
        String content = mContent.getText().toString();

        if(TextUtils.isEmpty(title)) {
            showToast("资讯标题不能为空");
            return;
        }

        if(TextUtils.isEmpty(mCity.getText().toString())) {
            showToast("请选择资讯发布的城市");
            return;
        }

        if(TextUtils.isEmpty(mType.getText().toString())) {
            showToast("请选择资讯的类型");
            return;
        }

        if(TextUtils.isEmpty(content)) {
            showToast("资讯内容不能为空");
            return;
        }

        // The limit uses String.length(), which counts UTF-16 units. A title of 20 characters
        // passes and one of 21 is rejected.
        if(title.length() > 20) {
            showToast("资讯标题不能大于20个字数");
            return;
        }

        if(content.length() > 1000) {
            showToast("资讯内容不能大于1000个字数");
            return;
        }

        doSubmit(title, content);
    }

    /**
     * title and content are final because the anonymous callback captures them. The failure path
     * passes them back into this method for a retry. The current id and scid fields are read again
     * on each call.
     */
    private void doSubmit(final String title, final String content) {
        mLoadDialog.show();
        String mURL = Common.getURL("add_news");
        RequestParams params = new RequestParams();
        params.put("scid", scid);
        params.put("cityid", id);
        params.put("title", title);
        params.put("content", content);
        // SimpleCallBack routes the result into one of three paths, and each of them dismisses the
        // loading dialog. Success opens a confirm dialog, a transport failure offers a retry, and
        // a server-reported error shows its message as a toast.
        AsyncRequest.get(mURL, params, new SimpleCallBack() {
            @Override
            public void onRequestSuccess(JSONObject response) {
                super.onRequestSuccess(response);
                onLoadSuccess();
            }

            @Override
            public void onRequestFailure() {
                super.onRequestFailure();
                onLoadFailure(title, content);
            }

            @Override
            public void onCustomError(JSONObject response) {
                super.onCustomError(response);
                String msg = "";
                // If the error body has no msg field, getString throws and the fixed fallback text
                // is used instead. Because the call sits in finally, onServerError runs in both
                // cases.
                try {
                    msg = response.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = "服务器异常";
                } finally {
                    onServerError(msg);
                }
            }
        });
    }

    private void onServerError(String msg) {
        mLoadDialog.dismiss();
        showToast(msg);
    }

    /**
     * OK resubmits the same title and content that were validated before the first attempt. Cancel
     * closes the screen. The dialog is set up to hide its cancel button.
     */
    private void onLoadFailure(final String title, final String content) {
        mLoadDialog.dismiss();

        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage("上传失败，是否重试");
        dialog.setShowCancelButton(false);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                doSubmit(title, content);
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Closing the screen happens only when OK is chosen. The cancel branch does nothing.
     */
    private void onLoadSuccess() {
        mLoadDialog.dismiss();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage("上传成功");
        dialog.setShowCancelButton(false);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                finish();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    private void selectCity() {
        Intent intent = new Intent(this, SelectCityActivity.class);
        startActivityForResult(intent, SELECT_CITY);
    }

    private void selectType() {
        Intent intent = new Intent(this, SelectTypeActivity.class);
        startActivityForResult(intent, SELECT_TYPE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches require RESULT_OK and non-null data. A picker closed with back leaves the
        // earlier id and label unchanged, so the validation in check still sees the old choice.
        if (requestCode == SELECT_CITY && resultCode == RESULT_OK) {
            if (data != null) {
                id = data.getIntExtra("id", -1);
                mCity.setText(data.getStringExtra("city"));
            }
        } else if (requestCode == SELECT_TYPE && resultCode == RESULT_OK) {
            if (data != null) {
                scid = data.getIntExtra("scid", -1);
                mType.setText(data.getStringExtra("name"));
            }
        }
    }
}
