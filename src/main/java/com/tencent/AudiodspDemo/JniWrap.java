package com.tencent.AudiodspDemo;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class JniWrap 
{
    private  static final String TAG = "JniWrap";
    
    public static native void csenn_ctrl(int flag);    
    public static native void csenn_open(int flag, String modfile, String profile);
    public static native void csenn_run(int flag, byte[] in, byte[] out);
    public static native void csenn_close();  
    public static native int env_Spl(int len, int freq, byte[] lastEc);  
    
    public static native void func_open(int i8FrameSize, int i8FrameShift, double arfa_array[] ,double beta_array[], int sf); 
    public static native void func_run(byte[] i8In, byte[] i8Ref, int len, int u8Join);
    public static native void func_close();

    public static native void pure_Tone(int mode, int inDev, int outDev, int samplerate, int ms, byte[] w_buffer);
    public static native void run_cmd(String cmd);    

    
    private static Handler    mHandler ;
    /**
     * Runs once when the class is first used; a caught exception is only printed.
     */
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
    
    /**
     * Passing null stops forwarding of later notifications.
     */
    public static  void setHandler(Handler h){
    	mHandler = h;
    }
    
	/**
	 * Text is only logged while no handler is set; otherwise it is sent with what left at 0 and
	 * the text in obj.
	 */
	public static void on_notify(String msg) { 
		Log.i(TAG, "on notify " + msg); 
		Handler h = mHandler;
		if(h != null){ 
			Message m = Message.obtain();
			m.obj = msg;
			h.sendMessage(m); 
			
		}
	}

}
