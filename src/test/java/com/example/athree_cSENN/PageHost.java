package com.example.athree_cSENN;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioTrack;

import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the page and its host for the module: an Activity with the permissions granted, a mic fed
 * with a 1 kHz tone at real time, and a record of what reaches the AudioTracks.
 */
class PageHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final cSENNWXModule module = new cSENNWXModule();
    /** Each callback's answer, as "name keep: json" or "name once: json". */
    final List<String> answers = new CopyOnWriteArrayList<>();
    /** Peak of the tone fed to the mic; 0 is silence. */
    volatile double amplitude = 1000;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    PageHost() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        module.mWXSDKInstance = new WXSDKInstance(activity);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 20L / 640);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i + 1 < size; i += 2, position++) {
                    short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 1000 * position / 16000));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
    }

    JSCallback callback(String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                answers.add(name + " once: " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers.add(name + " keep: " + data);
            }
        };
    }

    /** What reached the tracks during the next ms milliseconds, once frames in flight are in. */
    byte[] playedDuring(long ms) throws InterruptedException {
        Thread.sleep(60);
        take();
        Thread.sleep(ms);
        return take();
    }

    byte[] take() {
        synchronized (played) {
            byte[] bytes = played.toByteArray();
            played.reset();
            return bytes;
        }
    }

    /** Waits up to two seconds for the answers to reach count. */
    List<String> awaitAnswers(int count) throws InterruptedException {
        for (int i = 0; i < 200 && answers.size() < count; i++) {
            Thread.sleep(10);
        }
        return answers;
    }

    /** count band gains of gain dB, as a page passes them to EQOpen. */
    static JSONArray gains(double gain, int count) {
        JSONArray gains = new JSONArray();
        for (int i = 0; i < count; i++) {
            gains.add(gain);
        }
        return gains;
    }

    /** The left and right volume of the module's live track. */
    String liveVolumes() {
        AudioTrack track = ReflectionHelpers.getField(module, "tracker");
        return ReflectionHelpers.getField(track, "mLeftVolume") + "," + ReflectionHelpers.getField(track, "mRightVolume");
    }

    /** The peak of the left and of the right channel of 16-bit stereo. */
    static int[] peaks(byte[] stereo) {
        short[] samples = new short[stereo.length / 2];
        ByteBuffer.wrap(stereo).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int[] peaks = new int[2];
        for (int i = 0; i < samples.length; i++) {
            peaks[i % 2] = Math.max(peaks[i % 2], Math.abs(samples[i]));
        }
        return peaks;
    }
}
