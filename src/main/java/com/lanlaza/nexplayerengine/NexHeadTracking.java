/*
 * Wraps a native head-tracking audio engine. The static block loads the native library, and a
 * constructor asks native code for an instance handle. Every public method logs its call, then
 * forwards its arguments together with the stored sound-effect value and handle. Both fields are
 * set once in the constructor and never changed, so each later native call targets that same
 * instance. The int results from native code are returned to callers unchanged.
 */
package com.lanlaza.nexplayerengine;

import android.util.Log;

public class NexHeadTracking {
	/**
	 * Set from the result of _Constructor and passed back as the last argument on every native
	 * call.
	 */
	private int mNexHeadTrackingInstance = 0; //hold native side instance
	/**
	 * Sound-effect value given to the constructor, sent again with each native call alongside the
	 * handle.
	 */
	private int mNexSoundEffect = 0;
	
	/**
	 * Effect values are 0 and the distinct single bits 1, 2 and 4.
	 */
	public static final int SOUND_EFFECT_NONE = 0; //no audio engine
	public static final int SOUND_EFFECT_NEXSOUND = 1; //Embedded audio engine 
	public static final int SOUND_EFFECT_HEADPHONE_X = 2; //HeadPhone X embedded
	public static final int SOUND_EFFECT_HEAD_TRACKING = 4; //HeadTracking embedded
	
	private static final String LOG_TAG = "NexHeadTracking";
	
	static {
	    // Runs once when the class is initialized, so the native methods below are bound before
	    // any constructor can reach _Constructor.
	    System.loadLibrary("NexHeadTracking");
	}
	
	public NexHeadTracking(NexPlayer player, int nSoundEffect, String Key)
	{
		Log.i(LOG_TAG,"NexDTSHeadTracking Constructor : Sound Effect : "+nSoundEffect);
		mNexSoundEffect = nSoundEffect;
		mNexHeadTrackingInstance = _Constructor(nSoundEffect, Key);
	}
	
	public NexHeadTracking(int nSoundEffect, String Key)
	{
		Log.i(LOG_TAG,"NexDTSHeadTracking Constructor : Sound Effect : "+nSoundEffect);
		mNexSoundEffect = nSoundEffect;
		mNexHeadTrackingInstance = _Constructor(nSoundEffect, Key);
	}
	
	public int installLicenseFile(String pcDirName)	{
		Log.i(LOG_TAG,"installLicenseFile"); 
		return installLicenseFileInternal(pcDirName, mNexSoundEffect, mNexHeadTrackingInstance);
	}
	
	public int installLicenseKeyData(byte[] btBuffer) 	{
		Log.i(LOG_TAG,"installLicenseKeyData");
		return installLicenseKeyDataInternal(btBuffer, mNexSoundEffect, mNexHeadTrackingInstance); 
	}
	
	public int setHeadTrackingOutputChannel(int nChannel)
	{
		Log.i(LOG_TAG,"setHeadTrackingOutputChannel : (numChannels : "+nChannel+")");
		return setHeadTrackingOutputChannelInternal(nChannel, mNexSoundEffect, mNexHeadTrackingInstance);
	}
	
	public int setHeadTrackingDirectionEuler(float fAzimuth, float fElevation)
	{
		Log.i(LOG_TAG,"setHeadTrackingDirection : (fAzimuth : "+fAzimuth+", fElevation : "+fElevation+")");
		// Azimuth and elevation are forwarded as given, with no range check on the Java side.
		return setHeadTrackingDirectionEulerInternal(fAzimuth, fElevation, mNexSoundEffect, mNexHeadTrackingInstance);
	}
	
	public int setHeadTrackingDirectionQuaternion(float w, float x, float y, float z)
	{
		Log.i(LOG_TAG,"setHeadTrackingDirection : (w : "+w+", x : "+x+", y : "+y+", z : "+z+")");
		return setHeadTrackingDirectionQuaternionInternal(w, x, y, z, mNexSoundEffect, mNexHeadTrackingInstance);
	}
	
	// native functions
	private final native int _Constructor(int nSoundEffect, String key);
	private native int installLicenseFileInternal(String pcDirName, int nSoundEffect, int mNexHeadTrackingInstance); 
	private native int installLicenseKeyDataInternal(byte[] btBuffer, int nSoundEffect, int mNexHeadTrackingInstance); 
	private native int setHeadTrackingOutputChannelInternal(int nChannel, int nSoundEffect, int mNexHeadTrackingInstance);
	private native int setHeadTrackingDirectionEulerInternal(float fAzimuth, float fElevation, int nSoundEffect, int mNexHeadTrackingInstance);
	private native int setHeadTrackingDirectionQuaternionInternal(float w, float x, float y, float z, int nSoundEffect, int mNexHeadTrackingInstance);
}
