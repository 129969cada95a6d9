/*
 * Tests the settings screen that NuoUserDefaults shows over a resumed game, and its preference
 * getters. show() opens the screen and polls, idling the harness, until it reports itself shown,
 * then returns the fragment placed in the content view. Escape and Cancel are expected to close it
 * without a back event or a recreate, while Apply recreates the activity and records a native
 * shutdown. The getters read the default shared preferences, and an int read as a float is divided
 * by 100.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings screen shown over the game, and the preference getters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNuoApplicationJNI.class)
public class NuoUserDefaultsTest {
	/**
	 * Created on the first show() and kept, so a second show() in the same test uses the same
	 * game.
	 */
	private GameHarness g;

	@Before public void setUp() { ShadowNuoApplicationJNI.reset(); }

	private NuoPreferenceFragment show() throws InterruptedException {
		if (g == null) {
			g = GameHarness.resumed();
			g.surface(800, 480);
		}
		// show() has to accept the request; the screen then appears only after the harness is
		// idled, hence the polling that follows.
		assertTrue(NuoUserDefaults.show());
		// Polls up to 200 times at 10 ms, idling the harness each time, before requiring the
		// screen to be shown.
		for (int i = 0; i < 200 && !NuoUserDefaults.isPreferenceShown(); i++) {
			Thread.sleep(10);
			GameHarness.idle();
		}
		assertTrue(NuoUserDefaults.isPreferenceShown());
		return (NuoPreferenceFragment) g.activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Depth-first search for a Button with exactly the given text; returns null if no view under v
	 * matches, and contentEquals is used because getText returns a CharSequence.
	 */
	private static Button button(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test public void escapeOrCancelClosesTheSettingsWithoutBackEvent() throws Exception {
		NuoPreferenceFragment settings = show();
		assertNotNull(settings.findPreference("google_play"));
		// Calls recorded so far are taken and dropped here, so the take() after the key press
		// holds only what Escape caused.
		GameHarness.take();
		g.activity.onKeyUp(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
		GameHarness.idle();
		assertFalse(NuoUserDefaults.isPreferenceShown());
		// Escape has to close the settings without passing a back event to the native side.
		assertFalse(GameHarness.take().contains("backEvent()"));

		settings = show();
		button(settings.getView(), g.activity.getString(R.string.settings_button_cancel)).performClick();
		GameHarness.idle();
		assertFalse(NuoUserDefaults.isPreferenceShown());
		// Cancel closes the screen without starting a recreate.
		assertFalse(g.activity.isRecreating());
	}

	@Test public void applyClosesTheSettingsAndRecreatesTheGame() throws Exception {
		NuoPreferenceFragment settings = show();
		NuoActivityGame before = g.activity;
		GameHarness.take();
		button(settings.getView(), before.getString(R.string.settings_button_apply)).performClick();
		// Apply starts the recreate at once, before any idling.
		assertTrue(before.isRecreating());
		GameHarness.idle();
		// After idling, the controller holds a new activity, and a native shutdown was recorded on
		// the way.
		assertNotSame(before, g.controller.get());
		assertTrue(GameHarness.take().contains("shutdown()"));
	}

	@Test public void gettersReadDefaultPreferencesAndHundredfoldIntsAsFloats() {
		// The activity is built but not set up; it only supplies the context for the default
		// preferences.
		Activity a = Robolectric.buildActivity(Activity.class).get();
		NuoUserDefaults.onCreate(a);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		p.edit().putInt("volume", 75).putFloat("gamma", 1.5f).putBoolean("hd", true).putInt("level", 7).putString("name", "x").commit();
		// The stored int 75 is read through getFloat as 75 / 100 = 0.75, while the stored float
		// 1.5 comes back unchanged.
		assertEquals(0.75f, NuoUserDefaults.getFloat("volume", 0f), 0f);
		assertEquals(1.5f, NuoUserDefaults.getFloat("gamma", 0f), 0f);
		// A missing key returns the given default.
		assertEquals(0.5f, NuoUserDefaults.getFloat("unset", 0.5f), 0f);
		assertTrue(NuoUserDefaults.getBoolean("hd", false));
		assertEquals(7, NuoUserDefaults.getInt("level", 0));
		assertEquals("x", NuoUserDefaults.getString("name", null));
	}
}
