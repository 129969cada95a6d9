package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.os.Bundle;

import com.a.a.h;

import org.json.JSONObject;

/**
 * Only amplitudeConfigure and amplitudeDisable check sAmplitudeIsRunning; the other calls go
 * through whether or not configure has run.
 */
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
		// Only the first call goes through; the flag is set before the calls below, so a second
		// caller returns at once.
		if( sAmplitudeIsRunning )
		{
			return;
		}
		sAmplitudeIsRunning = true;

		com.a.a.a_2.a().b();
		com.a.a.a_2.a().a( activity.getApplicationContext(), APIKey, userID ).a( activity.getApplication() );
	}


	public static void amplitudeDisable()
	{
		if( !sAmplitudeIsRunning )
		{
			return;
		}
	}


	/**
	 * data must not be null, since its toString() is called below.
	 */
	public static void customEvent( String eventName, JSONObject data )
	{
		com.a.a.a_2.a().a( eventName, data );

		// non-amplitude
		Bundle params = new Bundle();
		params.putString( eventName, data.toString() );
	}


	public static void purchaseEvent( String skuName, float price, int quantity )
	{
		com.a.a.a_2.a().a( skuName, quantity, price );

		Bundle params = new Bundle();
		params.putString( "skuName", skuName );
		params.putFloat( "price", price );
		params.putInt( "quantity", quantity );
	}


	public static void setUserID( String userID )
	{
		com.a.a.a_2.a().c( userID );
	}


	public static void setOptOut( boolean flag )
	{
		com.a.a.a_2.a().a( flag );
	}


	public static void setUserProperties( JSONObject userProperties, boolean replace )
	{
		com.a.a.a_2.a().a( userProperties, replace );
	}


	public static void setUserProperty( String propertyName, String propertyValue )
	{
		h identify = new h().b( propertyName, propertyValue );
		com.a.a.a_2.a().a( identify );
	}


	public static void setUserProperty( String propertyName, int propertyValue )
	{
		h identify = new h().b( propertyName, propertyValue );
		com.a.a.a_2.a().a( identify );
	}


	public static void setUserProperty( String propertyName, float propertyValue )
	{
		h identify = new h().b( propertyName, propertyValue );
		com.a.a.a_2.a().a( identify );
	}


	public static void setOnceUserProperty( String propertyName, String propertyValue )
	{
		h identify = new h().a( propertyName, propertyValue );
		com.a.a.a_2.a().a( identify );
	}


	public static void setOnceUserProperty( String propertyName, int propertyValue )
	{
		// The value is boxed here, while incrementUserProperty passes a raw int to a method of the
		// same name; the two calls differ only in that argument type.
		h identify = new h().a( propertyName, Integer.valueOf( propertyValue ) );
		com.a.a.a_2.a().a( identify );
	}


	public static void setOnceUserProperty( String propertyName, float propertyValue )
	{
		h identify = new h().a( propertyName, Float.valueOf( propertyValue ) );
		com.a.a.a_2.a().a( identify );
	}


	public static void incrementUserProperty( String propertyName, int propertyValue )
	{
		h identify = new h().a( propertyName, propertyValue );
		com.a.a.a_2.a().a( identify );
	}


	public static void incrementUserProperty( String propertyName, float propertyValue )
	{
		h identify = new h().a( propertyName, propertyValue );
		com.a.a.a_2.a().a( identify );
	}


	public static void unsetUserProperty( String propertyName )
	{
		h identify = new h().a( propertyName );
		com.a.a.a_2.a().a( identify );
	}


	private static boolean sAmplitudeIsRunning;
}
