/*
 * Holds one ResourceFinder built from the activity passed to startup and forwards every lookup to
 * it through static methods. Before startup or after shutdown, each lookup returns a default
 * instead: false, 0 or null.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

// manages access to resources for the application's entry point activity.
// always call startup after the activity is created and shutdown before the activity is destroyed.
public class NuoActivityResources
{
	private static ResourceFinder singleton;

	static public void startup( Activity activity )
	{
		// A second startup while a finder exists keeps the old finder, so the new activity is
		// ignored until shutdown clears the field.
		if( singleton == null )
		{
			singleton = new ResourceFinder( activity );
		}

	}


	static public void shutdown()
	{
		singleton = null;
	}


	static public final boolean hasIdentifier( String key, String group )
	{
		// The field is read once into a local, so the null check and the lookup use the same
		// finder.
		ResourceFinder finder = NuoActivityResources.singleton;
		return ((finder == null) ? false : finder.hasResource( key, group ));
	}


	static public final int getIdentifier( String key, String group )
	{
		ResourceFinder finder = NuoActivityResources.singleton;
		return ((finder == null) ? 0 : finder.getResourceId( key, group ));
	}


	static public final String getString( String key )
	{
		ResourceFinder finder = NuoActivityResources.singleton;
		return ((finder == null) ? null : finder.getString( key ));
	}


	static public final String[] getStringArray( String key )
	{
		ResourceFinder finder = NuoActivityResources.singleton;
		return ((finder == null) ? null : finder.getStringArray( key ));
	}


	static public final boolean getBoolean( String key )
	{
		ResourceFinder finder = NuoActivityResources.singleton;
		return ((finder == null) ? false : finder.getBoolean( key ));
	}
}
