/*
 * Checks that the rewarded-ad wrapper reports to the engine only through the JNI shadow, whose
 * recorded calls each test compares in order. Startup needs a game activity set on NuoHelpers
 * beforehand. The network's answers come in two ways: looper idling after startup, and listener
 * callbacks called directly. Setup clears the recorded calls and teardown shuts the wrapper down,
 * so no test sees another's static state.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.ads.UnityAds;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNuoApplicationJNI.class, ServiceShadows.Ads.class})
public class IncentivizedAdsUnityTest {
    @Before
    public void setUp() {
        ShadowNuoApplicationJNI.reset();
    }

    @After
    public void tearDown() {
        // Shutdown and clearing the game activity undo the static state startup left, which the
        // next test would otherwise inherit.
        IncentivizedAdsUnity.shutdown();
        NuoHelpers.setGameActivity(null);
    }

    @Test
    public void noFillPlacementIsNotAvailableAndListenerCallsReachTheEngine() {
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).get();
        NuoHelpers.setGameActivity(game);
        IncentivizedAdsUnity.startup("1234567", true, false);
        // Startup's initialisation is posted to the main looper, so the service is reported
        // available only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IncentivizedAdsUnity.isServiceAvailable());
        // The service is up, but this placement has nothing to show, so it is not offered.
        assertFalse(IncentivizedAdsUnity.areAdsAvailable("rewardedVideo"));
        IncentivizedAdsUnity.displayAd("rewardedVideo", "callback-1");
        // Asking to show an ad that is not available sends nothing to the engine, not even an
        // error.
        assertEquals(Collections.emptyList(), ShadowNuoApplicationJNI.calls());

        // The network reports a show it cannot make to the listener startup registered.
        UnityAds.show(game, "rewardedVideo");
        // A fresh instance forwards its callbacks too, so forwarding does not depend on the
        // instance that startup registered.
        IncentivizedAdsUnity listener = new IncentivizedAdsUnity();
        listener.onUnityAdsReady("p");
        listener.onUnityAdsStart("p");
        listener.onUnityAdsFinish("p", UnityAds.FinishState.COMPLETED);
        // The engine gets enum ordinals rather than names: the error code with the placement that
        // failed to show, then each callback with its placement and, for finish, the FinishState
        // ordinal.
        assertEquals(Arrays.asList("jniError(" + UnityAds.UnityAdsError.SHOW_ERROR.ordinal() + ",rewardedVideo)",
                "jniReady(p)", "jniStart(p)", "jniFinish(p," + UnityAds.FinishState.COMPLETED.ordinal() + ")"),
                ShadowNuoApplicationJNI.calls());
    }

    @Test
    public void placementStillLoadingIsNotAvailable() {
        NuoHelpers.setGameActivity(Robolectric.buildActivity(NuoActivityGame.class).get());
        IncentivizedAdsUnity.startup("1234567", false, false);
        // Without an idle the SDK has not finished initialising, so the placement is still WAITING
        // and counts as unavailable.
        assertEquals(UnityAds.PlacementState.WAITING, UnityAds.getPlacementState("rewardedVideo"));
        assertFalse(IncentivizedAdsUnity.areAdsAvailable("rewardedVideo"));
    }

    @Test
    public void startupWithoutGameActivityReportsAnError() {
        NuoHelpers.setGameActivity(null);
        // With no game activity, startup reports INVALID_ARGUMENT with a null placement and leaves
        // the service unavailable.
        IncentivizedAdsUnity.startup("1234567", false, false);
        assertFalse(IncentivizedAdsUnity.isServiceAvailable());
        assertEquals(Arrays.asList("jniError(" + UnityAds.UnityAdsError.INVALID_ARGUMENT.ordinal() + ",null)"),
                ShadowNuoApplicationJNI.calls());
    }
}
