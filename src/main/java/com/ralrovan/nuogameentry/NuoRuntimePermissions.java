/*
 * Splits the app's permissions into required ones from NuoBuildConfiguration.REQUIRED_PERMISSIONS
 * and optional ones (all other permissions the manifest requests). It reports which are still
 * ungranted, requests them, and reads back the grant results. onCreate(Activity) builds one
 * instance, and each static method forwards to it. Before onCreate, the static methods return an
 * empty list, false or "", or do nothing. A private SharedPreferences file named
 * "NuoRuntimePermissions" records which optional permissions have already been asked for.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class NuoRuntimePermissions {
	/**
	 * The request codes let the activity's result callbacks tell the requests apart: required
	 * permission requests use 1 and optional ones use 2.
	 */
	static final public int PERMISSIONS_REQUEST_CODE = 1;

	static final public int OPTIONAL_PERMISSIONS_REQUEST_CODE = 2;

	static final public int WRITE_SETTINGS_REQUEST_CODE = 3;
	
	static final public int APP_SETTINGS_REQUEST_CODE = 4;

	private String[] optionalPermissions;

	/**
	 * Permissions in this list are skipped when the request message is built; WRITE_SETTINGS is
	 * granted in system settings, not through the runtime prompt.
	 */
	private final String[] specialCasePermissions = {
			"android.permission.WRITE_SETTINGS"
	};

	private final String[] requiredPermissions;

	private Activity activity;

	private static NuoRuntimePermissions singleton;

	/**
	 * Replaces any earlier instance, so later static calls use the new activity.
	 */
	public static void onCreate(Activity activity) {
		singleton = new NuoRuntimePermissions(activity);
	}

	public static ArrayList<String> checkMissingRequiredPermissions() {
		if (singleton == null) {
			return new ArrayList<String>();
		} else {
			return singleton.internalCheckMissingRequiredPermissions();
		}
	}

	public static ArrayList<String> checkMissingOptionalPermissions() {
		if (singleton == null) {
			return new ArrayList<String>();
		} else {
			return singleton.internalCheckMissingOptionalPermissions();
		}
	}

	public static ArrayList<String> checkMissingSpecialCasePermissions() {
		if (singleton == null) {
			return new ArrayList<String>();
		} else {
			return singleton.internalCheckMissingSpecialCasePermissions();
		}
	}

	public static boolean hasRequestedOptionalPermissions(String permission) {
		if (singleton == null) {
			return false;
		} else {
			return singleton.internalHasRequestedOptionalPermissions(permission);
		}
	}

	public static String getPermissionsRequestMessage(String message, ArrayList<String> permissions) {
		if (singleton == null) {
			return "";
		} else {
			return singleton.internalGetPermissionsRequestMessage(message, permissions);
		}
	}

	public static void cacheOptionalPermission(String permission) {
		if (singleton == null) {
			return;
		} else {
			singleton.internalOptionalCachePermission(permission);
		}
	}

	public static void requestRequiredPermissions(ArrayList<String> permissions) {
		if (singleton == null) {
			return;
		} else {
			singleton.internalRequestRequiredPermissions(permissions);
		}
	}

	public static void requestOptionalPermissions(ArrayList<String> permissions) {
		if (singleton == null) {
			return;
		} else {
			singleton.internalRequestOptionalPermissions(permissions);
		}
	}

	public static void requestSpecialCasePermissions(String permission) {
		if (singleton == null) {
			return;
		} else {
			singleton.internalRequestSpecialCasePermission(permission);
		}
	}

	public static ArrayList<String> getDeniedPermissions(String[] permissions, int[] grantResults) {
		if (singleton == null) {
			return new ArrayList<String>();
		} else {
			return singleton.internalGetDeniedPermissions(permissions, grantResults);
		}
	}

	public static boolean isPermissionRequired(String permission) {
		if (singleton == null) {
			return false;
		} else {
			return singleton.internalIsPermissionRequired(permission);
		}
	}

	public static boolean isPromptablePermission(String permission) {
		if (singleton == null) {
			return false;
		} else {
			return singleton.internalIsPromptablePermission(permission);
		}
	}

	public static boolean checkPermissionsResult(String[] permissions, int[] grantResults) {
		if (singleton == null) {
			return false;
		} else {
			return singleton.internalCheckPermissionsResult(permissions, grantResults);
		}
	}

	public static void showAppPermissionsSettings(int settingsType) {
		if (singleton == null) {
			return;
		} else {
			singleton.internalShowAppPermissionsSettings(settingsType);
		}
	}

	private NuoRuntimePermissions(Activity activity) {
		this.requiredPermissions = NuoBuildConfiguration.REQUIRED_PERMISSIONS;
		this.activity = activity;

		readManifestPermissions();
	}

	private void readManifestPermissions() {
		PackageInfo pi;
		try {
			// If the app's own package info cannot be read, this throws RuntimeException, so
			// construction fails instead of leaving optionalPermissions unset.
			pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Could not get PackageInfo for " + activity.getPackageName());
		}

		// A manifest permission equal to any required entry is left out; manifest {CAMERA,
		// INTERNET} with required {CAMERA} gives optional {INTERNET}.
		ArrayList<String> opt_list = new ArrayList<String>();

		if (pi.requestedPermissions != null && pi.requestedPermissions.length > 0) {
			for (String permission : pi.requestedPermissions) {
				/*
				 * If this permission is not in our list of required
				 * permissions, add it to the optional list.
				 *
				 */

				boolean bIsOptional = true;
				if (requiredPermissions != null) {
					for (String required : requiredPermissions) {
						if (permission.equals(required)) {
							bIsOptional = false;
							break;
						}
					}
				}

				if (bIsOptional)
					opt_list.add(permission);

			}
		}

		optionalPermissions = opt_list.toArray(new String[opt_list.size()]);
	}

	private ArrayList<String> internalCheckMissingRequiredPermissions() {
		ArrayList<String> permissions = new ArrayList<String>();

		// Below API 23, permissions are granted at install time, so none are reported missing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return permissions;
		} else {
			if (requiredPermissions != null) {
				for (String permission : requiredPermissions) {
					// Only names starting with "android" are checked, so app-defined permissions
					// are never reported.
					if (permission.startsWith("android")) {
						int permissionState = ContextCompat.checkSelfPermission(activity, permission);
						if (permissionState != PackageManager.PERMISSION_GRANTED) {
							permissions.add(permission);
						}
					}
				}
			}
		}

		return permissions;
	}

	private ArrayList<String> internalCheckMissingOptionalPermissions() {
		ArrayList<String> permissions = new ArrayList<String>();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return permissions;
		} else {
			// optionalPermissions is always assigned by readManifestPermissions, possibly as an
			// empty array, so this loop needs no null check.
			for (String permission : optionalPermissions) {
				if (permission.startsWith("android")) {
					int permissionState = ContextCompat.checkSelfPermission(activity, permission);
					if (permissionState != PackageManager.PERMISSION_GRANTED) {
						permissions.add(permission);
					}
				}
			}

			return permissions;
		}
	}

	private ArrayList<String> internalCheckMissingSpecialCasePermissions() {
		ArrayList<String> permissions = new ArrayList<String>();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return permissions;
		} else {

			for (RuntimePermissionType rpType : RuntimePermissionType.values()) {

				switch (rpType) {
					default:
						NuoLog.log("RuntimePermissions: Unknown permission - " + rpType);
						break;
				}
			}

			return permissions;
		}
	}

	private boolean internalHasSystemWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this.activity);
		}
	}

	/**
	 * Appends one reason paragraph per permission group to the given message, using the group's
	 * label and a string resource named permission_reason_ plus the group key. For group
	 * android.permission-group.LOCATION the key is "location", and if that resource exists the
	 * text gains "\n\n<group label>: <reason>". Special-case permissions, names PackageManager
	 * does not know, and groups without a resource add nothing.
	 */
	private String internalGetPermissionsRequestMessage(String preParsedMessage, ArrayList<String> permissions) {
		final PackageManager pm = activity.getPackageManager();
		final StringBuilder sb = new StringBuilder(preParsedMessage);

		final ArrayList<String> parsedGroups = new ArrayList<String>();

		for (String p : permissions) {
			if (internalIsPermissionSpecialCase(p)) {
				continue;
			}

			try {
				PermissionInfo permInfo = pm.getPermissionInfo(p, 0);

				// Only promptable permissions get a line; normal and signature permissions are
				// skipped before their group is looked up.
				if (internalIsPromptablePermission(p)) {
					PermissionGroupInfo permGroupInfo = pm.getPermissionGroupInfo(permInfo.group, 0);

					String groupLabel = permGroupInfo.loadLabel(pm).toString();
					// With no dot in the name, lastIndexOf gives -1, so the whole group name is
					// used as the key.
					String permGroupKey = permInfo.group.substring(permInfo.group.lastIndexOf('.') + 1).toLowerCase();

					// Optional per-group reason string, e.g. "permission_reason_location"
					int resid = activity.getResources().getIdentifier(
							"permission_reason_" + permGroupKey,
							"string",
							activity.getApplicationInfo().packageName
					);

					// A group is marked as done even when it has no reason string, so each group
					// adds at most one paragraph.
					if (!parsedGroups.contains(permInfo.group)) {
						if (resid != 0) {
							sb.append("\n\n");
							sb.append(groupLabel);
							sb.append(": ");
							sb.append(activity.getString(resid));
						}
						parsedGroups.add(permInfo.group);
					}
				}

			} catch (PackageManager.NameNotFoundException nnfe) {
				continue;
			}
		}

		return sb.toString();
	}

	private void internalOptionalCachePermission(String permission) {
		SharedPreferences preferences = activity.getSharedPreferences("NuoRuntimePermissions", Context.MODE_PRIVATE);
		// The flag is stored under the permission's own name, which
		// internalHasRequestedOptionalPermissions reads back with a default of false; apply writes
		// it asynchronously.
		preferences.edit().putBoolean(permission, true).apply();
	}
	
	private void internalRequestRequiredPermissions(ArrayList<String> permissions)
	{
		String[] perms = permissions.toArray(new String[permissions.size()]);
		ActivityCompat.requestPermissions(activity, perms, PERMISSIONS_REQUEST_CODE);
	}
	
	private void internalRequestOptionalPermissions(ArrayList<String> permissions)
	{
		String[] perms = permissions.toArray(new String[permissions.size()]);
		ActivityCompat.requestPermissions(activity, perms, OPTIONAL_PERMISSIONS_REQUEST_CODE);
	}
	
	private void internalRequestSpecialCasePermission(String permission)
	{
	}

	private boolean internalHasRequestedOptionalPermissions(String permission) {
		SharedPreferences preferences = activity.getSharedPreferences("NuoRuntimePermissions", Context.MODE_PRIVATE);
		return preferences.getBoolean(permission, false);
	}

	private ArrayList<String> internalGetDeniedPermissions(String[] permissions, int[] grantResults) {
		ArrayList<String> deniedPermissions = new ArrayList<String>();
		// Each name is paired with the result at the same index, so grantResults must be at least
		// as long as permissions or this throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < permissions.length; ++i) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(permissions[i]);
			}
		}

		return deniedPermissions;
	}

	/**
	 * Only grantResults is inspected. An empty array (the request was interrupted) returns false.
	 */
	private boolean internalCheckPermissionsResult(String[] permissions, int[] grantResults) {
		// The result starts true only when there are results, so [GRANTED, DENIED] returns false
		// at the second entry.
		boolean bPermissionsGranted = grantResults.length > 0;

		/*
		 * See if all permissions were granted.
		 *
		 */

		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				bPermissionsGranted = false;
				break;
			}
		}

		return bPermissionsGranted;
	}

	private boolean internalIsPermissionRequired(String permission) {
		for (String current_permission : requiredPermissions) {
			if (current_permission.equals(permission)) {
				return true;
			}
		}

		return false;
	}

	private boolean internalIsPermissionOptional(String permission) {
		for (String current_permission : optionalPermissions) {
			if (current_permission.equals(permission)) {
				return true;
			}
		}

		return false;
	}

	private boolean internalIsPermissionSpecialCase(String permission) {
		for (String current_permission : specialCasePermissions) {
			if (current_permission.equals(permission)) {
				return true;
			}
		}

		return false;
	}

	private boolean internalIsPromptablePermission(String permission) {
		final PackageManager pm = activity.getPackageManager();
		PermissionInfo permInfo;
		try {
			permInfo = pm.getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException nnfe) {
			return false;
		}

		// Flag bits are masked off to get the base protection level; any level other than normal
		// or signature, dangerous included, counts as promptable. Unknown names return false.
		final int protection = permInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;

		return (protection != PermissionInfo.PROTECTION_NORMAL && protection != PermissionInfo.PROTECTION_SIGNATURE);
	}

	private void internalShowAppPermissionsSettings(int settingsType) {
		final String packageName = activity.getPackageName();
		// Opens this app's page in system settings. settingsType becomes the request code, such as
		// APP_SETTINGS_REQUEST_CODE, which onActivityResult receives.
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + packageName));
		activity.startActivityForResult(intent, settingsType);
	}

	enum RuntimePermissionType {
		NUM_TYPES
	}
}
