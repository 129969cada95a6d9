// Stand-in for Google Play services' OAuth scope (com.google.android.gms.common.api.Scope).
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) {
    }
}
