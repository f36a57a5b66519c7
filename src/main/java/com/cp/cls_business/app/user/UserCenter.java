/*
 * Keeps the signed-in seller's session token and profile, persists both through the key DAO, and
 * mirrors the token as a JSESSIONID cookie into both the HTTP cookie store and the WebView cookie
 * manager. The single instance loads stored state in its constructor, so the cookies match the
 * stored login as soon as getInstance first returns. login and logout move the token, the push
 * alias and the stored records together, and the listener hears onLogin and onUserCenterChange
 * events. Profile and token are stored under separate keys and saved by separate calls.
 */
package com.cp.cls_business.app.user;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.jpush.android.api.JPushInterface;

import com.cp.base.db.Key;
import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import org.json.JSONObject;

public class UserCenter {

    public static final String USER_INFO_KEY = "usercenter_user_info";
    public static final String TOKEN_KEY = "usercenter_token";
    public static final String SESSION_COOKIE_NAME = "JSESSIONID";
    private static final String TAG = "UserCenter";
    private static UserCenter sInstance;
    /**
     * Registered with HttpUtils in the constructor; later clear and addCookie calls here edit that
     * same store object.
     */
    private PersistentCookieStore mCookieStore;
    private OnUserCenterChangeListener mListener;
    private UserInfo mUserInfo = new UserInfo();
    /**
     * True once a non-empty token is set through setToken or a stored token is found by load; sync
     * and load use it to choose between writing and clearing cookies.
     */
    private boolean bLogin = false;
    private String mToken = "";

    public UserCenter() {
        mCookieStore = new PersistentCookieStore(MyApplication.getInstance());
        HttpUtils.setCookieStore(mCookieStore);
        load();
    }

    public static synchronized UserCenter getInstance() {
        if (sInstance == null) {
            sInstance = new UserCenter();
        }
        return sInstance;
    }

    /**
     * Re-applies cookies from the current login flag: logged in writes the token cookie and
     * notifies the listener through setCookie, logged out wipes both cookie stores.
     */
    public static synchronized void sync() {
        UserCenter user = getInstance();
        if (user.isLogin()) {
            user.setCookie();
        } else {
            user.clearCookie();
        }
    }

    public void load() {
        Key key = MyApplication.getKeyDao().load(UserCenter.USER_INFO_KEY);
        if (key != null) {
            // A stored profile that no longer parses is wiped and the cleared profile written
            // back, so the next load finds an empty profile instead of the same unreadable JSON.
            UserInfo info = UserInfo.fromJSON(key.getValue());
            if (info != null) {
                mUserInfo.attach(info);
            } else {
                clearUserInfo();
            }
        }
        key = MyApplication.getKeyDao().load(UserCenter.TOKEN_KEY);
        if (key != null) {
            mToken = key.getValue();
            // A stored, non-null token value marks the user logged in; save only ever writes
            // non-empty tokens.
            if (mToken != null) {
                bLogin = true;
            }
        }

        if (bLogin) {
            setCookie();
        } else {
            clearCookie();
        }

    }

    public void setAsyncHttpCookie() {
        cz.msebera.android.httpclient.cookie.Cookie cookie;
        // Clearing first leaves the session cookie as the only entry in the store, replacing any
        // earlier token.
        mCookieStore.clear();
        cookie = new BasicClientCookie(SESSION_COOKIE_NAME, getToken());
        ((BasicClientCookie) cookie).setDomain(Common.API.DOMAIN);
        mCookieStore.addCookie(cookie);
    }

    public void setWebViewCookie() {
        // CookieSyncManager must be created before its getInstance is called; the sync at the end
        // flushes the new cookie.
        CookieSyncManager.createInstance(MyApplication.getInstance());
        CookieManager cookieManager = CookieManager.getInstance();
        // With token abc the value becomes JSESSIONID=abc;domain= followed by Common.API.DOMAIN,
        // and it is set against Common.API.HOST.
        String cookieValue = UserCenter.SESSION_COOKIE_NAME + "=" + getToken() + ";" + "domain=" + Common.API.DOMAIN;
        cookieManager.setCookie(Common.API.HOST, cookieValue);
        CookieSyncManager.getInstance().sync();
    }

    public void setCookie() {
        setWebViewCookie();
        setAsyncHttpCookie();
        // Only the set path notifies the listener; clearCookie never does.
        if (mListener != null) {
            mListener.onUserCenterChange(this);
        }
    }

    public void clearCookie() {
        mCookieStore.clear();
        CookieSyncManager.createInstance(MyApplication.getInstance());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    public boolean isLogin() {
        return bLogin;
    }

    public void login(String token) {
        setToken(token);
        // A null or empty token leaves bLogin false after setToken, so the else branch wipes
        // stored state instead of logging in.
        if (bLogin) {
            if (JPushInterface.isPushStopped(MyApplication.getInstance())) {
                JPushInterface.resumePush(MyApplication.getInstance());
                if (MyApplication.isDeBug)
                    Log.e(TAG, "jpush resume");
            }
            // The alias is built from the phone in the profile held at this moment, so the profile
            // has to be filled by setUserInfo before login for the alias to carry a phone.
            JPushInterface.setAlias(MyApplication.getInstance(), "seller_" + mUserInfo.getPhone
                    (), null);
            // Persists the token only; the profile is written separately by setUserInfo or
            // clearUserInfo.
            save();
            if (mListener != null) {
                mListener.onLogin(this);
            }
        } else {
            clear();
        }
    }

    public void logout() {
        clear();   //保存了 USER_INFO_KEY
        // clear has already dropped bLogin, so sync takes its clearing branch.
        sync(); //清空COOKIE
        JPushInterface.setAlias(MyApplication.getInstance(), "", null);
    }

    public void save() {
        // An empty token is never written, which leaves any previously stored token row untouched.
        if (!TextUtils.isEmpty(mToken)) {
            Key key = new Key(TOKEN_KEY, mToken, System.currentTimeMillis());
            MyApplication.getKeyDao().insertOrReplace(key);
        }
    }

    /**
     * Removes the stored token row and resets memory so isLogin is false until the next setToken;
     * the profile is emptied and that empty profile saved.
     */
    public void clear() {
        MyApplication.getKeyDao().deleteByKey(TOKEN_KEY);
        clearUserInfo();
        bLogin = false;
        mToken = "";
    }

    public void saveUserInfo() {
        if (mUserInfo != null) {
            Key key = new Key(USER_INFO_KEY, mUserInfo.toJSON());
            MyApplication.getKeyDao().insertOrReplace(key);
        }
    }

    public void clearUserInfo() {
        mUserInfo.clear();
        saveUserInfo();
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * Account, password and the login response fields are merged into the held profile object,
     * which is then persisted under USER_INFO_KEY.
     */
    public void setUserInfo(String account, String password, JSONObject res) {
        mUserInfo.setAccount(account);
        mUserInfo.setPassword(password);
        mUserInfo.fromLogin(res);
        saveUserInfo();
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
        // For example, a token of "" or null sets bLogin false, while "abc" sets it true.
        if (mToken != null && !mToken.isEmpty()) {
            bLogin = true;
        } else {
            bLogin = false;
        }
    }

    public void setOnUserCenterChangeListener(OnUserCenterChangeListener listener) {
        mListener = listener;
        // A listener registered late still receives the current state at once.
        notifyUserChange();
    }

    public void notifyUserChange() {
        if (mListener != null) {
            mListener.onUserCenterChange(this);
        }
    }

    public interface OnUserCenterChangeListener {
        void onLogin(UserCenter userCenter);

        void onUserCenterChange(UserCenter userCenter);
    }
}
