// Stand-in for the Google Play licensing library's AESObfuscator: the licence server refuses every check, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
