// Stand-in for Google Play services' pending result (com.google.android.gms.common.api.PendingResult).
package com.google.android.gms.common.api;

/**
 * A result still to come; the callback hears it once it is there.
 */
public interface PendingResult<R extends Result> {
    void setResultCallback(ResultCallback<? super R> callback);
}
