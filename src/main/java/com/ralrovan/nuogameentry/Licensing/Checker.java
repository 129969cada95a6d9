/*
 * Decides whether the app may run. If the build turns licence checks off, it answers at once;
 * otherwise it uses Google's licensing library with a server-managed policy and the app's public
 * key from NuoActivityResources. An allow answers true. A refusal or an application error answers
 * false, and the error is also reported. Every answer goes through answer, which posts it to the
 * main looper.
 */
package com.ralrovan.nuogameentry.Licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.ralrovan.nuogameentry.BuildConfig;
import com.ralrovan.nuogameentry.NuoActivityResources;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.google.GoogleConfig;

/**
 * Google Play licence check. The answer reaches the callback on the UI thread, after CheckLicense
 * has returned.
 */
public class Checker
{
	public interface LicenseCallback
	{
		void onLicenseCheck( boolean licensed );
	}

	public static void CheckLicense( Context context, final LicenseCallback callback )
	{
		if( !BuildConfig.LICENSECHECK )
		{
			// With checks off, the answer is still posted rather than called directly, so callers
			// see the same ordering either way.
			answer( callback, true );
			return;
		}

		// The checker and the policy get the application context, so they do not hold on to the
		// calling activity.
		Context appContext = context.getApplicationContext();
		String deviceId = Settings.Secure.getString( appContext.getContentResolver(), Settings.Secure.ANDROID_ID );
		AESObfuscator obfuscator = new AESObfuscator( GoogleConfig.SALT, appContext.getPackageName(), deviceId );
		LicenseChecker checker = new LicenseChecker( appContext, new ServerManagedPolicy( appContext, obfuscator ), NuoActivityResources.getString( "PUBLIC_KEY" ) );

		checker.checkAccess( new LicenseCheckerCallback()
		{
			@Override
			public void allow( int reason )
			{
				answer( callback, true );
			}

			@Override
			public void dontAllow( int reason )
			{
				NuoLog.log( "Licence refused: " + reason );
				answer( callback, false );
			}

			@Override
			public void applicationError( int errorCode )
			{
				NuoLog.reportError( "Licence check error: " + errorCode, null );
				// A check error counts as not licensed.
				answer( callback, false );
			}
		} );
	}

	private static void answer( final LicenseCallback callback, final boolean licensed )
	{
		// A new main-looper Handler is made for each answer, so the callback runs on the UI thread
		// whichever thread the library answers on.
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				callback.onLicenseCheck( licensed );
			}
		} );
	}
}
