// Stand-in for Google Play Games' activity result codes (com.google.android.gms.games.GamesActivityResultCodes).
package com.google.android.gms.games;

import android.app.Activity;

public final class GamesActivityResultCodes {
    // the player signed out from a games screen
    public static final int RESULT_SIGN_OUT = Activity.RESULT_FIRST_USER + 10000;

    private GamesActivityResultCodes() {
    }
}
