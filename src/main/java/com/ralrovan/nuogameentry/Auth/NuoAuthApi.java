/*
 * Picks an auth backend class from the build's storefront, creates it by reflection with the
 * activity, and keeps it in one static field. Each static wrapper forwards to that instance, or
 * does nothing and returns false or an empty string when none was loaded. The three native methods
 * are declared for native code and are not called from this class.
 */
package com.ralrovan.nuogameentry.Auth;

import android.app.Activity;

import com.ralrovan.nuogameentry.NuoBuildConfiguration;
import com.ralrovan.nuogameentry.NuoLog;

import java.lang.reflect.Constructor;

public class NuoAuthApi {
	/**
	 * Null until onCreate loads a backend; every wrapper checks it before use.
	 */
	protected static INuoAuthProvider mImpl;

	protected NuoAuthApi()											{ }

	public static void onCreate(Activity popActivity)
	{
		// For any storefront other than NEUNION the name stays empty, Class.forName throws, and
		// the catch only logs, leaving mImpl as it was.
		String className = "";
		switch (NuoBuildConfiguration.STOREFRONT)
		{
		case NEUNION:	className = "com.ralrovan.nuogameentry.Auth.NEUnion.NuoNeunionAuthApi";	break;
		default:
			break;
		}

		try {
			Class<?> serviceClass = Class.forName(className);
			// The backend must have a public constructor taking exactly an Activity; otherwise
			// getConstructor throws and the load is logged as failed.
			Constructor<?> cons = serviceClass.getConstructor(Activity.class);
			mImpl = (INuoAuthProvider)cons.newInstance(popActivity);
		} catch(Exception e) {
			NuoLog.log("Failed to load Auth Service:[" + className + "]");
		}
	}

	public static void initialize()									{ if (mImpl != null) { mImpl.initialize(); } }
	public static void login()										{ if (mImpl != null) { mImpl.login(); } }
	public static void logout()										{ if (mImpl != null) { mImpl.logout(); } }
	public static boolean isThirdPartyAuthAvailable()				{ if (mImpl != null) { return mImpl.isAvailable(); } return false; }
	public static void setRoleData(String roleID, String roleName, String serverID, String serverName, String roleLevel) { if (mImpl != null) { mImpl.setRoleData(roleID, roleName, serverID, serverName, roleLevel); }  }
	public static String getChannelID()								{ if (mImpl != null) { return mImpl.getChannelID(); } return ""; }
	public static boolean isKnownChannelID(String channelID)		{ if (mImpl != null) { return mImpl.isKnownChannelID(channelID); } return false; }
	public static void requestNewAuthentication()					{ if (mImpl != null) { mImpl.requestNewAuthentication(); } }
	public static void requestShutdown()							{ if (mImpl != null) { mImpl.requestShutdown(); } }
	
	// ------------------------------------------------
	// C Call-Out(s)
	// ------------------------------------------------
	public static native void nativeLoginSuccess(String accessToken);
	public static native void nativeLoginFailed();
	public static native void nativeLogout();
}
