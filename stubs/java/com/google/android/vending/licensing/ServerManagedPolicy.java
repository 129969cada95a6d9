// Stand-in for the Google Play licensing library's ServerManagedPolicy: it keeps the licence server's last answer, obfuscated, in the app's preferences.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy {
    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;

    private static final String PREFS_FILE = "licensing_policy";
    private static final String KEY_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences mPreferences;
    private final AESObfuscator mObfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
    }

    void processServerResponse(int response) {
        mPreferences.edit().putString(KEY_LAST_RESPONSE, mObfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE)).commit();
    }

    // Access only while the server's last answer was LICENSED.
    boolean allowAccess() {
        String last = mObfuscator.unobfuscate(mPreferences.getString(KEY_LAST_RESPONSE, null), KEY_LAST_RESPONSE);
        return Integer.toString(LICENSED).equals(last);
    }
}
