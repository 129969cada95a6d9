// Stand-in for Google Play services' availability check (com.google.android.gms.common.GoogleApiAvailability).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Looks for the Play services package on the device. Its absence can be resolved by the user only
 * where a store is installed to get it from.
 */
public class GoogleApiAvailability {
    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String STORE_PACKAGE = "com.android.vending";

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        mContext = context.getApplicationContext();
        // Only checks that the package is installed. Play services' own check can also return
        // codes such as update required or disabled, which this stub never does.
        return isInstalled(context, PLAY_SERVICES_PACKAGE) ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        // Here the answer depends on the context of the last check and on whether the store is
        // installed. The library decides from the error code alone.
        return errorCode == ConnectionResult.SERVICE_MISSING && mContext != null && isInstalled(mContext, STORE_PACKAGE);
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return getErrorDialog(activity, errorCode, requestCode, null);
    }

    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode, DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS)
            return null;
        mContext = activity.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available on this device (error " + errorCode + ").")
                .setOnCancelListener(cancelListener);
        if (isUserResolvableError(errorCode)) {
            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE)), requestCode);
                    } catch (ActivityNotFoundException e) {
                        dialog.cancel();
                    }
                }
            });
        } else {
            builder.setNeutralButton(android.R.string.ok, null);
        }
        return builder.create();
    }

    // the context of the last check, to look for the store in
    private Context mContext;

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
