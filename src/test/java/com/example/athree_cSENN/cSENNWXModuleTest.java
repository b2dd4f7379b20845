/*
 * Robolectric tests of the module through PageHost, which feeds the mic a 1 kHz tone in real time
 * and collects what reaches the AudioTracks. They cover asset copying and headset broadcasts, the
 * live mic-to-track path with the cSENN gate and EQ gains, frame order and tract's ear volumes.
 * They also cover the recorder's PCM and ADPCM outputs, envSpl levels, headset detection, the
 * volume toast, pure tones, callbacks, lifecycle calls and JniWrap notifications. Because playback
 * runs in real time, tests sleep and measure what played over a window, and they check levels as
 * the peaks of the left and right channels.
 */
package com.example.athree_cSENN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.tencent.AudiodspDemo.JniWrap;
import com.zlw.main.recorderlib.RecordManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class cSENNWXModuleTest {
    private PageHost host;
    private cSENNWXModule module;

    /**
     * Each test gets a fresh PageHost, with its own Activity, tone source and track listener.
     */
    @Before
    public void setUp() {
        host = new PageHost();
        module = host.module;
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stops any recording so the RecordManager singleton, which all tests share, starts the
        // next test idle; the sleep gives its thread time to leave.
        module.closeMic(null);
        Thread.sleep(50);
    }

    @Test
    public void initSdkCopiesMissingAssetsAndReportsHeadsetPlugs() throws Exception {
        File dir = new File(host.activity.getFilesDir(), "cSENN_athree");
        dir.mkdirs();
        // A json already in the folder must survive initSdk, while the absent bin file gets
        // copied.
        Files.write(new File(dir, "cSENN_finetuned.json").toPath(), "mine".getBytes());
        module.initSdk(host.callback("head"));
        assertTrue(new File(dir, "cSENN_finetuned.bin").length() > 0);
        assertEquals("mine", new String(Files.readAllBytes(new File(dir, "cSENN_finetuned.json").toPath())));

        host.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // A plug without a state extra produces no answer, as the two-item list below shows.
        host.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        host.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("head keep: {\"isHeadSet\":true}", "head keep: {\"isHeadSet\":false}"), host.answers);
    }

    @Test
    public void livePathPlaysEachMonoSampleInBothEarsThroughCsennThenEq() throws Exception {
        module.initSdk(host.callback("head"));
        module.openMic();
        byte[] played = host.playedDuring(300);
        // Each 320-sample mono frame plays as 320 stereo frames of 4 bytes, or 1280 bytes, so only
        // whole frames reach the track.
        assertTrue(played.length > 0 && played.length % 1280 == 0);
        for (int i = 0; i < played.length; i += 4) {
            // Bytes 0-1 (left) must equal bytes 2-3 (right) in every stereo frame.
            assertEquals(played[i] + "," + played[i + 1], played[i + 2] + "," + played[i + 3]);
        }
        // Unprocessed, the peak equals the amplitude fed in.
        assertArrayEquals(new int[] {1000, 1000}, PageHost.peaks(played));

        // The gate silences the quiet tone before EQ could lift it over the gate's 30 dB.
        module.cSENNOpen(3);
        module.EQOpen(PageHost.gains(10, 6), PageHost.gains(10, 6), 0, 0);
        host.amplitude = 20;
        assertEquals(0, PageHost.peaks(host.playedDuring(300))[0]);
        host.amplitude = 1000;
        // +10 dB multiplies by 10^(10/20) ≈ 3.162, so 1000 plays as 3162.
        assertEquals(3162, PageHost.peaks(host.playedDuring(300))[0]);

        module.cSENNClose();
        host.amplitude = 20;
        // Without the gate, EQ lifts 20 by the same factor to about 63.
        assertEquals(63, PageHost.peaks(host.playedDuring(300))[0]);
        module.EQClose();
        assertEquals(20, PageHost.peaks(host.playedDuring(300))[0]);

        module.closeMic(host.callback("close"));
        // Once the mic is closed, nothing more reaches the tracks.
        assertEquals(0, host.playedDuring(200).length);
    }

    @Test
    public void livePathPlaysFramesInTheOrderTheyWereRecorded() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        // RecordManager asks for a whole 640-byte frame and this source returns all of it, so
        // every sample of frame n holds n, little-endian.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                LockSupport.parkNanos(20_000_000);
                int frame = frames.incrementAndGet();
                for (int i = 0; i < size; i += 2) {
                    data[offset + i] = (byte) frame;
                    data[offset + i + 1] = (byte) (frame >> 8);
                }
                return size;
            }
        });
        List<Integer> order = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Rebuilds the frame number from the first little-endian sample.
            int frame = (data[0] & 0xff) | (data[1] << 8);
            // A slow write on every fifth frame, while the next frames come in.
            if (frame % 5 == 0) {
                // A 50 ms stall spans about two and a half 20 ms reads, so later frames arrive
                // while an earlier one is still being written.
                LockSupport.parkNanos(50_000_000);
            }
            order.add(frame);
        });
        module.initSdk(host.callback("head"));
        module.openMic();
        Thread.sleep(500);
        module.closeMic(null);
        // About 25 frames are read over 500 ms at 20 ms each; more than 10 must have played.
        assertTrue(order.size() > 10);
        for (int i = 0; i < order.size(); i++) {
            // Frame numbers must run 1, 2, 3 and onward, with no gap and no swap.
            assertEquals(i + 1, (int) order.get(i));
        }
    }

    @Test
    public void eqOpenWithFewerGainsKeepsThePresetForTheRest() throws Exception {
        module.initSdk(host.callback("head"));
        module.openMic();
        host.amplitude = 20;
        module.EQOpen(PageHost.gains(0, 1), PageHost.gains(0, 1), 0, 0);
        // The mean of the gains 0, 50, 35, 35, 35, 35 and 0, 50, 35, 55, 55, 35 is 35 dB.
        assertEquals(1124, PageHost.peaks(host.playedDuring(300))[0]);
        module.EQClose();
    }

    @Test
    public void tractSilencesTheOtherEar() {
        module.initSdk(host.callback("head"));
        module.openMic();
        // tract(1) keeps only the left volume, tract(2) only the right, and tract(0) both.
        module.tract(1);
        assertEquals("1.0,0.0", host.liveVolumes());
        module.tract(2);
        assertEquals("0.0,1.0", host.liveVolumes());
        module.tract(0);
        assertEquals("1.0,1.0", host.liveVolumes());
    }

    @Test
    public void inputSwitchesTheRecorderBetweenPcmAndAdpcm() throws Exception {
        module.initSdk(host.callback("head"));
        module.openMic();
        List<Integer> blocks = new ArrayList<>();
        // Collects the length of each ADPCM block straight from the recorder.
        RecordManager.getInstance().setRecordDataListener2(data -> blocks.add(data.length));
        module.input(1);
        // After input(1) the recorder emits ADPCM blocks, so nothing reaches the track. Each block
        // is 164 bytes: 4 header bytes plus 160 for 320 samples.
        assertEquals(0, host.playedDuring(300).length);
        assertTrue(blocks.size() > 5 && blocks.stream().allMatch(length -> length == 164));
        module.input(0);
        int count = blocks.size();
        assertTrue(host.playedDuring(300).length > 0);
        // After input(0) PCM plays again and the block count stops growing.
        assertEquals(count, blocks.size());
    }

    @Test
    public void envSplAnswersOnceWithTheLevelOfTheTone() throws Exception {
        module.initSdk(host.callback("head"));
        // A tenfold amplitude, 1000 against 100, reads 20 dB higher, 57 against 37; silence reads
        // 0.
        assertEquals("envSpl once: {\"envSpl\":57}", envSpl(1000));
        assertEquals("envSpl once: {\"envSpl\":37}", envSpl(100));
        assertEquals("envSpl once: {\"envSpl\":0}", envSpl(0));
    }

    @Test
    public void isHeadSetPrefersBluetoothOverWired() {
        AudioManager audio = host.activity.getSystemService(AudioManager.class);
        module.isHeadSet(host.callback("h"));
        audio.setWiredHeadsetOn(true);
        module.isHeadSet(host.callback("h"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Profile state 2 is STATE_CONNECTED; with both wired and Bluetooth connected the answer
        // is 3, not the wired 1.
        shadowOf(adapter).setProfileConnectionState(BluetoothHeadset.HEADSET, 2);
        module.isHeadSet(host.callback("h"));
        assertEquals(List.of("h once: {\"isHeadSet\":0}", "h once: {\"isHeadSet\":1}", "h once: {\"isHeadSet\":3}"),
                host.answers);
    }

    @Test
    public void volumeToastsTheInputDeviceTypes() {
        shadowOf(host.activity.getSystemService(AudioManager.class)).addInputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        module.volume(0);
        // TYPE_WIRED_HEADSET is 3 in AudioDeviceInfo; the toast lists the input device types as a
        // JSON array of strings.
        assertEquals("[\"3 \"]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pureTonePlaysToTheLeftEarOrElseTheRight() throws Exception {
        assertArrayEquals(new int[] {1000, 0}, PageHost.peaks(tone("Left")));
        // Read before the right tone, whose playing leaves this left-tone track uninitialized.
        AudioTrack left = ReflectionHelpers.getField(module, "tracker2");
        byte[] right = tone("Right");
        assertEquals(AudioTrack.STATE_UNINITIALIZED, left.getState());
        assertArrayEquals(new int[] {0, 1000}, PageHost.peaks(right));
        // 500 ms of the second: the tone stops halfway through the buffer.
        assertEquals(1000, PageHost.peaks(Arrays.copyOf(right, 32000))[1]);
        // 32000 bytes are 8000 stereo frames, which is 500 ms at 16000 Hz; the second half of the
        // buffer is silent.
        assertEquals(0, PageHost.peaks(Arrays.copyOfRange(right, 32000, 64000))[1]);
    }

    @Test
    public void detailDataKeepsTheCallbackAliveOrInvokesItOnce() {
        JSONObject arg = new JSONObject();
        arg.put("a", 1);
        // true answers through invokeAndKeepAlive and false through invoke, as the keep and once
        // labels show.
        cSENNWXModule.detailData(host.callback("d"), true, arg);
        cSENNWXModule.detailData(host.callback("d"), false, arg);
        assertEquals(List.of("d keep: {\"a\":1}", "d once: {\"a\":1}"), host.answers);
    }

    @Test
    public void lifecycleCallsLeaveTheModuleWorking() {
        module.onActivityPause();
        module.onActivityResume();
        module.onActivityDestroy();
        module.destroy();
        module.isHeadSet(host.callback("h"));
        // After destroy the module still answers, with 0 for no headset.
        assertEquals(List.of("h once: {\"isHeadSet\":0}"), host.answers);
    }

    @Test
    public void notificationsReachTheHandlerUntilItIsCleared() {
        List<Object> received = new ArrayList<>();
        JniWrap.setHandler(new Handler(Looper.getMainLooper(), message -> received.add(message.obj)));
        JniWrap.on_notify("ready");
        // Clearing the handler before the looper idles shows that only notifications sent while a
        // handler is set reach it.
        JniWrap.setHandler(null);
        JniWrap.on_notify("late");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ready"), received);
    }

    private String envSpl(double amplitude) throws InterruptedException {
        host.answers.clear();
        host.amplitude = amplitude;
        module.envSpl(16000, 1, host.callback("envSpl"));
        host.awaitAnswers(1);
        // The extra 100 ms lets a second answer show up if envSpl answered twice.
        Thread.sleep(100);
        assertEquals(1, host.answers.size());
        return host.answers.get(0);
    }

    private byte[] tone(String ear) throws InterruptedException {
        host.take();
        module.pureTone(16000, 1000, 60, 500, ear);
        Thread.sleep(300);
        byte[] played = host.take();
        // 64000 bytes are 1 s of 16-bit stereo at 16000 Hz, though the tone lasts only 500 ms.
        assertEquals(64000, played.length);
        return played;
    }
}
