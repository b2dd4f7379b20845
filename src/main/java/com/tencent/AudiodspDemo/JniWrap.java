/*
 * Declares static native methods backed by the csenn_native library and forwards notification
 * strings to an optional Android Handler. The library is loaded once during class initialization,
 * before any native method can run. on_notify wraps each string in a Message and sends it to the
 * Handler most recently passed to setHandler.
 */
package com.tencent.AudiodspDemo;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class JniWrap 
{
    private  static final String TAG = "JniWrap";
    
    public static native void csenn_ctrl(int mode);    
    public static native void csenn_open(int sampleRate, String modfile, String profile);
    public static native void csenn_run(int sampleCount, byte[] in, byte[] out);
    public static native void csenn_close();  
    public static native int env_Spl(int sampleRate, int time, byte[] data);  
    
    public static native void func_open(int sampleRate, int frameSize, double[] gainLow, double[] gainHigh, int envelopeMode); 
    public static native void func_run(byte[] in, byte[] out, int envelopeMode, int debugModel);
    public static native void func_close();

    public static native void pure_Tone(int sampleRate, int freq, int level, int duration, int ear, byte[] out);
    public static native void run_cmd(String cmd);    

    
    /**
     * Stays null until setHandler is called; while it is null, on_notify only logs the message.
     */
    private static Handler    mHandler ;
    static 
    {
        try
        {
        	Log.i(TAG, "load library");            
        	System.loadLibrary("csenn_native");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        mHandler = null;
    }     
    
    public static  void setHandler(Handler h){
    	mHandler = h;
    }
    
	public static void on_notify(String msg) { 
		Log.i(TAG, "on notify " + msg); 
		// Reads the field once into a local, so the null check and the send use the same Handler
		// even if setHandler runs concurrently.
		Handler h = mHandler;
		if(h != null){ 
			Message m = Message.obtain();
			m.obj = msg;
			h.sendMessage(m); 
			
		}
	}

}
