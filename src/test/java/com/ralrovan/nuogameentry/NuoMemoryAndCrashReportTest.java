/*
 * Creates the game activity through GameHarness, with the native bridge shadowed, and checks what
 * its startup reports. The first test stubs the system memory info and looks for an info line
 * under NuoLog.TAG. The second checks that crash reporting takes its app id from resources after
 * the license check, records breadcrumbs for onCreate and onStart, and receives errors sent
 * through NuoLog.reportError.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.crittercism.app.Crittercism;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Memory logging and crash reporting as the game activity starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNuoApplicationJNI.class)
public class NuoMemoryAndCrashReportTest {
	@Test public void gameLogsMemoryAndStorageAtInfo() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Shifting by 20 gives 512 MiB available and 2048 MiB in total; the log line is expected
		// to show these as 512 and 2048.
		info.availMem = 512L << 20;
		info.totalMem = 2048L << 20;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryInfo(info);
		new GameHarness(null).controller.create();
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NuoLog.TAG)) {
			// The OR-assignment keeps the result true once any single line matches every
			// condition.
			logged |= item.type == Log.INFO && item.msg.contains("NuoActivityGame::onCreate")
					&& item.msg.contains("512") && item.msg.contains("2048") && item.msg.contains("storage");
		}
		assertTrue(logged);
	}

	@Test public void gameStartsCrashReportingThatGetsBreadcrumbsAndErrors() {
		// Initialized with nulls first, so the app id checked below has to come from the game's
		// startup.
		Crittercism.initialize(null, null);
		GameHarness g = new GameHarness(null);
		g.controller.create();
		// A passing license check is what this test expects to start reporting with the resource
		// app id.
		g.activity.onLicenseCheck(true);
		assertEquals(g.activity.getString(R.string.crittercism_app_id), Crittercism.getAppId());
		g.controller.start();
		List<String> crumbs = Crittercism.getBreadcrumbs();
		// Only the last two breadcrumbs are compared, since earlier ones can be left from other
		// startup steps.
		assertEquals(Arrays.asList("NuoGameActivity::onCreate", "NuoGameActivity::onStart"), crumbs.subList(crumbs.size() - 2, crumbs.size()));
		NuoLog.reportError("Save failed", new Exception("disk"));
		List<Throwable> errors = Crittercism.getHandledExceptions();
		// The stored message is the text followed directly by ExceptionMsg:'disk', with no
		// separator between them.
		assertEquals("Save failedExceptionMsg:'disk'", errors.get(errors.size() - 1).getMessage());
	}
}
