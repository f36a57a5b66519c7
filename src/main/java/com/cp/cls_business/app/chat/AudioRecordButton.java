package com.cp.cls_business.app.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.cp.cls_business.app.Common;
import com.gauss.recorder.SpeexRecorder;

import java.io.File;
import java.util.UUID;

/**
 * Press and hold to record a voice clip (.spx under Common.Config.AUDIO_ROOT); on release the
 * listener gets the length in seconds and the file path.
 */
public class AudioRecordButton extends Button {

    private AudioFinishRecorderListener mListener;
    private SpeexRecorder mRecorder;
    private String mPath;
    private long mStart;

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("按住 说话");
    }

    public interface AudioFinishRecorderListener {
        void onFinish(float seconds, String filePath);
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        mListener = listener;
    }

    /**
     * Called when the chat closes: stops a running recording and drops the listener.
     */
    public void setEmptyManagerListener() {
        mListener = null;
        stop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mRecorder != null) {
                    float seconds = stop();
                    if (mListener != null) {
                        mListener.onFinish(seconds, mPath);
                    }
                }
                break;
        }
        return true;
    }

    private void start() {
        new File(Common.Config.AUDIO_ROOT).mkdirs();
        mPath = Common.Config.AUDIO_ROOT + UUID.randomUUID().toString() + ".spx";
        mRecorder = new SpeexRecorder(mPath);
        mRecorder.setRecording(true);
        new Thread(mRecorder).start();
        mStart = System.currentTimeMillis();
        setText("松开 结束");
    }

    private float stop() {
        if (mRecorder == null) {
            return 0;
        }
        mRecorder.setRecording(false);
        mRecorder = null;
        setText("按住 说话");
        return (System.currentTimeMillis() - mStart) / 1000f;
    }
}
