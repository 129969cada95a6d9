/*
 * Drives the screenshot share through a resumed game with an 800×480 surface. A share request sets
 * the view's pending-read flag; once the view holds a bitmap, the next frame saves it as a JPEG
 * under cache/images and starts a chooser with request code 10 carrying the text and a
 * file-provider URI. While a chooser is open further requests are ignored, and a returned result
 * or a chooser that nothing can handle lets the next request set the flag again.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Screenshot share: the frame asked of the view goes to a chooser through the file provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNuoApplicationJNI.class)
public class NuoShareTest {
	@Before public void setUp() {
		// Clears the calls recorded by the native-bridge shadow.
		ShadowNuoApplicationJNI.reset();
		// The file provider keeps the first test's cache folder; each test has its own.
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
	}

	/**
	 * Reads the view's private flag; it is true while a share waits for the next frame's pixels.
	 */
	private static boolean framePending(NuoView view) {
		return ReflectionHelpers.getField(view, "mbShouldReadPixels");
	}

	@Test public void capturedFrameIsCachedAndSharedAndOneShareAtATime() throws Exception {
		GameHarness g = GameHarness.resumed();
		g.surface(800, 480);
		// Registers an app that accepts ACTION_SEND of images, so the share intent has a target
		// and the chooser is started.
		ComponentName app = new ComponentName("org.example.share", "org.example.share.Send");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("image/*");
		shadowOf(g.activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(g.activity.getPackageManager()).addIntentFilterForActivity(app, send);
		NuoView view = g.activity.getNuoView();

		NuoShare.shareScreenshotAndroid("my match");
		assertTrue(framePending(view));
		// What the renderer's read-back of the frame produces (it needs a GL context).
		view.setShouldReadPixels(false);
		view.setCurrentBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// Running a frame consumes the bitmap: the view holds none afterward and the chooser has
		// been started.
		g.frame();
		assertNull(view.getCurrentBitmap());

		ShadowActivity.IntentForResult chooser = shadowOf(g.activity).getNextStartedActivityForResult();
		assertEquals(10, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("my match", share.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stream.toString().startsWith("content://net.vgna.client.fileprovider/"));
		// The file name is the URI's last path segment, so the JPEG must exist and be non-empty
		// under cache/images.
		File cached = new File(new File(g.activity.getCacheDir(), "images"), stream.getLastPathSegment());
		assertTrue(stream.toString().endsWith(".jpeg") && cached.length() > 0);

		// Ignored while the first chooser awaits its result, so the flag stays false.
		NuoShare.shareScreenshotAndroid("again");
		assertFalse(framePending(view));
		// Any result, here a cancel, ends the pending share.
		shadowOf(g.activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		NuoShare.shareScreenshotAndroid("again");
		assertTrue(framePending(view));
	}

	@Test public void shareThatNoAppTakesLetsTheNextOneStart() {
		GameHarness g = GameHarness.resumed();
		g.surface(800, 480);
		NuoView view = g.activity.getNuoView();
		NuoShare.shareScreenshotAndroid("my match");
		view.setShouldReadPixels(false);
		view.setCurrentBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		g.frame();
		// With no app registered for sending, no chooser is started.
		assertNull(shadowOf(g.activity).getNextStartedActivityForResult());
		NuoShare.shareScreenshotAndroid("again");
		// That failed share is not left pending, so a new request sets the flag again.
		assertTrue(framePending(view));
	}
}
