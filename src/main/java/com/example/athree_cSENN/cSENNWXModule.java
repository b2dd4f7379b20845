/*
 * Runs a live microphone-to-speaker audio path for Weex script calls, plus a few audio tools.
 * initSdk sets the shared context, a headset-plug receiver, permissions, the copied model assets
 * and the recorder format, and installs the listener that every recorded frame passes through. In
 * that listener a frame goes through cSENN noise reduction when cSENNOpen has run, then through
 * the EQ when EQOpen has run. A 320-sample frame is then widened to interleaved stereo and queued
 * to a single writer thread that plays it on tracker. openMic creates tracker and starts
 * recording, and closeMic stops recording and releases tracker under the same module lock the
 * writer holds. Other calls play a pure tone on a second track, measure environmental sound level
 * from one recording, and report headset state.
 */
package com.example.athree_cSENN;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.AudiodspDemo.JniWrap;
import com.yanzhenjie.permission.AndPermission;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener2;
import com.zlw.main.recorderlib.utils.FileUtils;
import com.zlw.main.recorderlib.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most entry points overwrite the static Mainactivity and mContext from the calling Weex instance,
 * so they always hold whichever instance called last.
 */
public class cSENNWXModule extends WXSDKEngine.DestroyableModule {
    //Activity
    public static Activity Mainactivity;
    private static final String TAG = "####cmdToolWXModule";
    public static Context mContext;

    //recode and play
    AudioTrack audioTrack;
    AudioRecord audioRecord;
    /**
     * Holds the duration passed to envSpl until that call's first data delivery resets it to 0.
     */
    public static int envSplTime;
    //是否开启cSENN
    private boolean iscSENN;
    /**
     * The envelope and debug modes are saved by EQOpen and passed to func_run for every frame
     * while isEQ is true.
     */
    private int eqEnvelopeMode;
    private int eqDebugModel;
    private boolean isEQ;
    private String recotfPath;
    private String recotfPath2;
    private String recotfPath3;
    /**
     * The live playback track is created by openMic only when it is null. Both the writer's writes
     * and closeMic's release-and-null run inside synchronized(this).
     */
    private AudioTrack tracker = null;
    /**
     * This track is used only by pureTone, and each call replaces the track left by the call
     * before.
     */
    private AudioTrack tracker2 = null;
    /** Writes the live frames to tracker one after another, in the order they were recorded. */
    private final ExecutorService trackerWriter = Executors.newSingleThreadExecutor();
    /**
     * The 16000 Hz rate is shared by the recorder config, the live track, csenn_open and
     * func_open.
     */
    private int frequency = 16000;
    /**
     * The output is stereo, so each 16-bit mono sample becomes 4 output bytes.
     */
    private int channelOutConfig = AudioFormat.CHANNEL_OUT_STEREO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    private boolean isStartRecord;
    final RecordManager recordManager = RecordManager.getInstance();

    int  recBufSize = 320;
    int playBufSize = 320;
    //监听耳机插入事件的广播Receiver
    HeadsetPlugReceiver headsetPlugReceiver;
    //innitSdk的监听函数
    public JSCallback CBHead;
    //普通监听函数
    public JSCallback CB;


    @JSMethod(uiThread = true)
    public void envSpl(int sample,int time,JSCallback callback) {
        envSplTime = time;
        // This second listener is separate from the per-frame listener set in initSdk. Its first
        // delivery computes the level, reports it once and then calls closeMic, which stops the
        // recorder and releases tracker.
        recordManager.setRecordDataListener2(new RecordDataListener2() {
            @Override
            public void onData(byte[] data) {
                Log.e("######"," "+data.length);
                envSplTime = 0;
                int envSpl = JniWrap.env_Spl(sample,time,data);
                //返回结果
                JSONObject object = new JSONObject();
                object.put("envSpl", envSpl);
                callback.invoke(object);
                closeMic(null);
            }
        });
        // Recording starts with mode 5, which the openMic comment labels ADPCM, not the 1 used for
        // live playback.
        recordManager.start(5);

    }


    @JSMethod(uiThread = true)
    public void pureTone( int sample,int freq,int level,int duration,String ear) {
        // Any value other than exactly "Left", including "left", selects index 1.
        int earIndex = (ear.equals("Left"))? 0 : 1;
        // The buffer holds sample stereo 16-bit frames, which is one second at that rate. For
        // example, 16000 gives 16000 × 2 × 2 = 64000 bytes.
        byte[] dataOut2 = new byte[sample * 2 * 2];
        JniWrap.pure_Tone( sample, freq, level, duration, earIndex,dataOut2);
        // A stream-mode write blocks until its data is queued, so playback runs on its own thread
        // rather than on the UI thread this method is called on.
        new Thread(){
            @Override
            public void run() {
                try {
                    if (tracker2 != null){
                        tracker2.stop();
                        tracker2.release();
                        tracker2 = null;
                    }
                    // The track uses the caller's sample rate instead of frequency, in the same
                    // stereo 16-bit format as the live track.
                    tracker2 = new AudioTrack(AudioManager.STREAM_MUSIC, sample,channelOutConfig, audioEncoding,  100, AudioTrack.MODE_STREAM);
                    tracker2.setStereoVolume(1, 1);
                    tracker2.play();
                    tracker2.write(dataOut2,0,sample * 2 * 2);
                } catch (Exception e) {
                    Log.e("####","##"  );
                }
            }
        }.start();

    }

    @JSMethod(uiThread = true)
    public void cSENNOpen(int mode) {
        // These paths point into the folder that initSdk copies from assets, so initSdk must have
        // run first, which also sets Mainactivity.
        String algoFolder = Mainactivity.getFilesDir().getAbsolutePath()+ File.separator+"cSENN_athree";
        String ctParamModel= algoFolder+"/cSENN_finetuned.bin";
        String ctParamFile= algoFolder+"/cSENN_finetuned.json";
        // The model is opened at frequency, which matches the 320-sample, 640-byte frames that
        // csenn_run is given in the listener.
        JniWrap.csenn_open(frequency,ctParamModel,ctParamFile);
        //设置mode的大小 调整降噪范围
        JniWrap.csenn_ctrl(mode);
        iscSENN = true;
    }

    @JSMethod(uiThread = true)
    public void cSENNClose(){
        // Only the flag is cleared, so the listener stops calling csenn_run. No native close is
        // made here.
        iscSENN = false;
    }


    @JSMethod(uiThread = true)
    //parames对应 gainlow  gainhigh  envelopeMode debugModel
    public void EQOpen(JSONArray gainLow,JSONArray gainHigh,int envelopeMode,int debugModel) {
        this.eqEnvelopeMode = envelopeMode;
        this.eqDebugModel = debugModel;
        //预制数据
        double[] GainLow = {40.0, 50.0, 35.0, 35.0, 35.0, 35.0};
        double[] GainHigh = {40.0, 50.0, 35.0, 55.0, 55.0, 35.0};
        // Both arrays are indexed up to gainLow's size, so gainHigh needs at least that many
        // entries and neither may exceed six.
        for (int i = 0;i<gainLow.size();i++){
           GainLow[i] = gainLow.getDouble(i);
           GainHigh[i] = gainHigh.getDouble(i);
        }
        // An EQ that is already open is closed first, so each func_open follows a func_close.
        if (isEQ){
            isEQ = false;
            EQClose();
        }
        // The frame length 320 matches the sample count of the frames the listener passes to
        // func_run.
        JniWrap.func_open(frequency, 320, GainLow, GainHigh, envelopeMode);
        // The flag is set only after func_open returns, so the listener starts calling func_run on
        // an opened EQ.
        isEQ = true;
    }

    @JSMethod(uiThread = true)
    public void EQClose() {
        isEQ = false;
        JniWrap.func_close();
    }


    // 获取临时文件保存路径
    private String getTempFilePath(String name) {
        String fullPath = String.format(Locale.getDefault(), "%s/Record%s/", Mainactivity.getFilesDir().getAbsolutePath(),name);
        if (!FileUtils.createOrExistsDir(fullPath)) {
            Logger.e(TAG, "文件夹创建失败：%s", fullPath);
        }
        String fileName = String.format(Locale.getDefault(), "record_tmp_%s", FileUtils.getNowString(new SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE)));
        return String.format(Locale.getDefault(), "%s%s.pcm", fullPath, fileName);
    }


    @JSMethod(uiThread = true)
    public void openMic() {
        mContext = mWXSDKInstance.getContext();
        Mainactivity= (Activity)mWXSDKInstance.getContext();
        //录音对象实例化
        if (recordManager == null) {
            return;
        }
        // An existing track is reused, so repeated openMic calls share one track with a 320-byte
        // buffer.
        if (tracker == null){
            tracker = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,channelOutConfig, audioEncoding,  320, AudioTrack.MODE_STREAM);
            tracker.setStereoVolume(1, 1);
            tracker.play();
        }
        //根据协议类型开始录音 1 USC2  5 ADPCM
        recordManager.start(1);
    }

    @JSMethod(uiThread = true)
    public void closeMic(JSCallback callback) {
        // The callback is never used, which is why envSpl can pass null.
        mContext = mWXSDKInstance.getContext();
        Mainactivity= (Activity)mWXSDKInstance.getContext();
        // The tracker is nulled after release, under the lock that the writes hold, so the writer
        // and the next openMic see that it is gone.
        recordManager.stop();
        synchronized (this) {
            if (tracker != null){
                tracker.stop();
                tracker.release();
                tracker = null;
            }
        }
    }

    //接口测试用 0 调用16y的编码  1 调用adpcm编码
    @JSMethod(uiThread = true)
    public void input(int mode){
        if (mode == 0){
            recordManager.stop();
            try {
                // The calling UI thread blocks for 200 ms between stop and restart. Modes other
                // than 0 and 1 do nothing.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordManager.start(1);
        }
        if (mode == 1){
            recordManager.stop();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordManager.start(5);
        }
    }

    //接口测试用 0 双耳都有声音 1 左耳有声音 2 右耳有声音
    @JSMethod(uiThread = true)
    public void tract(int mode){
        // tracker must exist, so openMic must be called first. Modes other than 0–2 leave the
        // volume unchanged.
        if (mode == 0){
            tracker.setStereoVolume(1,1);
        }
        if (mode == 1){
            tracker.setStereoVolume(1,0);
        }
        if (mode == 2){
            tracker.setStereoVolume(0,1);
        }
    }

    @JSMethod(uiThread = true)
    public void isHeadSet(JSCallback callback){
        mContext = mWXSDKInstance.getContext();
        Mainactivity= (Activity)mWXSDKInstance.getContext();
        //0 无耳机, 1 有线耳机, 3 蓝牙耳机
        JSONObject object = new JSONObject();
        object.put("isHeadSet",getIshead());
        callback.invoke(object);
    }

    private int getIshead(){
        // mContext must already be set by isHeadSet or another entry point.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Bluetooth is checked first, so with both a Bluetooth and a wired headset connected the
        // result is 3.
        if (isBluetoothHeadsetConnected()) {
            return 3;
        } else if (audioManager.isWiredHeadsetOn() ) {
            return 1;
        } else {
            return 0;
        }

    }

    /**
     * Only devices connected on the Bluetooth HEADSET profile count.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or disabled adapter counts as not connected.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Must run before the other methods. It sets the context, the headset callback, the assets and
     * the recorder setup they rely on. Each call replaces the receiver of the call before.
     */
    @JSMethod(uiThread = true)
    public void initSdk(JSCallback callback) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity= (Activity)mWXSDKInstance.getContext();
        //声明cb函数
        this.CBHead = callback;
        //监听耳机事件
        if (headsetPlugReceiver != null) {
            // The earlier receiver is removed before a new one is registered, so repeated initSdk
            // calls leave only one receiver.
            Mainactivity.unregisterReceiver(headsetPlugReceiver);
        }
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The receiver hears only ACTION_HEADSET_PLUG, so its true/false reports follow wired plug
        // events, unlike getIshead's 0/1/3.
        Mainactivity.registerReceiver(headsetPlugReceiver, filter);
        //首次运行时申请儲存權限
        AndPermission.with(Mainactivity)
                .runtime()
                .permission(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.RECORD_AUDIO"
                )
                .start();
        //需要先copy assets到本地
        copyFilesFromAssets(Mainactivity, "cSENN_athree", Mainactivity.getFilesDir().getAbsolutePath() + File.separator + "cSENN_athree");

        //开始切换录音模式
        recordManager.init(Mainactivity.getApplication(), false);
        // The format is set first, then the sample rate and 16-bit PCM encoding are applied to the
        // resulting config.
        recordManager.changeFormat(RecordConfig.RecordFormat.MP3);
        recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(frequency));
        //切换格式
        recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_16BIT));

        //开始将录制的音频文件播放出来
        //实现音频录制回调
        recordManager.setRecordDataListener(new RecordDataListener() {
            @Override
            public void onData(byte[] data) {
                // Both buffers are 640 bytes, which is 320 16-bit samples, the frame size given to
                // csenn_run and func_run.
                byte[] output = new byte[640];
                byte[] outfunc = new byte[2 * 320 * 2];
                Log.e("#####","播放"+data.length + "" );
                // Each stage replaces data, so the EQ receives the noise-reduced frame when both
                // are on.
                if (iscSENN){
                    JniWrap.csenn_run(320, data, output);
                    Log.e("#####","进行了降噪");
                    data = output;
                }
                if (isEQ){
                    JniWrap.func_run(data, outfunc, eqEnvelopeMode, eqDebugModel);
                    Log.e("#####","进行了ED");
                    data = outfunc;
                }
                // Only 640-byte frames are widened to stereo, and a frame of any other length is
                // queued unchanged.
                if (data.length == 320 * 2){
                    // Little-endian order matches Android's 16-bit PCM byte layout.
                    short[] shortPcm = new short[320];
                    // 1. 將 bytes 轉成 shorts
                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortPcm);

                    // 2. 將 1D 轉成 2D, 站存 shorts
                    short[] s0 = new short[shortPcm.length];
                    short[] s1 = new short[shortPcm.length];
                    for (int i = 0; i < s0.length; i++){
                        s0[i] = shortPcm[i];
                        s1[i] = shortPcm[i];
                    }

                    //unshort的結果
                    byte[] unshort = new byte[320 * 2 * 2];
                    // 3. 將 shorts 交錯存進去 (左右聲道)
                    for (int i = 0; i < shortPcm.length; i++) {
                        // The cast keeps the low byte and the shift gives the high byte. For
                        // example, 0x1234 becomes 34 12 34 12, and -2 becomes FE FF FE FF, for
                        // 1280 bytes in all.
                        unshort[4 * i]     = (byte) s0[i];
                        unshort[4 * i + 1] = (byte) (s0[i] >> 8);
                        unshort[4 * i + 2] = (byte) s1[i];
                        unshort[4 * i + 3] = (byte) (s1[i] >> 8);
                    }
                    data = unshort;
                }
                // The local copy is final so the task can capture it. The frames are written in
                // order off this thread, and nothing is written when no tracker exists.
                final byte[] outData = data;
                trackerWriter.execute(new Runnable() {
                    public void run() {
                        // This is the same lock closeMic holds while it releases and nulls
                        // tracker.
                        synchronized (cSENNWXModule.this) {
                            if (tracker != null){
                                tracker.write(outData, 0, outData.length);
                            }
                        }
                    }
                });
            }
        });
    }

    @JSMethod(uiThread = true)
    public void volume(int mode) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity= (Activity)mWXSDKInstance.getContext();
        // Despite its name, this method lists the type codes of the input devices in a Toast, and
        // mode is never read.
        AudioManager  mAudioManager = (AudioManager)Mainactivity.getSystemService(Context.AUDIO_SERVICE);
        JSONArray infoes = new JSONArray();
        AudioDeviceInfo[] deviceInfoes = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for(AudioDeviceInfo auioInfo : deviceInfoes) {
            infoes.add(auioInfo.getType()+" ");
        }
        Toast.makeText(Mainactivity,infoes.toJSONString(),Toast.LENGTH_LONG).show();
    }

    /**
     * CBHead must be set before any broadcast arrives, which initSdk does before registering. Kept
     * alive, it reports every wired plug change.
     */
    class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                // A state of 0 reports false and 1 reports true, and any other value sends
                // nothing.
                if(intent.getIntExtra("state", 0) == 0) {
                    JSONObject object = new JSONObject();
                    object.put("isHeadSet", false);
                    CBHead.invokeAndKeepAlive(object);
                }
                else if(intent.getIntExtra("state", 0) == 1) {
                    JSONObject object = new JSONObject();
                    object.put("isHeadSet", true);
                    CBHead.invokeAndKeepAlive(object);
                }
            }
        }
    }

    private boolean isHeadsetExists(){
        char[] buffer = new char[1024];


        FileReader file = null;
        int length = 0;
        try {
            file = new FileReader(HEADSET_STATE_PATH);
            length = file.read(buffer, 0, 1024);
            return Integer.parseInt(new String(buffer, 0, length).trim()) != 0;
        } catch (FileNotFoundException e) {
            Log.e("FMTest", "This kernel does not have wired headset support");
        } catch (Exception e) {
            Log.e("FMTest", "", e);
        }
        return false;
    }


    /**
     * Only the last path level is created, with mkdir rather than mkdirs. An existing destination
     * file is never overwritten.
     */
    public static void copyFileFromAssets(Context context, String sourcePath, String destDir, String fileName) {
        File file = new File(destDir);

        if (!file.exists()) {
            boolean ret = file.mkdir();
            if (!ret) {
                Log.d("FileUtils" ,"mkdir error: " + destDir);
                return;
            }
        }
        String destPath = destDir + "/" + fileName;

        if (!new File(destPath).exists()) {
            try (InputStream is = context.getAssets().open(sourcePath);
                 FileOutputStream fos = new FileOutputStream(destPath)) {
                // The asset is copied in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int size = 0;
                while ((size = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, size);
                }
                fos.flush();
                is.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is removed so that the next run copies the file again.
                new File(destPath).delete();
                return;
            }
            Log.d("FileUtils" ,"[copyFileFromAssets] copy asset file: " + sourcePath + " to : " + destPath);
        } else {
            Log.d("FileUtils" ,"[copyFileFromAssets] file is exist: " + destPath);
        }
    }

    /**
     * Only the entries directly under assetDir are listed. An empty or unknown folder returns
     * without creating anything.
     */
    public static void copyFilesFromAssets(Context context, String assetDir, String destDir) {
        try {
            String[] files = context.getAssets().list(assetDir);
            if (files == null || files.length <= 0)
                return;

            File file = new File(destDir);
            if (!file.exists()) {
                boolean ret = file.mkdirs();
                if (!ret) {
                    Log.d("FileUtils" ,"mkdir error: " + destDir);
                    return;
                }
            }

            // Every entry is copied flat into destDir under its own name.
            for (String f : files) {
                copyFileFromAssets(context, assetDir + "/" + f, destDir, f);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The field is nulled after unregistering, so a later initSdk does not unregister the same
        // receiver a second time.
        if (headsetPlugReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void destroy() {

    }



    /**
     * When isStay is true, the callback stays usable for later calls. When it is false, the
     * callback is a one-shot invoke.
     */
    public static void detailData( JSCallback callback, boolean isStay,  JSONObject arg) {
        Log.e("#########", arg.toJSONString());
        if (isStay) {
            callback.invokeAndKeepAlive(arg);
        } else {
            callback.invoke(arg);
        }
    }


    private static final String HEADSET_STATE_PATH = "/sys/class/switch/h2w/state";

}
