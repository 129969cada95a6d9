package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Local notifications: once the player opens the game, the ones still showing are cleared.
 */
public class NuoLocalNotification
{
	private static NuoLocalNotification mSingleton = null;

	private Context mContext = null;

	public static void onCreate( Activity activity )
	{
		mSingleton = new NuoLocalNotification( activity.getApplicationContext() );
		mSingleton.clearShown();
	}

	private NuoLocalNotification( Context context )
	{
		mContext = context;
	}

	private void clearShown()
	{
		NotificationManager manager = (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
		manager.cancelAll();
	}
}
