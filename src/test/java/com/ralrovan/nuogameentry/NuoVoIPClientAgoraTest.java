/*
 * Tests NuoVoIPClientAgora with its native callbacks replaced by the recording shadows in
 * ServiceShadows, so each test checks the ordered list of callbacks against the calls it made.
 * setUp creates an activity and starts the client with an app id, and tearDown shuts it down. The
 * tests cover joining and leaving with volume reports, mute failures reported with a user id,
 * startup with an empty id, and the record-audio permission check.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import io.agora.rtc.RtcEngine;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNuoApplicationJNI.class, ServiceShadows.VoIP.class})
public class NuoVoIPClientAgoraTest {
    // Errors reach the native side as the enum's ordinal, so the expected calls are built from the
    // same value.
    private static final int MUTE_FAILED = AgoraListener.VoipError.VOIP_ERROR_FAILED_ACTION_MUTE_USER.ordinal();
    private Activity activity;

    @Before
    public void setUp() {
        ShadowNuoApplicationJNI.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NuoVoIPClientAgora.onCreate(activity);
        NuoVoIPClientAgora.startup("voice-app");
    }

    @After
    public void tearDown() {
        // Also runs after the test that already shut the client down, so a second shutdown has to
        // pass without error.
        NuoVoIPClientAgora.shutdown();
    }

    @Test
    public void joinReportsVolumesUntilLeaveAndShutdownMakesItUnavailable() {
        assertTrue(NuoVoIPClientAgora.isAvailable());
        NuoVoIPClientAgora.joinChannel("match-7", 42, "token");
        // The join token is expected to reach the engine unchanged.
        assertEquals("token", RtcEngine.getChannelToken());
        assertTrue(NuoVoIPClientAgora.isInChannel());
        assertEquals("match-7", NuoVoIPClientAgora.getChannelName());
        NuoVoIPClientAgora.mute(true);
        NuoVoIPClientAgora.deafen(true);
        // Within 200 ms of main-looper time, exactly one volume report is expected: user 42 at
        // level 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        NuoVoIPClientAgora.leaveChannel();
        assertFalse(NuoVoIPClientAgora.isInChannel());
        // After leaving, a further 400 ms brings no more volume reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        NuoVoIPClientAgora.shutdown();
        assertFalse(NuoVoIPClientAgora.isAvailable());
        assertEquals(Arrays.asList("jni_OnJoinChannel(42)", "jni_OnAudioReceived([42],[0])", "jni_OnLeaveChannel(42)"),
                ShadowNuoApplicationJNI.calls());
    }

    @Test
    public void failedMutesReportTheUser() {
        NuoVoIPClientAgora.joinChannel("match-8", 5, null);
        // Muting user 99 is expected to fail and report error MUTE_FAILED with 99.
        NuoVoIPClientAgora.muteUser(99, true);
        NuoVoIPClientAgora.leaveChannel();
        // Muting oneself after leaving is also expected to fail, and this time it reports the
        // client's own uid, 5.
        NuoVoIPClientAgora.mute(true);
        assertEquals(Arrays.asList("jni_OnJoinChannel(5)", "jni_OnErrorWithInt(" + MUTE_FAILED + ",99)",
                "jni_OnLeaveChannel(5)", "jni_OnErrorWithInt(" + MUTE_FAILED + ",5)"), ShadowNuoApplicationJNI.calls());
    }

    @Test
    public void startupWithoutAppIdFails() {
        // setUp already started the client, so it is shut down first to test startup alone.
        NuoVoIPClientAgora.shutdown();
        // An empty app id throws and leaves the client unavailable.
        assertThrows(RuntimeException.class, () -> NuoVoIPClientAgora.startup(""));
        assertFalse(NuoVoIPClientAgora.isAvailable());
    }

    @Test
    public void hasPermissionsFollowsRecordAudio() {
        // Build configuration and runtime permissions are started first so hasPermissions can run
        // its check.
        NuoBuildConfiguration.startup(activity);
        NuoRuntimePermissions.onCreate(activity);
        assertFalse(NuoVoIPClientAgora.hasPermissions());
        // Granting RECORD_AUDIO alone turns the result from false to true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(NuoVoIPClientAgora.hasPermissions());
    }
}
