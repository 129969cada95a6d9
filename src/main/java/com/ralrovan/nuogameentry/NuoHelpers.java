package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Static helpers over the current activity: its application context, the game activity and the
 * build's version numbers.
 */
public class NuoHelpers {

	public static String mDeviceGpuRenderer;

	private static Context smApplicationContext;
	private static NuoActivityGame smGameActivity;

	public static void onCreate( Activity activity )
	{
		smApplicationContext = activity.getApplicationContext();
	}

	public static void setGameActivity( NuoActivityGame activity )
	{
		smGameActivity = activity;
	}

	public static Activity getGameActivity()
	{
		return smGameActivity;
	}

	public static Context getApplicationContext()
	{
		return smApplicationContext;
	}

	// The package's versionCode, or 0 when the package can't be read.
	public static int getApkVersion( Context context )
	{
		try
		{
			return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionCode;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			NuoLog.reportError( "NuoHelpers: package not found: ", e );
			return 0;
		}
	}

	// The asset revision of this build is its versionCode, so each new build installs its assets once.
	public static int getRevisionNumber()
	{
		return getApkVersion( smApplicationContext );
	}

	public static String getHardwareName()
	{
		return Build.MODEL;
	}

	// The game view's captured frame, or null when none is waiting.
	public static Bitmap getCurrentBitmap()
	{
		return (smGameActivity == null) ? null : smGameActivity.getNuoView().getCurrentBitmap();
	}

	public static void clearCurrentBitmap()
	{
		if( smGameActivity != null )
		{
			smGameActivity.getNuoView().setCurrentBitmap( null );
		}
	}
}
