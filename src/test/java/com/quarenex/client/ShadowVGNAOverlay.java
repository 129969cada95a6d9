/*
 * Lets the replay tests run without the native library: a test calls reset, sets clock to what the
 * replay clock should report, then compares calls with the expected sequence.
 */
package com.quarenex.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow of VGNAOverlay's natives: records each call as "name(arg,...)" and answers the replay clock. */
@Implements(VGNAOverlay.class)
public class ShadowVGNAOverlay {
    /**
     * Static and shared by every test, so reset must run before each one.
     */
    static final List<String> calls = new ArrayList<>();
    static int clock;

    static void reset() { calls.clear(); clock = 0; }

    /**
     * Binding records nothing, so calls holds only the replay actions.
     */
    @Implementation protected static void nativeBind() {}
    @Implementation protected static void nativeExitReplay(boolean widget) { calls.add("exit(" + widget + ")"); }
    @Implementation protected static void nativeSeekReplay(int seconds) { calls.add("seek(" + seconds + ")"); }
    @Implementation protected static int nativeReplayClockSeconds() { return clock; }
    /**
     * Arrays.toString prints files in the same "[a, b]" form as List.toString, which the tests
     * compare against.
     */
    @Implementation protected static void nativeOpenSpectator(String id, String[] files, int latest, int section, boolean live) {
        calls.add("open(" + id + "," + Arrays.toString(files) + "," + latest + "," + section + "," + live + ")");
    }
    @Implementation protected static void nativeReturnHome() { calls.add("home()"); }
}
