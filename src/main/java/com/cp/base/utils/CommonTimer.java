/*
 * Calls the subclass's refresh() at a fixed period on the thread that owns mHandler. A
 * java.util.Timer runs a TimerTask on its own background thread, and that task only posts a
 * REFRESH message, which the handler turns into a call to refresh(). Because the Handler is built
 * with its no-argument constructor, the instance must be created on a thread that has a Looper.
 */
package com.cp.base.utils;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CommonTimer {
    private Timer mTimer;
    private TimerTask mTimerTask;
    private Handler mHandler;

    private long mDelay;
    private long mPeriod;

    public static final int REFRESH = 0x1;

    public abstract void refresh();

    public CommonTimer() {
        // The default is a 1 ms delay and a 1000 ms period.
        this(1L, 1000L);
    }

    public CommonTimer(long delay, long period) {
        this.mDelay = delay;
        this.mPeriod = period;
        this.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;

                switch (what) {
                    case REFRESH:
                        refresh();
                        break;
                }

                super.handleMessage(msg);
            }
        };
    }

    public void start() {
        // start stops any running timer first, so restarting never leaves two running. A cancelled
        // Timer cannot be scheduled again, so a new one is created each time.
        stop();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(REFRESH);
            }
        };

        mTimer = new Timer();
        mTimer.schedule(mTimerTask, mDelay, mPeriod);
    }

    /**
     * It can be called before start or more than once, since null fields are skipped. REFRESH
     * messages that are already queued are not removed.
     */
    public void stop() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }



}
