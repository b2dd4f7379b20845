/*
 * Single-method callback that receives recorded audio data as raw bytes.
 */
package com.zlw.main.recorderlib.recorder.listener;

/**
 * 说明:录音数据回调
 */
public interface RecordDataListener2 {
    void onData(byte[] data);
}
