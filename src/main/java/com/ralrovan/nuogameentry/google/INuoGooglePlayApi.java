/*
 * Lifecycle hooks, connection control and the shared client handle for Google Play services,
 * reached through the static NuoGooglePlayApi wrapper.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;
import android.content.Intent;

public interface INuoGooglePlayApi {
    void onCreate(Activity activity);
    void onStop();
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
    boolean isGooglePlayServicesAvailable();
    void forceRequestLogin();
    void connect();
    void disconnect();
    Object getGoogleApiClient();
}
