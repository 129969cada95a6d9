/*
 * Static wrapper around the Adjust attribution SDK that starts it once and gates the other calls
 * on a shared running flag. adjustConfigure sets the flag and then builds and starts the SDK on
 * the activity's UI thread. onResume, onPause, disable and the two tracking methods return at once
 * until that flag is set.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

public class NuoAdjustApi
{
	private static final boolean LOG_ENABLED = true;


	public static void onResume()
	{
		if( !sAdjustIsRunning )
		{
			return;
		}
		Adjust.onResume();

		if( LOG_ENABLED )
		{
			NuoLog.log( "Adjust onResume" );
		}
	}


	public static void onPause()
	{
		if( !sAdjustIsRunning )
		{
			return;
		}

		Adjust.onPause();
		if( LOG_ENABLED )
		{
			NuoLog.log( "Adjust onPause" );
		}
	}


	public static void adjustConfigure( final Activity activity, final String attributionID )
	{
		if( sAdjustIsRunning )
		{
			return;
		}
		// The flag is set before the UI-thread setup runs, so a second call returns at once even
		// if the first setup has not run yet.
		sAdjustIsRunning = true;

		activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// start the SDK
				Adjust.setEnabled( true );
				// make sure the sandbox environment is never used in distribution builds.
				String environment = (NuoBuildConfiguration.IS_DISTRIBUTION) ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
				AdjustConfig config = new AdjustConfig(activity.getApplication(), attributionID, environment);
				config.setLogLevel(LogLevel.VERBOSE);

				config.setOnAttributionChangedListener( new OnAttributionChangedListener() {
					@Override
					public void onAttributionChanged( AdjustAttribution attribution )
					{

					}
				} );

				// queue the event traffic
				config.setEventBufferingEnabled( true );

				Adjust.onCreate( config );
				if( LOG_ENABLED )
				{
					NuoLog.log( "Adjust SDK configured and enabled" );
				}
			}
		} );
	}


	/**
	 * Turns the SDK off but leaves the running flag set, so later tracking calls still reach
	 * Adjust.
	 */
	public static void disable()
	{
		if( !sAdjustIsRunning )
		{
			return;
		}

		Adjust.setEnabled( false );
		if( LOG_ENABLED )
		{
			NuoLog.log( "Adjust disabled" );
		}
	}


	public static void trackCustomEvent( String eventToken )
	{
		if( !sAdjustIsRunning )
		{
			return;
		}
		Adjust.trackEvent( new AdjustEvent( eventToken ));
		if( LOG_ENABLED )
		{
			NuoLog.log( "Adjust: tracked custom event:" + eventToken );
		}
	}


	public static void trackPurchaseEvent( String eventToken, float price, int quantity )
	{
		if( !sAdjustIsRunning )
		{
			return;
		}

		AdjustEvent event = new AdjustEvent( eventToken );
		// Revenue is quantity times price, reported in USD; for example, 3 items at 0.99 report
		// 2.97.
		event.setRevenue( quantity * price, "USD" );
		Adjust.trackEvent( event );
		if( LOG_ENABLED )
		{
			NuoLog.log( "Adjust: tracked purchase event:" + eventToken );
		}
	}


	/**
	 * Static, so it starts as false and is shared by all callers for the life of the process.
	 */
	private static boolean sAdjustIsRunning;
}
