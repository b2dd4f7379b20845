package com.zlw.main.recorderlib.recorder.listener;

/**
 * 说明:录音数据回调
 */
public interface RecordDataListener {
    /**
     * Receives each 16-bit PCM frame of recorded audio as raw bytes.
     */
    void onData(byte[] data);
}
