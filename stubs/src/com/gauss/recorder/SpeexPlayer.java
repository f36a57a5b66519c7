package com.gauss.recorder;

import android.os.Handler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Speex audio player (an audio device): there is no decoder or speaker here.
 * startPlay() runs while the clip's file is read through on the given handler's thread, then the
 * clip counts as played; no sound is made.
 */
public class SpeexPlayer {

    private final String mPath;
    private final Handler mHandler;
    private volatile boolean mRunning;

    public SpeexPlayer(String path, Handler handler) {
        mPath = path;
        mHandler = handler;
    }

    public void startPlay() {
        mRunning = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try (InputStream in = new FileInputStream(mPath)) {
                    while (mRunning && in.read(buffer) > 0) {
                        // the frames would go to the decoder here
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mRunning = false;
            }
        });
    }

    public void stopPlay() {
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }
}
