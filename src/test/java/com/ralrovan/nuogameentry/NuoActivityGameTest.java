/*
 * Drives the game activity through its lifecycle with GameHarness and checks what reaches the
 * engine shadow. It covers frame layout and engine startup on the first surface, what a frame
 * sends, the content scale, exit, and pausing. It also covers the order in which lifecycle
 * listeners run, deep-link delivery and notification clearing. setUp resets the recorded calls and
 * contentScale or exitMainLoop flags a test sets. tearDown stops the accelerometer manager, whose
 * static listener would otherwise carry over into the next test.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The game activity's frame, engine loop and lifecycle listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNuoApplicationJNI.class, ShadowNotificationService.class})
public class NuoActivityGameTest {
	@Before public void setUp() { ShadowNuoApplicationJNI.reset(); }

	@After public void tearDown() { NuoAccelerometerManager.stop(); }

	@Test public void createBuildsFrameAndFirstSurfaceStartsEngine() {
		GameHarness g = new GameHarness(null);
		g.controller.create();
		// The engine's data path is mounted only once the licence check passes, with the app data
		// path and the temporary directory.
		g.activity.onLicenseCheck(true);
		List<String> calls = GameHarness.take();
		assertTrue(calls.contains("mountDataPath(" + FileSystem.getDataPath(g.activity) + "," + FileSystem.getTemporaryDirectoryPath() + ")"));

		FrameLayout frame = g.activity.mFrameLayout;
		assertSame(g.activity.getNuoView(), frame.getChildAt(0));
		// The splash is the second child, above the game view. It is kept here to show it is
		// removed once the engine starts.
		View splash = frame.getChildAt(1);
		GameHarness.idle();
		// A third view, checked by its class name, joins the frame only after posted work runs.
		assertEquals("com.quarenex.client.VGNAReplayHub", frame.getChildAt(2).getClass().getName());
		NuoWebViewManager.createWebView();
		GameHarness.idle();
		// A web view, once created, is added on top as the last child.
		assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof WebView);

		g.surface(800, 480);
		// The first surface starts the engine at its size and reports the keyboard as hidden. The
		// splash is gone and the game view stays first.
		assertEquals(Arrays.asList("startup(800,480)", "keyboardChanged(false)"), GameHarness.take());
		assertEquals(-1, frame.indexOfChild(splash));
		assertSame(g.activity.getNuoView(), frame.getChildAt(0));
		g.surface(480, 800);
		// A later surface with a new size only resizes the running engine.
		assertEquals(Arrays.asList("resize(480,800)"), GameHarness.take());
	}

	@Test public void frameSendsSensorDataThenSteps() {
		GameHarness g = GameHarness.resumed();
		g.surface(800, 480);
		GameHarness.take();
		g.frame();
		// With no sensor running, a frame is just a step.
		assertEquals(Arrays.asList("step()"), GameHarness.take());

		SensorManager sensors = (SensorManager) g.activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accel);
		NuoAccelerometerManager.start();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {1f, 2f, 3f}).build());
		g.frame();
		// Accelerometer readings go before the step, as three values followed by three zeros.
		assertEquals(Arrays.asList("setAccelerometerData(1.0,2.0,3.0,0.0,0.0,0.0)", "step()"), GameHarness.take());
	}

	@Test public void contentScaleOtherThanZeroOrOneSetsFixedSize() {
		GameHarness g = GameHarness.resumed();
		NuoView view = g.activity.getNuoView();
		ShadowNuoApplicationJNI.contentScale = 0f;
		g.surface(800, 480);
		ShadowNuoApplicationJNI.contentScale = 1f;
		g.surface(800, 480);
		// A content scale of 0 or 1 leaves the view's fixed width at 0, so no fixed size is set.
		assertEquals(0, (int) ReflectionHelpers.getField(view, "mWidth"));
		ShadowNuoApplicationJNI.contentScale = 0.5f;
		g.surface(800, 480);
		// A scale of 0.5 on 800x480 gives a fixed size of 400x240.
		assertEquals(400, (int) ReflectionHelpers.getField(view, "mWidth"));
		assertEquals(240, (int) ReflectionHelpers.getField(view, "mHeight"));
	}

	@Test public void engineAskingToExitFinishesWithResult() {
		GameHarness g = GameHarness.resumed();
		g.surface(800, 480);
		GameHarness.take();
		ShadowNuoApplicationJNI.exitMainLoop = true;
		g.frame();
		assertTrue(g.activity.hasFinished());
		// When the engine asks to leave its loop, the frame finishes the activity with
		// RESULT_CLOSED and does not step.
		assertEquals(NuoActivityGame.RESULT_CLOSED, shadowOf(g.activity).getResultCode());
		assertFalse(GameHarness.take().contains("step()"));
	}

	@Test public void pauseSuspendsNextFrameResumesAndOnePairCanBeSkipped() throws Exception {
		GameHarness g = GameHarness.resumed();
		g.surface(800, 480);
		List<String> want = Arrays.asList("muteAudio(true)", "suspend()", "resume()", "step()");
		assertEquals(want, pauseAndFrame(g));
		g.activity.getNuoView().setIgnoreSuspendOnce();
		// After setIgnoreSuspendOnce, one pause only mutes and the resume only unmutes, with no
		// suspend or resume call. The third round shows the skip is used up after one pair.
		assertEquals(Arrays.asList("muteAudio(true)", "muteAudio(false)", "step()"), pauseAndFrame(g));
		assertEquals(want, pauseAndFrame(g));
	}

	private static List<String> pauseAndFrame(GameHarness g) throws Exception {
		GameHarness.take();
		g.controller.pause();
		// The suspend runs on the GL thread, so the check waits for it before looking at the
		// view's state.
		g.waitGl();
		assertTrue(g.activity.getNuoView().isSuspended());
		g.controller.resume();
		g.frame();
		List<String> out = new ArrayList<>();
		for (String c : GameHarness.take()) {
			// Only these four calls are kept, so other calls logged around a pause do not break
			// the comparison.
			if (c.matches("(muteAudio|suspend|resume|step)\\(.*")) out.add(c);
		}
		return out;
	}

	@Test public void listenersRunForwardOnTheWayUpAndBackwardOnTheWayDown() {
		final List<String> log = new ArrayList<>();
		final GameHarness g = new GameHarness(null);
		g.activity.addLifecycleListener(listener("a", log));
		g.activity.addLifecycleListener(listener("b", log));
		g.controller.create();
		g.activity.onLicenseCheck(true);
		// Listener c is added after create, so it misses onCreate but gets every later callback.
		g.activity.addLifecycleListener(listener("c", log));
		g.controller.start().resume().pause().stop();
		// Stands in for the engine, which wakes the activity once its teardown is done.
		final AtomicBoolean destroyed = new AtomicBoolean();
		// Notifies on the activity's monitor every 10 ms until destroy returns, so a wait on that
		// monitor during destroy is released.
		Thread engine = new Thread(() -> {
			while (!destroyed.get()) {
				synchronized (g.activity) { g.activity.notifyAll(); }
				try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			}
		});
		engine.start();
		g.controller.destroy();
		destroyed.set(true);
		// Listeners are called in the order they were added on the way up and in reverse on the
		// way down.
		assertEquals(Arrays.asList("a.onCreate", "b.onCreate",
				"a.onStart", "b.onStart", "c.onStart", "a.onResume", "b.onResume", "c.onResume",
				"c.onPause", "b.onPause", "a.onPause", "c.onStop", "b.onStop", "a.onStop",
				"c.onDestroy", "b.onDestroy", "a.onDestroy"), log);
	}

	private static INuoLifecycleListener listener(String name, List<String> log) {
		return (INuoLifecycleListener) Proxy.newProxyInstance(INuoLifecycleListener.class.getClassLoader(),
				new Class<?>[] {INuoLifecycleListener.class}, (p, m, a) -> { log.add(name + "." + m.getName()); return null; });
	}

	@Test public void deepLinkReachesEngineOnceResumedAndStartedNotWhileSuspended() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		GameHarness g = new GameHarness(new Intent(app, NuoActivityGame.class).putExtra("deeplink", "vgna://match/7"));
		String signal = "onNotificationSignal(6,vgna://match/7,null,null)";
		g.controller.create();
		g.activity.onLicenseCheck(true);
		g.controller.start().resume();
		g.waitGl();
		// Before a surface exists the engine has not started, so the link is held back.
		assertEquals(0, Collections.frequency(GameHarness.take(), signal));
		g.surface(800, 480);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		g.waitGl();
		// Once the engine runs, the link is delivered exactly once.
		assertEquals(1, Collections.frequency(GameHarness.take(), signal));
		g.controller.pause().stop().restart();
		g.waitGl();
		// Stopping, restarting and resuming does not send the same link again.
		assertEquals(0, Collections.frequency(GameHarness.take(), signal));
		g.controller.resume();
		g.waitGl();
		assertEquals(0, Collections.frequency(GameHarness.take(), signal));
	}

	@Test public void openingTheGameClearsShownNotifications() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		notifications.notify(3, new Notification.Builder(app, "news").setSmallIcon(R.drawable.app_icon).build());
		assertEquals(1, shadowOf(notifications).size());
		new GameHarness(null).controller.create();
		// Creating the game activity alone removes notifications already on show.
		assertEquals(0, shadowOf(notifications).size());
	}
}
