// Stand-in for Google Play services' exception (com.google.android.gms.common.GooglePlayServicesRepairableException).
package com.google.android.gms.common;

/**
 * Play services is there but must be repaired first. Never thrown on a device without Play services.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
