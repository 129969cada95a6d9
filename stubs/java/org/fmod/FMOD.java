// Stand-in for FMOD's Android Java glue (org.fmod.FMOD): keeps whether it is initialized and with which context.
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context sContext;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized void close() {
        sContext = null;
    }

    public static synchronized boolean checkInit() {
        return sContext != null;
    }
}
