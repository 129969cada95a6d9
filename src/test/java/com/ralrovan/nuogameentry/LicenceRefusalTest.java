/*
 * Runs the launch chain with a licence check that refuses. Each test checks one activity's answer
 * to the refusal. The answer is always delivered through the main looper, so every test idles it
 * before looking at the outcome. The launcher closes after a delay, the installer ends cancelled
 * with no data, and the game activity finishes.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralrovan.nuogameentry.Licensing.Checker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence stand-in refuses; each activity of the chain acts on the refusal. */
@RunWith(RobolectricTestRunner.class)
public class LicenceRefusalTest {
    @Test
    public void checkAnswersRefusedOnTheUiThreadAfterReturning() {
        // The refusal paths run only in a build where the licence check is switched on.
        assertTrue(BuildConfig.LICENSECHECK);
        List<Boolean> answers = new ArrayList<>();
        Checker.CheckLicense(RuntimeEnvironment.getApplication(), answers::add);
        // The answer is posted rather than given during the call, so nothing has arrived yet.
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), answers);
    }

    @Test
    public void launcherClosesItselfAfterItsDelay() {
        Activity launcher = Robolectric.buildActivity(NuoActivityLauncher.class).setup().get();
        // At 1900 ms the launcher is still open. After another 200 ms, 2100 ms in all, it is
        // finishing, so its delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(launcher.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void installerFinishesCancelled() {
        Robolectric.buildActivity(NuoActivityLauncher.class).create();
        Activity installer = Robolectric.buildActivity(NuoActivityInstallAssets.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(installer.isFinishing());
        // A refused installer gives RESULT_CANCELED and no result intent, so the caller receives
        // no data.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
        assertNull(shadowOf(installer).getResultIntent());
    }

    @Test
    public void gameFinishes() {
        Activity game = Robolectric.buildActivity(NuoActivityGame.class).create().get();
        // Right after create the game is still open. It finishes only once the posted refusal is
        // run.
        assertFalse(game.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }
}
