package com.ralrovan.nuogameentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The secret key NuoEncrypt uses: made once per install, kept in the app's private preferences.
 * Validate replaces a missing or damaged key and holds it for NuoEncrypt.
 */
public class NuoKeyStore
{
	private static final String PREFS_NAME = "NuoKeyStore";
	private static final String PREF_KEY = "key";
	private static final int KEY_BYTES = 32;

	private static SecretKey mKey = null;

	public static void Validate( Context context )
	{
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		byte[] raw = decode( prefs.getString( PREF_KEY, null ) );

		if( raw == null || raw.length != KEY_BYTES )
		{
			raw = new byte[KEY_BYTES];
			new SecureRandom().nextBytes( raw );
			prefs.edit().putString( PREF_KEY, Base64.encodeToString( raw, Base64.NO_WRAP ) ).commit();
		}

		mKey = new SecretKeySpec( raw, "AES" );
	}

	// The key Validate holds, or null before it has run.
	static SecretKey getKey()
	{
		return mKey;
	}

	private static byte[] decode( String stored )
	{
		if( stored == null )
		{
			return null;
		}

		try
		{
			return Base64.decode( stored, Base64.NO_WRAP );
		}
		catch( IllegalArgumentException e )
		{
			return null;
		}
	}
}
