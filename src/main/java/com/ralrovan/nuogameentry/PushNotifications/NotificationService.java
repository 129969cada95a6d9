package com.ralrovan.nuogameentry.PushNotifications;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification signals (e.g. type 6, a deep link) wait here and go to the engine on the GL thread,
 * only while resumed and once the engine has started; suspend holds them, resume sends what waits.
 */
public class NotificationService
{
	public static class NotificationSignal
	{
		public final int mType;
		public final String mPayload;
		public final String mTitle;
		public final String mMessage;

		public NotificationSignal( int type, String payload, String title, String message )
		{
			mType = type;
			mPayload = payload;
			mTitle = title;
			mMessage = message;
		}
	}

	// While resumed, signals that wait for the engine to start are tried again at this interval.
	private static final long RETRY_DELAY_MS = 250;

	private static NotificationService mSingleton = null;

	// Delivers one signal to the engine.
	public static native void onNotificationSignal( int type, String payload, String title, String message );

	public static void onCreate( Activity activity, NuoView view )
	{
		if( mSingleton != null )
		{
			mSingleton.mHandler.removeCallbacks( mSingleton.mFlush );
		}
		mSingleton = new NotificationService( view );
	}

	public static void queueNotification( NotificationSignal signal )
	{
		try
		{
			mSingleton.internalQueue( signal );
		}
		catch( NullPointerException e )
		{
			NuoLog.reportError( "NotificationService: unable to queue a signal.", e );
		}
	}

	public static void suspend()
	{
		try
		{
			mSingleton.internalSuspend();
		}
		catch( NullPointerException e )
		{
			NuoLog.reportError( "NotificationService: unable to suspend.", e );
		}
	}

	public static void resume()
	{
		try
		{
			mSingleton.internalResume();
		}
		catch( NullPointerException e )
		{
			NuoLog.reportError( "NotificationService: unable to resume.", e );
		}
	}

	private final NuoView mView;
	private final Handler mHandler = new Handler( Looper.getMainLooper() );
	private final List<NotificationSignal> mWaiting = new ArrayList<NotificationSignal>();
	private volatile boolean mbResumed = false;

	private final Runnable mFlush = new Runnable()
	{
		@Override
		public void run()
		{
			flush();
		}
	};

	private final Runnable mSend = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the GL thread; a suspend since the post keeps the signals waiting.
			while( mbResumed && mView.isInitialized() )
			{
				NotificationSignal signal;
				synchronized( mWaiting )
				{
					if( mWaiting.isEmpty() )
					{
						return;
					}
					signal = mWaiting.remove( 0 );
				}
				onNotificationSignal( signal.mType, signal.mPayload, signal.mTitle, signal.mMessage );
			}
		}
	};

	private NotificationService( NuoView view )
	{
		mView = view;
	}

	private void internalQueue( NotificationSignal signal )
	{
		synchronized( mWaiting )
		{
			mWaiting.add( signal );
		}
		flush();
	}

	private void internalSuspend()
	{
		mbResumed = false;
		mHandler.removeCallbacks( mFlush );
	}

	private void internalResume()
	{
		mbResumed = true;
		flush();
	}

	private void flush()
	{
		mHandler.removeCallbacks( mFlush );

		synchronized( mWaiting )
		{
			if( !mbResumed || mWaiting.isEmpty() )
			{
				return;
			}
		}

		if( mView.isInitialized() )
		{
			mView.queueEvent( mSend );
		}
		else
		{
			mHandler.postDelayed( mFlush, RETRY_DELAY_MS );
		}
	}
}
