package com.gauss.recorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the Speex audio recorder (microphone and codec, a device): there is no microphone
 * or encoder here. run() creates the clip file and, while recording is on, writes one silent
 * frame every 20 ms to it.
 */
public class SpeexRecorder implements Runnable {

    private final String mPath;
    private volatile boolean mRecording;

    public SpeexRecorder(String path) {
        mPath = path;
    }

    public void setRecording(boolean recording) {
        mRecording = recording;
    }

    @Override
    public void run() {
        byte[] frame = new byte[20];
        try (OutputStream out = new FileOutputStream(mPath)) {
            while (mRecording) {
                out.write(frame);
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
