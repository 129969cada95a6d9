/*
 * Three Robolectric shadows, one nested class per service, each sending its engine callback to
 * ShadowNuoApplicationJNI.record. Text-field, video and sound events therefore appear in the same
 * ordered call list as the bridge calls. A nested class applies only where a test names it in its
 * shadows config.
 */
package com.ralrovan.nuogameentry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadows of the engine callbacks of the services; calls go to ShadowNuoApplicationJNI's record. */
public class ShadowServiceNatives {
    @Implements(TextField.class)
    public static class Text {
        @Implementation protected static void keyboardTextEvent(int type, String text) { ShadowNuoApplicationJNI.record("keyboardTextEvent", type, text); }
    }

    @Implements(VideoPlayer.class)
    public static class Video {
        @Implementation protected static void onPlaybackFinished() { ShadowNuoApplicationJNI.record("onPlaybackFinished"); }
    }

    @Implements(NuoSound.class)
    public static class Sound {
        @Implementation protected static void onAudioOutputChanged(int state) { ShadowNuoApplicationJNI.record("onAudioOutputChanged", state); }
        @Implementation protected static void onAudioInputChanged(int state) { ShadowNuoApplicationJNI.record("onAudioInputChanged", state); }
    }
}
