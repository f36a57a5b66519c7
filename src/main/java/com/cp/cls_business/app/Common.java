/*
 * Central configuration: the server address, local storage paths, a table mapping API names to
 * paths, and hooks installed into the HTTP library. init sets three things: a JSON filter that
 * catches code 502 responses and sends the user to login or to company verification, a URL filter
 * that prefixes relative paths with the host, and the API table entries. Every reaction works on
 * ActivityStack's top activity, so it does nothing while no activity is tracked. getURL returns
 * null until init has run.
 */
package com.cp.cls_business.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.http.URLFilter;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.app.user.CompanyInfoActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.login.LoginActivity;
import com.cp.cls_business.app.user.login.MainRegisterActivity;
import com.cp.cls_business.app.user.login.RegisterActivity;
import com.cp.cls_business.app.user.login.SalesRegisterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Common {
    
    private static final String TAG = "Common";

    public static class API {
        
        /**
         * The "cls.domain" system property overrides the built-in fallback.
         */
        public static final String DOMAIN = System.getProperty("cls.domain", "203.0.113.10");
        
        public static final String HOST = "http://" + DOMAIN + ":9091/cls-web-interface";
        public static final String STATIC_HOST = HOST;
        public static final String LOGIN_PATH = "/login";
    }
    
    public static class Config {
        /**
         * VERSION_CODE is a compile-time constant, so this forward reference is inlined and gives
         * "seller-230".
         */
        public static final String DBNAME = "seller-" + Common.Config.VERSION_CODE;
        public static final int VERSION_CODE = 230;
        public static final String VERSION = "2.3.0";
        /**
         * Read once, when the class is initialised. Each path ends with "/", so a root of
         * "/sdcard/" gives FILE_ROOT "/sdcard/seller/" and CACHE_ROOT "/sdcard/seller/cache/".
         * Nothing here creates the directories.
         */
        private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        public static final String FILE_ROOT = SDCARD_ROOT + "seller/";
        public static final String CACHE_ROOT = FILE_ROOT + "cache/";
        public static final String AUDIO_ROOT = FILE_ROOT + "audio/";
        public static final String IMG_ROOT = FILE_ROOT + "images/";
    }
    
    public static final String IP = API.DOMAIN;
    /**
     * Same host and path as HOST but without the scheme.
     */
    public static final String IPPORT = API.DOMAIN + ":9091" + "/cls-web-interface";
    public static final String getCacheDir() {
        return Config.CACHE_ROOT;
    }
    
    /**
     * Filled by initAPIs. It is a plain, unsynchronised HashMap, and putting an existing key again
     * overwrites it.
     */
    public static final Map<String, String> APIs = new HashMap<String, String>();
    
    /**
     * Returns null for an unknown name or before init. A found value is a relative path that the
     * URL filter later makes absolute.
     */
    public static String getURL(String name) {
        return APIs.get(name);
    }
    
    public static String getCommonURL(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = API.STATIC_HOST + url;
        }
        return url;
    }
    
    /**
     * Calling this again reinstalls both filters and re-puts the same entries, so the table gets
     * no duplicates.
     */
    public static void init() {
        initJSONFilter();
        initURLFilter();
        initAPIs();
    }
    
    public static void initJSONFilter() {
        // Returns false only for a JSONObject whose code is 502, after sending the user on.
        // Arrays, strings and every other object pass with true.
        BaseJSONHandler.JSONFilter fiter = new BaseJSONHandler.JSONFilter() {
            
            @Override
            public boolean filter(JSONArray res) {
                return true;
            }
            
            @Override
            public boolean filter(JSONObject res) {
                try {
                    // A missing "code" field, or a missing "msg" on a 502, throws JSONException.
                    // That is printed and the response passes with true, with no redirect.
                    int code = res.getInt("code");
                    if (code == 502) {
                        // A case-sensitive substring test: any 502 message containing "limit"
                        // opens the company verification dialog, and any other 502 goes to login.
                        if (res.getString("msg").indexOf("limit") != -1) {
                            setCompanyInfo();
                        } else {
                            onRelogin();
                        }
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
            
            @Override
            public boolean filter(String res) {
                return true;
            }
        };
        BaseJSONHandler.setFilter(fiter);
    }
    
    public static void onSessionTimeout() {
        // Logout runs first, so the session is cleared even when no dialog follows.
        UserCenter.getInstance().logout();
        final Activity activity = ActivityStack.getTopActivity();
        if (activity != null) {
            // No prompt is shown on the welcome, splash, login or registration screens.
            if (activity instanceof WelcomeActivity || activity instanceof SplashActivity
                    || activity instanceof LoginActivity || activity instanceof MainRegisterActivity
                    || activity instanceof SalesRegisterActivity || activity instanceof RegisterActivity) {
                // do nothing
            } else {
                final CommonDialog dialog = new CommonDialog(activity);
                dialog.setTitle("会话失效");
                dialog.setMessage("重新去登录？");
                // The dialog cannot be cancelled and does not auto-hide, so each button handler
                // dismisses it itself.
                dialog.setCancelable(false);
                dialog.setCancelText("退出");
                dialog.setAutoHide(false);
                dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
                    
                    @Override
                    public void OnOKResult(Bundle arg) {
                        dialog.dismiss();
                        // Login is requested with MainActivity as the screen to open after a
                        // successful login.
                        ActivityStack.getInstance().requireLogin(MainActivity.class);
                    }
                    
                    @Override
                    public void OnCancelResult(Bundle arg) {
                        dialog.dismiss();
                        // Cancelling finishes every tracked activity.
                        ActivityStack.getInstance().exit();
                    }
                });
                dialog.show();
            }
        }
    }
    
    public static void onRelogin() {
        Activity activity = ActivityStack.getTopActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, LoginActivity.class);
            // Passes the class name of the screen being left, then finishes that screen.
            // ActivityStack itself is updated by the lifecycle hooks.
            intent.putExtra("activity", activity.getClass().getName());
            activity.startActivity(intent);
            activity.finish();
        }
    }
    
    public static void setCompanyInfo() {
        final Activity activity = ActivityStack.getTopActivity();
        if (activity != null) {
            final CommonDialog dialog = new CommonDialog(activity);
            dialog.setTitle("验证信息");
            dialog.setMessage("公司信息还没通过验证。");
            dialog.setCancelText("取消");
            // && binds tighter than ||, so this reads: type 3, or type 0 with an empty company
            // name. Example: type 0 with a company name shows only the cancel button.
            if (UserCenter.getInstance().getUserInfo().getType() == 3
                    || UserCenter.getInstance().getUserInfo().getType() == 0 && TextUtils.isEmpty(UserCenter.getInstance().getUserInfo().getCompanyName())) {
                dialog.setOKText("去验证");
                dialog.setOkEnabled(true);
            } else {
                dialog.setShowOKButton(false);
            }
            dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
                
                @Override
                public void OnOKResult(Bundle arg) {
                    dialog.dismiss();
                    // On MainActivity this goes through requireLogin with first set to true.
                    // Elsewhere CompanyInfoActivity is opened on top of the current screen.
                    if (activity instanceof MainActivity) {
                        ActivityStack.getInstance().requireLogin(MainActivity.class, true);
                    } else {
                        ActivityStack.getInstance().gotoActivity(CompanyInfoActivity.class);
                    }
                }
                
                @Override
                public void OnCancelResult(Bundle arg) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
    
    public static void initURLFilter() {
        // Every request URL passes through getCommonURL, so the paths in the API table are
        // resolved against STATIC_HOST.
        URLFilter filter = new URLFilter() {
            
            @Override
            public String filter(String url) {
                return getCommonURL(url);
            }
        };
        HttpUtils.setURLFilter(filter);
    }
    
    /**
     * Keys are the names callers pass to getURL, and values are relative paths. Each key is
     * registered once here.
     */
    public static void initAPIs() {
        
        // register
        APIs.put("register_send_sms", "/rest/signin/vldsms.rest");
        APIs.put("register", "/rest/signin/slr.rest");
        APIs.put("reset_password_send_sms", "/rest/signin/vldsmsUnlimited.rest");
        APIs.put("reset_password", "/rest/signin/slrPwd.rest");
        APIs.put("set_company_info", "/rest/signin/com.rest");
        
        // login
        APIs.put("login", "/rest/login/slr.rest");
        APIs.put("upload_avatar", "/rest/upload/portrait.rest");
        
        // request
        APIs.put("get_requests", "/rest/rqm/query.rest");
        APIs.put("grab_request", "/rest/rqm/scramble.rest");
        
        // chat
        APIs.put("chat", "/rest/chat/chat.rest");
        APIs.put("check_category", "/rest/sc/cacheId.rest");
        APIs.put("get_categorys", "/rest/sc/query.rest");
        APIs.put("get_notices", "/rest/notice/queryNotice.rest");
        APIs.put("get_chat_one", "/rest/chat/queryOne.rest");
        APIs.put("get_unread", "/rest/chat/queryUnread.rest");
        APIs.put("get_comments", "/rest/comment/query.rest");
        APIs.put("feedback", "/rest/feedback/add.rest");
        APIs.put("save_categorys", "/rest/sc/save.rest");
        APIs.put("get_complaints", "/rest/complaint/query.rest");
        APIs.put("add_complaint", "/rest/complaint/add.rest");
        APIs.put("rqmslr", "/rest/rqm/rqmslr.rest");
        
        // service category
        APIs.put("get_slr_service", "/rest/sc/slrService.rest");
        
        // company info
        APIs.put("get_company_info", "/rest/slr/sellerinfo.rest");
        APIs.put("update_summary", "/rest/slr/comProfile.rest");
        
        // Product
        APIs.put("get_product", "/rest/slrpro/query.rest");
        APIs.put("add_product", "/rest/slrpro/addPros.rest");
        APIs.put("update_product", "/rest/slrpro/add.rest");
        APIs.put("del_product", "/rest/slrpro/delete.rest");
        
        // Cake
        APIs.put("get_order_trend", "/rest/slr/rqmslrTotal.rest");
        APIs.put("get_slr_cake", "/rest/slr/slrCake.rest");
        APIs.put("get_best_seller", "/rest/slr/bestseller.rest");
        
        // Chat
        APIs.put("get_chat_record", "/rest/chat/querySlrChat.rest");
        
        // Account
        APIs.put("get_slr_account", "/rest/slr/dept.rest");

        // Main Register
        APIs.put("sale_register", "/rest/signin/slrSale.rest");
        
        // Payment order creation, lookup and deletion.
        APIs.put("add_order", "/rest/payOrder/addOrder.rest");
        APIs.put("get_pay_order", "/rest/payOrder/query.rest");
        APIs.put("delete_order", "/rest/payOrder/delete.rest");
        
        // Tab
        APIs.put("get_main_tab", "/rest/sc/queryFirst.rest");
        
        // Order type
        APIs.put("get_order_type", "/rest/orderType/query.rest");
        
        // Charge
        APIs.put("charge", "/rest/orderType/recharge.rest");
        // Recharge entries under orderType, next to the charge call.
        APIs.put("get_pay_number", "/rest/orderType/addPay.rest");
        APIs.put("get_pay_record", "/rest/orderType/queryPayRecord.rest");
        
        // Update Version
        APIs.put("update_version", "/rest/version/query.rest");
        
        // Nickname
        APIs.put("change_nickname", "/rest/signin/slrNick.rest");
        
        // Withdraw
        APIs.put("get_income", "/rest/balance/query.rest");
        APIs.put("get_balance_record", "/rest/balance/record.rest");
        APIs.put("draw", "/rest/balance/withdraw.rest");
        
        // Pay
        APIs.put("bind_alipay", "/rest/comAlipay/add.rest");
        APIs.put("query_alipay", "/rest/comAlipay/query.rest");
        APIs.put("delete_alipay", "/rest/comAlipay/delete.rest");
        APIs.put("update_pay", "/rest/comAlipay/update.rest");
        APIs.put("exist_pay_password", "/rest/comAlipay/isExist.rest");
        APIs.put("validate_password", "/rest/comAlipay/pay.rest");
        APIs.put("pay_from_balance", "/rest/orderType/addPayByBalance.rest");
        
        // Area
        APIs.put("get_citys", "/rest/city/query.rest");
        
        // News
        APIs.put("add_news", "/rest/news/add.rest");
    }

}
