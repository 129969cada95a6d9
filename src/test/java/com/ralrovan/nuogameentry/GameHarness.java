package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: builds the game activity, lets it past the licence and drives the view's own renderer. */
final class GameHarness {
	final ActivityController<NuoActivityGame> controller;
	final NuoActivityGame activity;

	GameHarness(Intent intent) {
		controller = Robolectric.buildActivity(NuoActivityGame.class, intent);
		activity = controller.get();
	}

	/** Created, started and resumed, behind the licence. */
	static GameHarness resumed() {
		GameHarness g = new GameHarness(null);
		g.controller.create();
		g.activity.onLicenseCheck(true);
		g.controller.start().postCreate(null).resume().visible();
		return g;
	}

	NuoView.Renderer renderer() {
		return ReflectionHelpers.getField(activity.getNuoView(), "mRenderer");
	}

	void surface(int w, int h) {
		renderer().onSurfaceChanged(null, w, h);
		idle();
	}

	void frame() {
		renderer().onDrawFrame(null);
	}

	/** Waits until what was queued on the GL thread so far has run. */
	void waitGl() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		activity.getNuoView().queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine calls recorded since the last take. */
	static List<String> take() {
		synchronized (ShadowNuoApplicationJNI.calls) {
			List<String> c = ShadowNuoApplicationJNI.calls();
			ShadowNuoApplicationJNI.calls.clear();
			return c;
		}
	}
}
