/*
 * Static front for the Play services client: initialize creates NuoGooglePlayApiImpl by
 * reflection, and every method forwards to it when it exists. If the class cannot be loaded or
 * created, the exception is dropped and smInstance stays null, so each call does nothing or
 * returns false or null.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;
import android.content.Intent;

public class NuoGooglePlayApi {
    /**
     * Created at most once and null until initialize succeeds.
     */
    private static INuoGooglePlayApi smInstance;

    public static void initialize() {
        if(smInstance != null)
            return;
        try {
            // newInstance needs an accessible no-argument constructor; NuoGooglePlayApiImpl has
            // only the implicit one.
            smInstance = (INuoGooglePlayApi) Class.forName("com.ralrovan.nuogameentry.google.NuoGooglePlayApiImpl").newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {

        }
    }

    public static void onCreate(Activity activity) {
        initialize();
        if(smInstance != null)
            smInstance.onCreate(activity);
    }

    public static void onStop() {
        if(smInstance != null)
            smInstance.onStop();
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // false also when no implementation exists, so the caller treats the request code as not
        // handled here.
        return smInstance != null && smInstance.onActivityResult(requestCode, resultCode, data);
    }

    public static boolean isGooglePlayServicesAvailable() {
        return smInstance != null && smInstance.isGooglePlayServicesAvailable();
    }

    public static void forceRequestLogin() {
        if(smInstance != null)
            smInstance.forceRequestLogin();
    }

    public static void connect() {
        if(smInstance != null)
            smInstance.connect();
    }

    public static void disconnect() {
        if(smInstance != null)
            smInstance.disconnect();
    }

    public static final Object getGoogleApiClient() {
        return smInstance != null ? smInstance.getGoogleApiClient() : null;
    }
}
