package com.ralrovan.nuogameentry;

import android.content.Context;

/**
 * Static unification class of audio services and jni entry points.
 */
public class NuoSound {
    /**
     * Null before onCreate and after onDestroy. Every accessor below dereferences it unchecked and
     * throws NullPointerException outside that window.
     */
    public static AudioRouteManager sInstance;

    /** This class is not constructed. */
    private NuoSound() {
        // Throws even if reached through reflection, so only the static members are used.
        throw new UnsupportedOperationException();
    }

    public static void onCreate(Context context) {
        sInstance = new AudioRouteManager();
        sInstance.init(context);
    }

    public static void onDestroy() {
        sInstance.close();
        sInstance = null;
    }

    public static void onResume() {
        sInstance.resume();
    }

    public static void onPause() {
        sInstance.pause();
    }


    // Notifies native code of an audio output change
    public static native void onAudioOutputChanged(int state);

    // Notifies native code of an audio input change
    public static native void onAudioInputChanged(int state);

    public static int getCurrentInput() {
        return sInstance.getMicrophoneRoute();
    }


    public static int getCurrentOutput() {
        return sInstance.getSpeakerRoute();
    }

    public static boolean isHighLatency() {
        return sInstance.isBluetoothOutput();
    }

    public static void debugPrintInfo() {
        sInstance.logAudioState();
    }

}
