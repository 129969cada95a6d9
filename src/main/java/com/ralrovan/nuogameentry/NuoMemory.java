/*
 * onCreate keeps the activity's ActivityManager in a singleton. Each printInfo call reads a fresh
 * MemoryInfo and logs it, together with free internal storage, under the caller's label. Before
 * onCreate the singleton is null, and the resulting NullPointerException is reported rather than
 * thrown.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/**
 * Logs the device's memory and free internal storage at points the game names.
 */
public class NuoMemory
{
	private static NuoMemory mSingleton = null;

	private ActivityManager mActivityManager = null;

	public static void onCreate( Activity activity )
	{
		mSingleton = new NuoMemory( activity );
	}

	public static void printInfo( String where )
	{
		try
		{
			mSingleton.internalPrintInfo( where );
		}
		catch( NullPointerException e )
		{
			NuoLog.reportError( "NuoMemory: unable to print memory info.", e );
		}
	}

	private NuoMemory( Activity activity )
	{
		mActivityManager = (ActivityManager) activity.getSystemService( Context.ACTIVITY_SERVICE );
	}

	private void internalPrintInfo( String where )
	{
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo( info );

		// Byte counts divide down to whole megabytes and drop the remainder; for example,
		// 3221225472 bytes logs as 3072MB.
		final long mb = 1024L * 1024L;
		NuoLog.log_info( "NuoMemory[%s]: available:%dMB total:%dMB low:%b threshold:%dMB storage available:%dMB",
				where, info.availMem / mb, info.totalMem / mb, info.lowMemory, info.threshold / mb,
				FileSystem.getInternalAvailableMB() );
	}
}
