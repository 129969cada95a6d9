/*
 * onCreate stores a new singleton holding the Vibrator system service looked up from the activity;
 * each call replaces the one before.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * Keeps the system vibrator for the game.
 */
public class NuoVibrator
{
	private static NuoVibrator mSingleton = null;

	private Vibrator mVibrator = null;

	public static void onCreate( Activity activity )
	{
		mSingleton = new NuoVibrator( activity );
	}

	private NuoVibrator( Activity activity )
	{
		mVibrator = (Vibrator) activity.getSystemService( Context.VIBRATOR_SERVICE );
	}
}
