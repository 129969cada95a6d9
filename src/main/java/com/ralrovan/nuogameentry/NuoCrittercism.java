package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.crittercism.app.Crittercism;

/**
 * Crash reporting: started once with the app id of this build, then fed breadcrumbs.
 * NuoLog.reportError sends handled exceptions to the same reporter.
 */
public class NuoCrittercism
{
	public static void onCreate( Activity activity )
	{
		String appId = NuoActivityResources.getString( "crittercism_app_id" );
		if( appId == null )
		{
			NuoLog.log( "NuoCrittercism: no crittercism_app_id, crash reporting stays off", NuoLog.LogLevel.WARNING );
			return;
		}

		Crittercism.initialize( activity.getApplicationContext(), appId );
	}

	public static void addBreadcrumb( String breadcrumb )
	{
		Crittercism.leaveBreadcrumb( breadcrumb );
	}
}
