/*
 * Routes log calls to android.util.Log only while the static Debug flag is true.
 */
package com.lanlaza.nexplayerengine;

import android.util.Log;

public class NexLog {
	/**
	 * Defaults to false, so nothing is logged until a caller sets it.
	 */
	public static boolean Debug;
	
	public static void d(String Tag, String Message)
	{
		if ( Debug )
			Log.d(Tag,Message);
	}

	public static void w(String Tag, String Message)
	{
		if ( Debug )
			Log.w(Tag,Message);
	}
	
	public static void v(String Tag, String Message)
	{
		if ( Debug )
			Log.v(Tag,Message);
	}
	
	public static void e(String Tag, String Message)
	{
		if ( Debug )
			Log.e(Tag,Message);
	}
	
	public static void i(String Tag, String Message)
	{
		if ( Debug )
			Log.i(Tag,Message);
	}
}
