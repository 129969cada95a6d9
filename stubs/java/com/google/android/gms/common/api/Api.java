// Stand-in for Google Play services' API descriptor (com.google.android.gms.common.api.Api).
package com.google.android.gms.common.api;

public final class Api {
    public Api(String name) {
    }
}
