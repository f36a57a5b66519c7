package com.cp.cls_business.app.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.cp.cls_business.app.ActivityStack;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.login.LoginActivity;

/**
 * Base of the app's screens: keeps ActivityStack in step with the lifecycle, asks for a login
 * (request 1, as MainActivity does) and shows one reused toast.
 */
public class BaseActivity extends FragmentActivity {

    public interface OnLoginListener {
        void onLoginSuccess(int code);

        void onLoginError();
    }

    private OnLoginListener mListener;
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStack.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityStack.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.onDestroy(this);
    }

    public void requireLogin(OnLoginListener listener) {
        mListener = listener;
        if (UserCenter.getInstance().isLogin()) {
            mListener.onLoginSuccess(0);
        } else {
            startActivityForResult(new Intent(this, LoginActivity.class), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && mListener != null) {
            if (UserCenter.getInstance().isLogin())
                mListener.onLoginSuccess(resultCode);
            else
                mListener.onLoginError();
        }
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void showToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        mToast.show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }
}
