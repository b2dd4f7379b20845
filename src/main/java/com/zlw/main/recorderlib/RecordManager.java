/*
 * Keeps one live mic recording in a singleton. start spawns a RecordThread, and stop only clears
 * the recordThread field. The thread polls isCurrent, notices it is no longer the live recording,
 * exits and releases its AudioRecord. Each new thread first joins the last stopped one, so a new
 * recording waits until the old one has let go of the mic. Frames are read whole and then routed
 * by the volatile format field on every frame, so a format change applies from the next frame. The
 * ADPCM step index lives on the thread and carries over from one block to the next.
 */
package com.zlw.main.recorderlib;

import android.annotation.SuppressLint;
import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener2;
import com.zlw.main.recorderlib.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records mono frames of 320 samples from the mic on its own thread and hands each one on that
 * thread: format 1 as 16-bit PCM to the RecordDataListener, format 5 as one IMA ADPCM block to the
 * RecordDataListener2.
 */
public class RecordManager {
    private static final String TAG = RecordManager.class.getSimpleName();
    /**
     * One frame is 320 mono samples, or 640 bytes of 16-bit PCM; at RecordConfig's default 16000
     * Hz that is 20 ms of audio.
     */
    private static final int FRAME_SAMPLES = 320;
    /**
     * Quantizer step sizes, indexed 0 to 88 by adpcmIndex, which encodeAdpcm clamps to that range.
     */
    private static final int[] ADPCM_STEPS = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
            66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
            408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
            1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
            7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
            27086, 29794, 32767};
    /**
     * Step-index change for each 3-bit magnitude: codes 0 to 3 lower the index by one, and codes 4
     * to 7 raise it by 2, 4, 6 or 8.
     */
    private static final int[] ADPCM_INDEX_STEPS = {-1, -1, -1, -1, 2, 4, 6, 8};
    private static final RecordManager instance = new RecordManager();

    /**
     * A recording thread reads this only when it starts, so a changed config applies from the next
     * recording.
     */
    private RecordConfig currentConfig = new RecordConfig();
    private volatile RecordDataListener recordDataListener;
    private volatile RecordDataListener2 recordDataListener2;
    /**
     * Volatile and read for every frame in handOn, so calling start(format) during a recording
     * switches the output from the next frame.
     */
    private volatile int format;
    /**
     * The live recording, or null when stopped; it is written and read only under this object's
     * monitor.
     */
    private RecordThread recordThread;
    /**
     * The most recently stopped thread, which the next thread joins before it opens the mic.
     */
    private RecordThread lastThread;

    private RecordManager() {
    }

    public static RecordManager getInstance() {
        return instance;
    }

    /**
     * The recorder hands frames to its listeners and writes no file, so it keeps no context.
     */
    public void init(Application application, boolean showLog) {
    }

    public void changeFormat(RecordConfig.RecordFormat recordFormat) {
        currentConfig.setFormat(recordFormat);
    }

    public RecordConfig getRecordConfig() {
        return currentConfig;
    }

    public void changeRecordConfig(RecordConfig recordConfig) {
        currentConfig = recordConfig;
    }

    public void setRecordDataListener(RecordDataListener recordDataListener) {
        this.recordDataListener = recordDataListener;
    }

    public void setRecordDataListener2(RecordDataListener2 recordDataListener2) {
        this.recordDataListener2 = recordDataListener2;
    }

    /**
     * 1: 16-bit PCM, 5: IMA ADPCM. While recording, only the format of the running recording
     * changes.
     */
    public synchronized void start(int format) {
        // Set before the check, so a call made while recording only switches the format.
        this.format = format;
        if (recordThread == null) {
            recordThread = new RecordThread(lastThread);
            recordThread.start();
        }
    }

    /**
     * Ends the recording without waiting for its thread, so a listener may call it.
     */
    public synchronized void stop() {
        if (recordThread != null) {
            lastThread = recordThread;
            // Clearing the field is the stop signal: the thread's isCurrent checks turn false, it
            // leaves its loops after the current read, and it releases the mic.
            recordThread = null;
        }
    }

    /**
     * Synchronized so the recording thread sees the field as start and stop last wrote it.
     */
    private synchronized boolean isCurrent(RecordThread thread) {
        return recordThread == thread;
    }

    private class RecordThread extends Thread {
        private final Thread previous;
        /**
         * Starts at 0 for each recording and persists across blocks, so each block header carries
         * the index in force when that block begins.
         */
        private int adpcmIndex;

        RecordThread(Thread previous) {
            this.previous = previous;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            try {
                // A restart records only once the stopped recording has released the mic.
                if (previous != null) {
                    previous.join();
                }
            } catch (InterruptedException e) {
                // Interrupted while waiting: no AudioRecord has been made yet, so there is nothing
                // to release.
                return;
            }
            int sampleRate = currentConfig.getSampleRate();
            int encoding = currentConfig.getEncodingConfig();
            // The buffer holds at least one whole 640-byte frame, even when the reported minimum
            // is smaller.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, encoding), FRAME_SAMPLES * 2);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, encoding, bufferSize);
            try {
                audioRecord.startRecording();
                while (isCurrent(this)) {
                    byte[] frame = new byte[FRAME_SAMPLES * 2];
                    int read = 0;
                    // Short reads add up until the frame is full; a stop ends this inner loop
                    // early.
                    while (read < frame.length && isCurrent(this)) {
                        int n = audioRecord.read(frame, read, frame.length - read);
                        // A negative result is an error code; returning here still runs the
                        // finally block below.
                        if (n < 0) {
                            Logger.e(TAG, "read error: %d", n);
                            return;
                        }
                        read += n;
                    }
                    // A frame cut short by a stop, or completed after one, is dropped rather than
                    // handed on.
                    if (read == frame.length && isCurrent(this)) {
                        handOn(frame);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "record error: %s", e);
            } finally {
                // This runs on every exit, and the thread ends only after it, so a successor's
                // join returns once the mic is free.
                audioRecord.release();
            }
        }

        private void handOn(byte[] frame) {
            // Each volatile field is read once, so the null check and the call use the same
            // listener even if a setter runs in between.
            RecordDataListener listener = recordDataListener;
            RecordDataListener2 listener2 = recordDataListener2;
            // Any other format, or a missing listener for the chosen format, drops the frame.
            if (format == 1 && listener != null) {
                listener.onData(frame);
            } else if (format == 5 && listener2 != null) {
                listener2.onData(encodeAdpcm(frame));
            }
        }

        /**
         * One block: the first sample (int16 little-endian), the step index and a zero byte, then
         * the other samples as 4-bit codes, two to a byte, low nibble first.
         */
        private byte[] encodeAdpcm(byte[] pcm) {
            short[] samples = new short[FRAME_SAMPLES];
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            // 4 header bytes plus 160 bytes of nibbles gives 164 bytes for 320 samples.
            byte[] block = new byte[4 + FRAME_SAMPLES / 2];
            // Sample 0 is stored verbatim and seeds the predictor, so the loop codes samples 1 to
            // 319.
            int predicted = samples[0];
            block[0] = pcm[0];
            block[1] = pcm[1];
            // Byte 2 holds the step index in force at the start of the block; byte 3 stays zero.
            block[2] = (byte) adpcmIndex;
            for (int i = 1; i < FRAME_SAMPLES; i++) {
                int step = ADPCM_STEPS[adpcmIndex];
                int diff = samples[i] - predicted;
                // Bit 8 of the code is the sign; bits 4, 2 and 1 hold the magnitude.
                int code = diff < 0 ? 8 : 0;
                diff = Math.abs(diff);
                // delta starts at step/8, and the loop tests diff against step, step/2 and step/4,
                // setting a bit and adding that part to delta each time. Example at index 0 (step
                // 7) with diff 20: 20 ≥ 7 sets 4 (diff 13, delta 7), 13 ≥ 3 sets 2 (diff 10, delta
                // 10), and 10 ≥ 1 sets 1 (delta 11). The result is code 7, the predictor rises by
                // 11 and the index moves to 8.
                int delta = step >> 3;
                for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                    if (diff >= step) {
                        code |= bit;
                        diff -= step;
                        delta += step;
                    }
                }
                // The predictor follows the quantized delta, not the true sample, so it matches
                // what the codes themselves reconstruct.
                predicted += (code & 8) != 0 ? -delta : delta;
                predicted = Math.max(-32768, Math.min(32767, predicted));
                // Clamping keeps the next lookup inside ADPCM_STEPS.
                adpcmIndex = Math.max(0, Math.min(88, adpcmIndex + ADPCM_INDEX_STEPS[code & 7]));
                // The code for sample i goes to nibble i-1: sample 1 fills the low nibble of byte
                // 4 and sample 2 its high nibble. The 319 codes leave the last byte's high nibble
                // zero. OR works here because the array starts zeroed.
                block[4 + (i - 1) / 2] |= (byte) ((i - 1) % 2 == 0 ? code : code << 4);
            }
            return block;
        }
    }
}
