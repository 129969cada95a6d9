/*
 * Starts and stops the advertising identifier fetch for a context.
 */
package com.ralrovan.nuogameentry.google;

import android.content.Context;

public interface INuoGoogleAdvertising {
    void startup(Context context);
    void shutdown();
}
