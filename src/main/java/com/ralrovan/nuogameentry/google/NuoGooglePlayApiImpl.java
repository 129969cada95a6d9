/*
 * Checks for Google Play services, builds a Games client and runs its connection and sign-in flow
 * for one activity. internalConnect gates each connection attempt on the google_play preference
 * and a retry counter. onConnectionFailed starts Google's resolution or shows an error dialog. The
 * results of those screens come back through onActivityResult, which may connect again, rerun the
 * services check or disconnect. The client is passed on to NuoGoogleGamesApiImpl through
 * NuoGooglePlayApi.getGoogleApiClient.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.ralrovan.nuogameentry.NuoBuildConfiguration;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.R;

/**
 * Owns the shared GoogleApiClient. mEnabled becomes true only after the Play services check
 * succeeds and the client is built, and until then every public call returns early, except the
 * result of the check's resolution dialog, which runs the check again.
 */
public class NuoGooglePlayApiImpl implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, INuoGooglePlayApi {

    /**
     * Request code for the sign-in resolution and error dialogs; a RESULT_OK result leads to a new
     * connect.
     */
    private static final int REQUEST_CODE_SIGN_IN = 9001;
    /**
     * Request code for the services check dialog; its result reruns
     * checkGooglePlayServicesAvailable.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 19643;
    /**
     * Matches the achievements request in NuoGoogleGamesApiImpl; a sign-out result from that
     * screen disconnects the client.
     */
    private static final int GAMES_API_REQUEST = 5001;
    /**
     * Caps connect attempts between calls to forceRequestLogin. Trace: the counter starts at 0 and
     * a connect makes it 1; the failure has a resolution and 1 < 2, so sign-in starts; RESULT_OK
     * connects again, making it 2; a second failure with a resolution then does nothing, since 2 <
     * 2 is false.
     */
    private static final int MAX_RETRY_CONNECT = 2;
    /**
     * Default shared preferences key; while it is false, no connect, resolution or sign-in result
     * is acted on.
     */
    private static final String GOOGLE_PLAY_PREFERENCE = "google_play";
    private static final boolean LOG_ENABLED = true;

    private boolean mEnabled = false;
    private Activity mActivity = null;
    private GoogleApiClient mClient = null;
    /**
     * Counts connect calls made by internalConnect; only forceRequestLogin sets it back to 0.
     */
    private int mConnectRetryCounter = 0;

    @Override
    public void onCreate(Activity activity) {
        if(true)
            return;                                     // Google Play initialization is switched off

        if(!NuoBuildConfiguration.ENABLE_GOOGLE_PLAY_VERSION_CHECK)
            return;

        // Kept for the dialogs, preference reads and resolution launches in the other methods.
        mActivity = activity;

        checkGooglePlayServicesAvailable(mActivity);
    }

    @Override
    public void onStop() {
        if(!mEnabled)
            return;
        internalDisconnect();
    }

    /**
     * true means the request code belongs to this class, as decided in internalOnActivityResult.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!mEnabled && requestCode != PLAY_SERVICES_RESOLUTION_REQUEST)
            return false;
        return internalOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isGooglePlayServicesAvailable() {
        return mEnabled;
    }

    @Override
    public void forceRequestLogin() {
        if(!mEnabled)
            return;
        // Resetting the counter gives an explicit login request a fresh set of MAX_RETRY_CONNECT
        // attempts, which connect does not.
        mConnectRetryCounter = 0;
        internalConnect();
    }

    @Override
    public void connect() {
        if(mEnabled)
            internalConnect();
    }

    @Override
    public void disconnect() {
        if(mEnabled)
            internalDisconnect();
    }

    @Override
    public Object getGoogleApiClient() {
        // Null while disabled, so NuoGoogleGamesApiImpl gets no client before the services check
        // has succeeded.
        return mEnabled ? mClient : null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("NuoGooglePlayApiImpl");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("NuoGooglePlayApiImpl");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("NuoGooglePlayApi");
        }

        // With Google login turned off in preferences, a failure is dropped without any dialog.
        if(!shouldAllowGoogleLogin())
            return;

        // if the error has a resolution, start a Google Sign In activity to resolve it
        if (result.hasResolution() && mConnectRetryCounter < MAX_RETRY_CONNECT) {
            if (LOG_ENABLED) {
                NuoLog.log("NuoGooglePlayApi: Connection failed, starting resolution for result...");
            }
            // If launching the resolution fails, the fallback connect goes through internalConnect
            // and uses up one retry attempt.
            try {
                // The resolution screen's result comes back under REQUEST_CODE_SIGN_IN to
                // internalOnActivityResult.
                result.startResolutionForResult(mActivity, REQUEST_CODE_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // try to connect again if a connection issue occurs
                connect();
            }
        } else if (!result.hasResolution()) {
            // display a "Login Failed" dialog if connection fails
            int errorCode = result.getErrorCode();
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(mActivity, errorCode, REQUEST_CODE_SIGN_IN);

            // When no Google error dialog is returned, the generic sign-in failed message is shown
            // instead.
            if (errorDialog != null) {
                errorDialog.show();
            } else {
                Dialog dialog = makeSimpleDialog(mActivity, mActivity.getString(R.string.debug_sign_in_failed));
                dialog.show();
            }
        }
    }


    private static Dialog makeSimpleDialog(Activity activity, String text) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        return (new AlertDialog.Builder(activity)).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    private void checkGooglePlayServicesAvailable(Activity activity) {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Three outcomes: SUCCESS builds the client and enables the class; a user-resolvable error
        // shows Google's dialog, whose result reruns this check; any other error shows a toast,
        // reports the error and finishes the activity.
        final int statusCode = api.isGooglePlayServicesAvailable(activity);
        if(statusCode != ConnectionResult.SUCCESS) {
            if(api.isUserResolvableError(statusCode)) {
                // Cancelling the dialog leaves the class disabled and starts no further check.
                Dialog errorDialog = api.getErrorDialog(activity, statusCode, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // DO NOTHING
                    }
                });
                errorDialog.show();
            } else {
                // The toast is posted to the UI thread, while the error report and finish run
                // straight after on the calling thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Alert user to Google Play services APK availability problem.
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(activity, "GCM: No valid Google Play Services APK found, installation cancelled by user.", duration);
                        toast.show();
                    }
                });

                NuoLog.reportError("User cancelled Google Play Services installation.", null);

                activity.finish();
            }
        } else {
            // The client carries the Games API and games scope, and reports connection events and
            // failures back to this object.
            mClient = new GoogleApiClient.Builder(activity)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                                .build();

            // Set last, so getGoogleApiClient hands out only a fully built client.
            mEnabled = true;
        }
    }


    private boolean shouldAllowGoogleLogin() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // A missing key defaults to true, so login is allowed until something stores false.
        final boolean allowed = preferences.getBoolean(GOOGLE_PLAY_PREFERENCE, true);

        if (LOG_ENABLED) {
            NuoLog.log("NuoGooglePlayApi: shouldAllowGoogleLogin = " + allowed);
        }

        return allowed;
    }

    private void internalConnect() {
        if (LOG_ENABLED) {
            NuoLog.log("NuoGooglePlayApi: connect() mConnectRetryCounter = " + mConnectRetryCounter);
        }

        if(!shouldAllowGoogleLogin())
            return;

        // Skips while a connection exists or is in progress, so repeated calls do not use up retry
        // attempts.
        if(!mClient.isConnected() && !mClient.isConnecting()) {
            if (mConnectRetryCounter < MAX_RETRY_CONNECT) {
                mConnectRetryCounter++;
                mClient.connect();
            }
        }
    }

    private void internalDisconnect() {
        if (mClient.isConnected() || mClient.isConnecting()) {
            mClient.disconnect();
        }
    }

    private boolean internalOnActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_SIGN_IN) {

            // With login disallowed, the sign-in result is still reported as handled, but nothing
            // else happens.
            if(!shouldAllowGoogleLogin())
                return true;

            if (resultCode == Activity.RESULT_OK) {
                // Goes through connect, so it needs mEnabled and counts as a retry.
                connect();
            } else {
                // Bring up an error dialog to alert the user that sign-in failed.
                Dialog dialog = makeSimpleDialog(mActivity, mActivity.getString(R.string.debug_sign_in_failed));
                if (dialog != null) {
                    dialog.show();
                }
            }
            return true;
        } else if(requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            // Reruns the check regardless of resultCode; success now builds the client and enables
            // the class.
            checkGooglePlayServicesAvailable(mActivity);
            return true;
        } else if(requestCode == GAMES_API_REQUEST) {
            // When the user signed out from the achievements screen, the client is disconnected;
            // forceRequestLogin can connect it again.
            if(resultCode == GamesActivityResultCodes.RESULT_SIGN_OUT) {
                internalDisconnect();
            }
            return true;
        }
        // Any other request code is left for the caller.
        return false;
    }
}
