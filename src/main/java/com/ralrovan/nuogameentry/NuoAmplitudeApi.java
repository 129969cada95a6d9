/*
 * Static wrapper around the Amplitude analytics SDK. amplitudeConfigure sets up the shared
 * Amplitude instance once, guarded by a running flag, and turns on foreground tracking for the
 * application. The event, revenue and user-property methods call the same shared instance directly
 * and do not check that flag. Each user-property change is sent as a single Identify operation.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.os.Bundle;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;

import org.json.JSONObject;

public class NuoAmplitudeApi
{
	private static final boolean LOG_ENABLED = false;


	public static void onResume( Activity activity )
	{

	}


	public static void onPause( Activity activity )
	{

	}


	public static void amplitudeConfigure( Activity activity, String APIKey, String userID )
	{
		if( sAmplitudeIsRunning )
		{
			return;
		}
		// The flag is set before setup, so a repeat call with a different key or user ID is
		// ignored.
		sAmplitudeIsRunning = true;

		// Called before initialize, so the device ID choice is already in place when the instance
		// starts.
		Amplitude.getInstance().useAdvertisingIdForDeviceId();
		Amplitude.getInstance().initialize( activity.getApplicationContext(), APIKey, userID ).enableForegroundTracking( activity.getApplication() );
	}


	public static void amplitudeDisable()
	{
		if( !sAmplitudeIsRunning )
		{
			return;
		}
	}


	public static void customEvent( String eventName, JSONObject data )
	{
		Amplitude.getInstance().logEvent( eventName, data );

		// non-amplitude
		Bundle params = new Bundle();
		params.putString( eventName, data.toString() );
	}


	public static void purchaseEvent( String skuName, float price, int quantity )
	{
		// The SDK call takes quantity before price, which is the reverse of this method's
		// parameter order.
		Amplitude.getInstance().logRevenue( skuName, quantity, price );

		Bundle params = new Bundle();
		params.putString( "skuName", skuName );
		params.putFloat( "price", price );
		params.putInt( "quantity", quantity );
	}


	public static void setUserID( String userID )
	{
		// Replaces the user ID given at configure time for events sent afterward.
		Amplitude.getInstance().setUserId( userID );
	}


	public static void setOptOut( boolean flag )
	{
		// With opt-out set to true, the SDK stops tracking and sending events for this user.
		Amplitude.getInstance().setOptOut( flag );
	}


	public static void setUserProperties( JSONObject userProperties, boolean replace )
	{
		// The replace flag is passed straight to the SDK, which decides how these properties
		// combine with the existing ones.
		Amplitude.getInstance().setUserProperties( userProperties, replace );
	}


	public static void setUserProperty( String propertyName, String propertyValue )
	{
		Identify identify = new Identify().set( propertyName, propertyValue );
		Amplitude.getInstance().identify( identify );
	}


	public static void setUserProperty( String propertyName, int propertyValue )
	{
		Identify identify = new Identify().set( propertyName, propertyValue );
		Amplitude.getInstance().identify( identify );
	}


	public static void setUserProperty( String propertyName, float propertyValue )
	{
		Identify identify = new Identify().set( propertyName, propertyValue );
		Amplitude.getInstance().identify( identify );
	}


	public static void setOnceUserProperty( String propertyName, String propertyValue )
	{
		// setOnce only takes effect while the property has no value, so a later call with a new
		// value leaves the first one in place.
		Identify identify = new Identify().setOnce( propertyName, propertyValue );
		Amplitude.getInstance().identify( identify );
	}


	public static void setOnceUserProperty( String propertyName, int propertyValue )
	{
		Identify identify = new Identify().setOnce( propertyName, propertyValue );
		Amplitude.getInstance().identify( identify );
	}


	public static void setOnceUserProperty( String propertyName, float propertyValue )
	{
		Identify identify = new Identify().setOnce( propertyName, propertyValue );
		Amplitude.getInstance().identify( identify );
	}


	public static void incrementUserProperty( String propertyName, int propertyValue )
	{
		// add increments the existing numeric value by propertyValue, and a negative value
		// decrements it.
		Identify identify = new Identify().add( propertyName, propertyValue );
		Amplitude.getInstance().identify( identify );
	}


	public static void incrementUserProperty( String propertyName, float propertyValue )
	{
		Identify identify = new Identify().add( propertyName, propertyValue );
		Amplitude.getInstance().identify( identify );
	}


	public static void unsetUserProperty( String propertyName )
	{
		// Removes the property from the user instead of setting it to an empty value.
		Identify identify = new Identify().unset( propertyName );
		Amplitude.getInstance().identify( identify );
	}


	private static boolean sAmplitudeIsRunning;
}
