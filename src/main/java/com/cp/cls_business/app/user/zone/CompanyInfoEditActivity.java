/*
 * Lets the user edit the company summary, prefilled from the "summary" extra, and saves it by
 * posting the text as "profile" to the update_summary endpoint. While saving, a progress dialog
 * stays up for at least MIN_UPLOAD_TIME. On code 200 the activity finishes with RESULT_OK and the
 * saved text under "summary", and any failure dismisses the dialog and shows a toast. The cancel
 * button finishes with RESULT_CANCELED. The title bar's back action finishes directly when nothing
 * changed, and otherwise asks whether to save.
 */
package com.cp.cls_business.app.user.zone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyInfoEditActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "CompanyInfoEditActivity";
    private EditText editText;
    /**
     * First holds the incoming text, then the text last submitted or confirmed. onSaveSuccess
     * returns it as the result.
     */
    private String summary;

    private LoadDialog dialog;
    private Handler mHandler = new Handler();
    /**
     * Set when a save starts, so onSaveSuccess can keep the dialog up for MIN_UPLOAD_TIME.
     */
    private long starttime;
    private static final int MIN_UPLOAD_TIME = 1500;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info_company);
        //检查是否存在数据
        Intent intent = getIntent();
        if (intent != null)
            summary = intent.getStringExtra("summary");
        initViews();
    }
    private void initTitleBar(){
        TitleBar view = (TitleBar)findViewById(R.id.title_bar);
        view.setLeftText("编辑简介");
        view.setLeftDrawableRes(R.drawable.back);
        // The back action goes through saveToFinish, so changed text prompts before leaving.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    case R.id.left_btn:
                        saveToFinish();
                        break;
                }
            }
        });
    }

    private void initViews(){
        initTitleBar();
        editText = (EditText)findViewById(R.id.summary_text);
        if (!TextUtils.isEmpty(summary))
            editText.setText(summary);
        dialog = new LoadDialog(this);
        dialog.setMessage("保存中...");
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.save_btn:
                // summary is updated before validation. Empty text only toasts and is never sent.
                summary = editText.getText().toString();
                if (TextUtils.isEmpty(summary))
                    showToast("保存失败，简介不能为空");
                else
                    saveToServer();
                break;
        }
    }

    public void cancel(){
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED,intent);
        finish();
    }


    /**
     * Posts the editor's current text. A transport failure, a non-200 code and unparsable JSON all
     * end in onSaveFailure, which keeps the activity open for another try.
     */
    public void saveToServer(){
        dialog.show();
        starttime = System.currentTimeMillis();
        String url = Common.getURL("update_summary");
        RequestParams params = new RequestParams();
        params.put("profile",editText.getText().toString());
        HttpUtils.post(url,params,new BaseJSONHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onSaveFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onSaveFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("code") == 200){
                        onSaveSuccess();
                    } else {
                        onSaveFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onSaveFailure();
                }
            }
        });
    }

    private void saveToFinish(){
        //防止内容为空的时候一直存在这个框
        if (TextUtils.isEmpty(summary) && TextUtils.isEmpty(editText.getText().toString())){
            finish();
        }else if (!TextUtils.isEmpty(summary) && summary.equals(editText.getText().toString())){
            finish();
        }else{
            //内容改变，弹出对话框操作
            summary = editText.getText().toString();
            CommonDialog dialog = new CommonDialog(this);
            dialog.setMessage("是否保存？");
            dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
                @Override
                public void OnOKResult(Bundle bundle) {
                    //保存，并返回
                    saveToServer();
                }

                @Override
                public void OnCancelResult(Bundle bundle) {
                    //取消，直接返回
                    cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * With the request at t = 0 and success at 500 ms, closing is posted with a delay of 0 + 1500
     * − 500 = 1000 ms, so the dialog stays up for 1500 ms in total.
     */
    private void onSaveSuccess(){
        long endtime = System.currentTimeMillis();
        if (endtime - starttime > MIN_UPLOAD_TIME){
            dialog.dismiss();
            Intent intent = new Intent();
            intent.putExtra("summary",summary);
            setResult(Activity.RESULT_OK,intent);
            finish();
        }else{
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("summary",summary);
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                }
            },starttime + MIN_UPLOAD_TIME - endtime);
        }
    }

    /**
     * Only dismisses and toasts, leaving the text in place so the user can save again.
     */
    private void onSaveFailure(){
        dialog.dismiss();
        showToast("保存失败");
    }
}
