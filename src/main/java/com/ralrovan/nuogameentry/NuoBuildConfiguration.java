/*
 * startup starts NuoActivityResources and then fills the public static fields from the game's
 * resources; shutdown stops that helper. Until startup runs, the fields keep their defaults: the
 * GOOGLE storefront, false flags, an empty permission list, a null Adjust id and zero resource
 * ids.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

/**
 * Per-game build values, read by name from the game's resources (see NuoActivityResources).
 * Call startup after the activity is created and shutdown before it is destroyed.
 */
public class NuoBuildConfiguration {

	public enum Storefront { GOOGLE, SAMSUNG, AMAZON, GIANT, NETEASE, NEUNION }

	/**
	 * Not final, because startup overwrites it when a storefront resource exists. The two
	 * constants below come from the generated BuildConfig and are fixed when the app is built.
	 */
	public static Storefront STOREFRONT = Storefront.GOOGLE;
	public static final String TRUE_STOREFRONT = BuildConfig.TRUE_STOREFRONT;
	public static final boolean IS_DISTRIBUTION = BuildConfig.DIST;

	public static boolean INSTALL_ASSETS;
	public static boolean ENABLE_GOOGLE_DOWNLOAD;
	public static boolean ENABLE_GOOGLE_PLAY_VERSION_CHECK;
	public static String[] REQUIRED_PERMISSIONS = new String[0];

	public static int splash_background;
	public static int app_icon;
	public static String adjust_app_id;

	public static void startup( Activity activity )
	{
		NuoActivityResources.startup( activity );

		INSTALL_ASSETS = NuoActivityResources.getBoolean( "install_assets" );
		ENABLE_GOOGLE_DOWNLOAD = NuoActivityResources.getBoolean( "enable_google_download" );
		ENABLE_GOOGLE_PLAY_VERSION_CHECK = NuoActivityResources.getBoolean( "enable_google_play_version_check" );

		String storefront = NuoActivityResources.getString( "storefront" );
		if( storefront != null )
		{
			// valueOf needs the exact constant name, such as "AMAZON"; any other text throws
			// IllegalArgumentException out of startup.
			STOREFRONT = Storefront.valueOf( storefront );
		}

		String[] permissions = NuoActivityResources.getStringArray( "required_permissions" );
		// A missing array becomes an empty one, so callers can loop over it without a null check.
		REQUIRED_PERMISSIONS = (permissions != null) ? permissions : new String[0];

		adjust_app_id = NuoActivityResources.getString( "adjust_app_id" );
		splash_background = NuoActivityResources.getIdentifier( "splash_background", "layout" );
		app_icon = NuoActivityResources.getIdentifier( "app_icon", "drawable" );
	}

	public static void shutdown()
	{
		NuoActivityResources.shutdown();
	}
}
