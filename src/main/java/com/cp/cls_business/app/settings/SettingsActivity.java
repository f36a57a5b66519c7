package com.cp.cls_business.app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cp.base.utils.CacheUtils;
import com.cp.base.utils.CommonUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.ActivityStack;
import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.AboutActivity;
import com.cp.cls_business.app.common.FeedbackActivity;
import com.cp.cls_business.app.common.Version;
import com.cp.cls_business.app.common.VersionUtils;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.login.ResetPasswordActivity;
import com.cp.cls_business.services.VersionService;

/**
 * Settings: change password, feedback, about, update check, cache and log out.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private TextView mCacheSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setText("设置");
        titleBar.setLeftDrawableRes(R.drawable.back);
        titleBar.getLeftBtn().setOnClickListener(this);
        mCacheSize = (TextView) findViewById(R.id.cache_size);
        mCacheSize.setText(CacheUtils.getCacheTotalSize());
        ((TextView) findViewById(R.id.current_version)).setText(CommonUtils.getVersionName(this));
        findViewById(R.id.change_password).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.check_update).setOnClickListener(this);
        findViewById(R.id.clear_cache).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password:
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                intent.putExtra("change_password", true);
                startActivity(intent);
                break;
            case R.id.feedback:
                startActivity(FeedbackActivity.class);
                break;
            case R.id.about:
                startActivity(AboutActivity.class);
                break;
            case R.id.check_update:
                checkUpdate();
                break;
            case R.id.clear_cache:
                CacheUtils.clear();
                mCacheSize.setText(CacheUtils.getCacheTotalSize());
                showToast("缓存已清除");
                break;
            case R.id.logout:
                UserCenter.getInstance().logout();
                sendBroadcast(new Intent(MainActivity.CLOSE_ACTION));
                ActivityStack.getInstance().requireLogin(MainActivity.class);
                break;
            default:
                finish();
                break;
        }
    }

    private void checkUpdate() {
        VersionUtils vu = new VersionUtils();
        vu.setOnCheckListener(new VersionUtils.OnCheckListener() {
            @Override
            public void onCheckSuccess(Version version) {
                if (version.getFlag() == 1) {
                    offer(version);
                } else {
                    showToast("已是最新版本");
                }
            }

            @Override
            public void onCheckFailure() {
                showToast(R.string.network_error);
            }
        });
        vu.check(CommonUtils.getVersionCode(this), CommonUtils.getChannelName(this));
    }

    /** Same offer as VersionService.inquire; the service downloads and notifies. */
    private void offer(final Version version) {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle("有新的版本可更新");
        dialog.setMessage("版本名：" + version.getName() + "\n\n更新摘要：\n\n" + version.getContent());
        dialog.setOKText("下载");
        dialog.setCancelText("取消");
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle result) {
                dialog.dismiss();
                Intent intent = new Intent(SettingsActivity.this, VersionService.class);
                intent.putExtra("name", version.getName());
                intent.putExtra("fileUrl", version.getFileUrl());
                startService(intent);
            }

            @Override
            public void OnCancelResult(Bundle result) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
