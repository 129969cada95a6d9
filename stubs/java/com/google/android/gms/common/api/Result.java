// Stand-in for Google Play services' asynchronous result (com.google.android.gms.common.api.Result).
package com.google.android.gms.common.api;

public interface Result {
}
