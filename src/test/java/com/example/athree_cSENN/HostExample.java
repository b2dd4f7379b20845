/*
 * Walks the module through one page session in order. It starts with initSdk and a wired headset
 * plug, then runs the live mic path with the cSENN gate, EQ and tract, and ends with closeMic,
 * envSpl, pureTone, isHeadSet and volume. After each step it prints either the answer or what
 * reached the AudioTracks, as a byte count with left and right peaks. It asserts nothing. The tone
 * fed to the mic is changed through host.amplitude between steps.
 */
package com.example.athree_cSENN;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The start: does what a uni-app/Weex page and its host do with the module, and prints every
 * answer. Run with mvn -B test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        PageHost host = new PageHost();
        cSENNWXModule module = host.module;

        module.initSdk(host.callback("initSdk"));
        File models = new File(host.activity.getFilesDir(), "cSENN_athree");
        print("initSdk copied", Arrays.toString(models.list()));
        // The phone's user plugs in a wired headset.
        AudioManager audio = host.activity.getSystemService(AudioManager.class);
        audio.setWiredHeadsetOn(true);
        shadowOf(audio).addInputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        host.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Delivers the queued plug broadcast on the main looper, so the initSdk callback can
        // answer before the mic opens.
        shadowOf(Looper.getMainLooper()).idle();

        module.openMic();
        printPlayed("openMic, tone peak 1000", host.playedDuring(400));
        module.cSENNOpen(3);
        // The mic source reads amplitude for every sample, so the next frames carry the quieter
        // tone.
        host.amplitude = 20;
        printPlayed("cSENNOpen(3), tone peak 20", host.playedDuring(400));
        host.amplitude = 1000;
        printPlayed("cSENNOpen(3), tone peak 1000", host.playedDuring(400));
        module.EQOpen(PageHost.gains(10, 6), PageHost.gains(10, 6), 0, 0);
        printPlayed("EQOpen +10 dB, tone peak 1000", host.playedDuring(400));
        module.tract(1);
        print("tract(1), live track volume left,right", host.liveVolumes());
        module.closeMic(host.callback("closeMic"));
        printPlayed("after closeMic", host.playedDuring(200));

        module.envSpl(16000, 1, host.callback("envSpl"));
        // envSpl answers later; this waits up to two seconds for the answer count to grow by one.
        host.awaitAnswers(host.answers.size() + 1);

        module.pureTone(16000, 1000, 60, 500, "Left");
        // Within 300 ms the whole tone buffer has reached the track.
        Thread.sleep(300);
        printPlayed("pureTone(16000, 1000, 60, 500, Left)", host.take());

        module.isHeadSet(host.callback("isHeadSet"));
        module.volume(0);
        print("volume toast", ShadowToast.getTextOfLatestToast());
        // The collected callback answers, both keep and once, are printed last.
        host.answers.forEach(System.out::println);
    }

    private static void printPlayed(String what, byte[] stereo) {
        int[] peaks = PageHost.peaks(stereo);
        print(what, stereo.length + " bytes, peak left " + peaks[0] + ", right " + peaks[1]);
    }

    private static void print(String what, Object answer) {
        System.out.println(what + ": " + answer);
    }
}
