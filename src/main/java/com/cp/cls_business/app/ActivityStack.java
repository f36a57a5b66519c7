/*
 * Tracks which activity is in front and the earlier ones under it, fed by the static lifecycle
 * hooks onCreate, onResume, onPause and onDestroy on one shared instance. open pushes the old top
 * only when a different activity arrives, and close pops back only when the closing activity is
 * the current top. requireLogin, gotoActivity and exit all act on that top activity.
 */
package com.cp.cls_business.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cp.cls_business.app.base.BaseActivity;

import java.util.Stack;

public class ActivityStack {
    private static final String TAG = ActivityStack.class.getSimpleName();
    
    /**
     * Earlier top activities, most recent last; the current top is held apart in mTopActivity.
     */
    private Stack<Activity> mStack;
    /**
     * Null when nothing is tracked; close ends here once the stack is empty.
     */
    private Activity mTopActivity;
    
    private static ActivityStack mInstance;
    
    private String mAction;
    
    public static ActivityStack getInstance() {
        if (mInstance == null) {
            synchronized (ActivityStack.class) {
                if (mInstance == null) {
                    mInstance = new ActivityStack();
                }
            }
        }
        return mInstance;
    }
    
    private ActivityStack() {
        mStack = new Stack<Activity>();
        mTopActivity = null;
    }
    
    /**
     * Opening the current top again does not push it, so the onCreate and onResume pair for one
     * activity counts once. Example: A opens, so top is A and the stack is []; B opens, so the
     * stack is [A] and top is B; B opens again and nothing changes.
     */
    public void open(Activity activity) {
        if (mTopActivity != null && activity != mTopActivity) {
            mStack.push(mTopActivity);
        }
        mTopActivity = activity;
        if (mTopActivity instanceof MainActivity) {
            if (!TextUtils.isEmpty(mAction)) {
                mAction = null;
            }
        }
    }
    
    /**
     * Closing an activity that is not the top is ignored. Example: with top B and stack [A],
     * close(A) changes nothing and A stays in the stack.
     */
    public void close(Activity activity) {
        if (mTopActivity == activity) {
            if (mStack.size() > 0) {
                mTopActivity = mStack.pop();
            } else {
                mTopActivity = null;
            }
        }
    }
    
    public void requireLogin(final Class<? extends Activity> cls) {
        requireLogin(cls, false);
    }
    
    /**
     * Asks for login only when the top is the sole tracked activity. On success it starts cls with
     * the "first" extra and finishes; on error it only finishes. In every other case the top is
     * simply finished.
     */
    public void requireLogin(final Class<? extends Activity> cls, final boolean first) {
        if (MyApplication.isDeBug) {
            Log.e(TAG, "requireLogin");
        }
        if (mTopActivity != null) {
            if (mStack.size() == 0 && mTopActivity instanceof BaseActivity) {
                if (MyApplication.isDeBug) {
                    Log.e(TAG, "require login: " + mTopActivity.getClass().getName());
                }
                // Captured because close below replaces mTopActivity before the listener runs.
                final Activity tmpActivity = mTopActivity;
                ((BaseActivity) mTopActivity).requireLogin(new BaseActivity.OnLoginListener() {

                    @Override
                    public void onLoginSuccess(int code) {
                        Intent intent = new Intent(tmpActivity, cls);
                        intent.putExtra("first", first);
                        tmpActivity.startActivity(intent);
                        tmpActivity.finish();
                    }

                    @Override
                    public void onLoginError() {
                        tmpActivity.finish();
                    }
                });
            } else if (mStack.size() == 0 && mTopActivity instanceof MainActivity) {
                final Activity tmpActivity = mTopActivity;
                ((MainActivity) tmpActivity).requireLogin(new BaseActivity.OnLoginListener() {

                    @Override
                    public void onLoginSuccess(int code) {
                        Intent intent = new Intent(tmpActivity, cls);
                        intent.putExtra("first", first);
                        tmpActivity.startActivity(intent);
                        tmpActivity.finish();
                    }

                    @Override
                    public void onLoginError() {
                        tmpActivity.finish();
                    }
                });
            } else {
                mTopActivity.finish();
            }
            // Pops at once instead of waiting for onPause or onDestroy. Their later close is then
            // ignored unless that activity has become the top again.
            close(mTopActivity);
        }
    }
    
    public void gotoActivity(Class<? extends Activity> cls) {
        if (mTopActivity != null) {
            Intent intent = new Intent(mTopActivity, cls);
            mTopActivity.startActivity(intent);
        }
    }
    
    /**
     * Each pass finishes the top and pops the next one, ending when the stack is empty and the top
     * is null. An activity pushed twice is finished twice.
     */
    public void exit() {
        while (mTopActivity != null) {
            mTopActivity.finish();
            close(mTopActivity);
        }
    }
    
    public static void onCreate(Activity activity) {
        getInstance().open(activity);
        if (MyApplication.isDeBug) {
            Log.e(TAG, "onCreate: " + activity.getClass().getName());
        }
    }
    
    public static void onResume(Activity activity) {
        getInstance().open(activity);
        if (MyApplication.isDeBug) {
            Log.e(TAG, "onResume: " + activity.getClass().getName());
        }
    }
    
    /**
     * Pausing already pops the top. So when A starts B, A's onPause leaves the top null with an
     * empty stack, and B's onCreate makes B the top with nothing beneath it. This is why
     * requireLogin's empty-stack branches are the usual path.
     */
    public static void onPause(Activity activity) {
        getInstance().close(activity);
        if (MyApplication.isDeBug) {
            // mInstance is non-null here because getInstance ran above.
            Log.e(TAG, "stack size :" + mInstance.mStack.size());
            Log.e(TAG, "onPause: " + activity.getClass().getName());
        }
    }
    
    public static void onDestroy(Activity activity) {
        getInstance().close(activity);
        if (MyApplication.isDeBug) {
            Log.e(TAG, "onDestory: " + activity.getClass().getName());
        }
    }
    
    public static Activity getTopActivity() {
        return getInstance().mTopActivity;
    }

    /**
     * Returns the live stack, so changes made by callers alter the tracking.
     */
    public Stack<Activity> getActivityStack() {
        return mStack;
    }
    
    /**
     * Drops all tracking without finishing any activity, unlike exit.
     */
    public void clear() {
        if (mStack != null) {
            mStack.clear();
            mTopActivity = null;
        }
    }
}
