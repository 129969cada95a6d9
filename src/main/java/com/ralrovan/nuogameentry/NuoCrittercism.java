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
		Crittercism.initialize( activity.getApplicationContext(), NuoActivityResources.getString( "crittercism_app_id" ) );
	}

	public static void addBreadcrumb( String breadcrumb )
	{
		Crittercism.leaveBreadcrumb( breadcrumb );
	}
}
