// Stand-in for the Google Play licensing library's ServerManagedPolicy: the licence server refuses every check, so there is no answer to keep.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public static final int NOT_LICENSED = 0x0231;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
