package com.ralrovan.nuogameentry.google;

/**
 * Google Play values of this build.
 */
public class GoogleConfig {
    // Salt of the licensing obfuscator (20 bytes).
    public static final byte[] SALT = new byte[] {
            23, 115, 40, 63, -91, -63, -27, 117, 114, -54, -38, 44, 86, -57, -57, -39, 102, -77, 105, -21
    };
}
