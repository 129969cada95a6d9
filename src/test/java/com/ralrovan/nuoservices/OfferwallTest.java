/*
 * Tests Offerwall with IronSource replaced by the ServiceShadows.Wall shadow, driving it through
 * Services' lifecycle hooks on a plain Activity. setUp hands the activity to Services, then starts
 * the wall with a key. tearDown shuts the wall down, then detaches the activity. Engine callbacks
 * are checked as the call strings recorded by ShadowNuoApplicationJNI.
 */
package com.ralrovan.nuoservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ralrovan.nuogameentry.ServiceShadows;
import com.ralrovan.nuogameentry.ShadowNuoApplicationJNI;

import java.lang.reflect.Field;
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
@Config(shadows = {ShadowNuoApplicationJNI.class, ServiceShadows.Wall.class})
public class OfferwallTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowNuoApplicationJNI.reset();
        // A static flag that an earlier test's show may have left set.
        Services.sIgnoreSuspendResumeOnce = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Services.onCreate(activity);
        Offerwall.startup("wall-key");
    }

    @After
    public void tearDown() {
        Offerwall.shutdown();
        Services.onDestroy(activity);
    }

    @Test
    public void showFollowsTheActivityAndRegionIsACustomParameter() {
        // The first show sets the flag that makes Services skip one suspend/resume. With
        // IronSource shadowed it fails as not available.
        Offerwall.show();
        assertTrue(Services.sIgnoreSuspendResumeOnce);
        Services.onPause(activity);
        Offerwall.show();
        Services.onResume(activity);
        Offerwall.show();
        Offerwall.setRegion("eu");
        assertEquals(Collections.singletonMap("region", "eu"), SupersonicConfig.getConfigObj().getOfferwallCustomParams());
        // The first entry was recorded by startup in setUp, since reset() ran before it. After
        // that: not available while resumed, no activity while paused, not available again after
        // resume.
        assertEquals(Arrays.asList("onOfferwallAvailable(false)", "onOfferwallShowFailed(" + IronSource.ERROR_NOT_AVAILABLE + ")",
                "onOfferwallShowFailed(" + IronSource.ERROR_NO_ACTIVITY + ")", "onOfferwallShowFailed(" + IronSource.ERROR_NOT_AVAILABLE + ")"),
                ShadowNuoApplicationJNI.calls());
    }

    @Test
    public void delegateCallsReachTheEngineAndClosingAsksForCredits() throws Exception {
        // Reads Offerwall's private static mOfferwall, then that object's mDelegate. The delegate
        // is the listener handed to IronSource.
        OfferwallListener delegate = (OfferwallListener) field(field(null, "mOfferwall"), "mDelegate");
        // Drops the calls from setUp, so only the delegate's calls remain.
        ShadowNuoApplicationJNI.reset();
        delegate.onOfferwallOpened();
        assertTrue(delegate.onOfferwallAdCredited(10, 30, true));
        delegate.onOfferwallShowFailed(new IronSourceError(7));
        delegate.onGetOfferwallCreditsFailed(new IronSourceError(8));
        delegate.onOfferwallClosed();
        assertEquals(Arrays.asList("onOfferwallOpened()", "onOfferwallAdCredited(10,30,true)", "onOfferwallShowFailed(7)",
                "onGetOfferwallCreditsFailed(8)", "onOfferwallClosed()", "onGetOfferwallCreditsFailed(" + IronSource.ERROR_NO_CONNECTION + ")"),
                ShadowNuoApplicationJNI.calls());
    }

    @Test
    public void afterShutdownNothingReachesTheEngine() {
        Offerwall.shutdown();
        ShadowNuoApplicationJNI.reset();
        Offerwall.show();
        Offerwall.queryCredits();
        assertEquals(Collections.emptyList(), ShadowNuoApplicationJNI.calls());
        // Restarts the wall so tearDown's shutdown has a started wall to stop.
        Offerwall.startup("wall-key"); // for tearDown
    }

    // A null owner reads a static field declared on Offerwall; any other owner reads a field
    // declared on its own class.
    private static Object field(Object owner, String name) throws Exception {
        Field f = (owner == null ? Offerwall.class : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
