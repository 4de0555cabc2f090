/*
 * Provides a default offline-store listener whose callbacks mostly just write debug log lines
 * through NexLog. It keeps the latest download progress in a public field. On error it builds a
 * readable message from the category of the error code and logs it later, on the thread that owns
 * a shared Handler.
 */
package com.lanlaza.nexplayerengine;

import android.os.Handler;

public class NexListenerObject implements NexOfflineStoreController.IOfflineStoreListener  {
	public static final String LOG_TAG = "NexListenerObject|Java";
	/**
	 * Holds the last progress value from onDownloading, is forced to 100 by onDownloadEnd, and
	 * starts at 0.
	 */
	public int mDownloadPercentage = 0;

	/**
	 * Created with no Looper argument during class initialization, so it binds to the Looper of
	 * whichever thread first initializes this class; Android throws if that thread has none.
	 */
	private static final Handler mHandler = new Handler();
	
	public NexListenerObject() {
	}
	
	@Override
	public boolean onContentInfoReady() {
		NexLog.d(NexListenerObject.LOG_TAG, "onContentInfoReady()...");
		// Returns true unconditionally.
		return true;
	}
	
	@Override
	public void offlineStoreStarted() {
		NexLog.d(LOG_TAG, "XXXXX NexListenerObject - offlineStoreStarted.");
	}
	
	@Override
	public void offlineStoreStopped() {
		NexLog.d(LOG_TAG, "XXXXX NexListenerObject - offlineStoreStopped.");
	}
	
	@Override
	public void offlineStoreResumed() {
		NexLog.d(LOG_TAG, "XXXXX NexListenerObject - offlineStoreResumed");
	}
	
	@Override
	public void offlineStorePaused() {
		NexLog.d(LOG_TAG, "XXXXX NexListenerObject - offlineStorePaused");
	}
	
	@Override
	public void onDownloadBegin() {
		NexLog.d(LOG_TAG, "XXXXX NexListenerObject - onDownloadBegin");
	}
	
	@Override
	public void onDownloading(int Percentage) {
		NexLog.d(LOG_TAG, "XXXXX NexListenerObject - onDownloading percentage : " + Percentage);
		mDownloadPercentage = Percentage;
	}
	
	@Override
	public void onDownloadEnd(boolean bCompleted) {
		NexLog.d(LOG_TAG, "XXXXX NexListenerObject - onDownloadEnd completed : " + bCompleted);
		// Set to 100 whether bCompleted is true or false.
		mDownloadPercentage = 100;
	}
	
	
	@Override
	public void onError(final NexPlayer.NexErrorCode errorCode) {
		// The message is built and logged inside the posted Runnable, so that work happens on the
		// Handler's thread after this call returns.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				NexLog.d(LOG_TAG, "XXXXX NexListenerObject - ERROR: " + getErrorMsg(errorCode));
			}
		});
	}
	
	protected String getErrorMsg(NexPlayer.NexErrorCode errorcode) {
		String errmsg;
		// A null code gets a fixed message instead of failing on getCategory.
		if (errorcode == null) {
			errmsg = "onError : Unknown Error Occured with Invalid errorcode object";
			return errmsg;
		}

		// Each category picks a template: some append name(), others getDesc(). Categories not
		// listed reach default and yield null, so callers must allow a null message.
		switch (errorcode.getCategory()) {
		// NO_ERROR, BASE and INTERNAL fall through and share the API text.
		case NO_ERROR:
			// FALL THROUGH
		case BASE:
			// FALL THROUGH
		case INTERNAL:
			// FALL THROUGH
		case API:
			errmsg = "An internal error occurred while attempting to open the media: "
					+ errorcode.name();
			break;
		case NETWORK:
			errmsg = "The content cannot be played back because of a problem with the network.  This may be temporary, and trying again later may resolve the problem.\n\n("
					+ errorcode.getDesc() + ")";
			break;
		case CONTENT_ERROR:
			// For example, an integer code of 26 is shown as 0x1a via Integer.toHexString.
			errmsg = "The content cannot be played back, probably because of an error in the format of the content (0x"
					+ Integer.toHexString(errorcode.getIntegerCode())
					+ ": "
					+ errorcode.name() + ").";
			break;
		case AUTH:
			errmsg = "You are not authorized to view this content, or it was not possible to verify your authorization, for the following reason:\n\n"
					+ errorcode.getDesc();
			break;
		case GENERAL:
			errmsg = "The content cannot be played back for the following reason:\n\n"
					+ errorcode.getDesc();
			break;
		case NOT_SUPPORT:
			errmsg = "The content cannot be played back because it uses a feature which is not supported by NexPlayer.\n\n("
					+ errorcode.getDesc() + ")";
			break;
		case PROTOCOL:
			errmsg = "The content cannot be played back because of a protocol error.  This may be due to a problem with the network or a problem with the server you are trying to access.  Trying again later may resolve the problem.\n\n("
					+ errorcode.name() + ")";
			break;
		case DOWNLOADER:
			errmsg = "Download has the problem\n\n(" + errorcode.name() + ")";
			break;
		case SYSTEM:
			errmsg = "SYSTEM has the problem\n\n(" + errorcode.name() + ")";
			break;
		default:
			errmsg = null;
			break;
		}

		return errmsg;
	}
}
