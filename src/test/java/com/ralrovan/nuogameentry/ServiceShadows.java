/*
 * Robolectric shadows that replace the static callbacks the voice, ads and offerwall classes make.
 * Each one records its name and arguments into ShadowNuoApplicationJNI's call list, which tests
 * compare in order. A test enables them by listing the nested class in its @Config shadows.
 */
package com.ralrovan.nuogameentry;

import com.ralrovan.nuoservices.Offerwall;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only shadows of the outside services' engine callbacks; they record into ShadowNuoApplicationJNI's calls. */
public class ServiceShadows {
    @Implements(NuoVoIPClientAgora.class)
    public static class VoIP {
        @Implementation protected static void jni_OnError(int error) { ShadowNuoApplicationJNI.record("jni_OnError", error); }
        @Implementation protected static void jni_OnErrorWithInt(int error, int value) { ShadowNuoApplicationJNI.record("jni_OnErrorWithInt", error, value); }
        @Implementation protected static void jni_OnJoinChannel(int uid) { ShadowNuoApplicationJNI.record("jni_OnJoinChannel", uid); }
        @Implementation protected static void jni_OnLeaveChannel(int uid) { ShadowNuoApplicationJNI.record("jni_OnLeaveChannel", uid); }
        /**
         * Arrays are recorded through Arrays.toString, which gives entries such as
         * jni_OnAudioReceived([42],[0]).
         */
        @Implementation protected static void jni_OnAudioReceived(int[] ids, int[] levels) { ShadowNuoApplicationJNI.record("jni_OnAudioReceived", Arrays.toString(ids), Arrays.toString(levels)); }
    }

    /**
     * Records the incentivized-ad callbacks with their placement, plus the state or error code.
     */
    @Implements(IncentivizedAdsUnity.class)
    public static class Ads {
        @Implementation protected static void jniReady(String placement) { ShadowNuoApplicationJNI.record("jniReady", placement); }
        @Implementation protected static void jniStart(String placement) { ShadowNuoApplicationJNI.record("jniStart", placement); }
        @Implementation protected static void jniFinish(String placement, int state) { ShadowNuoApplicationJNI.record("jniFinish", placement, state); }
        @Implementation protected static void jniError(int error, String placement) { ShadowNuoApplicationJNI.record("jniError", error, placement); }
    }

    @Implements(Offerwall.class)
    public static class Wall {
        @Implementation protected static void onOfferwallAvailable(boolean available) { ShadowNuoApplicationJNI.record("onOfferwallAvailable", available); }
        @Implementation protected static void onOfferwallOpened() { ShadowNuoApplicationJNI.record("onOfferwallOpened"); }
        @Implementation protected static void onOfferwallShowFailed(int code) { ShadowNuoApplicationJNI.record("onOfferwallShowFailed", code); }
        /**
         * Records the credits, total and flag, and returns true to its caller.
         */
        @Implementation protected static boolean onOfferwallAdCredited(int credits, int total, boolean flag) { ShadowNuoApplicationJNI.record("onOfferwallAdCredited", credits, total, flag); return true; }
        @Implementation protected static void onGetOfferwallCreditsFailed(int code) { ShadowNuoApplicationJNI.record("onGetOfferwallCreditsFailed", code); }
        @Implementation protected static void onOfferwallClosed() { ShadowNuoApplicationJNI.record("onOfferwallClosed"); }
    }
}
