/*
 * Drives VGNABootstrapActivity under Robolectric with faked storage and network. Each test gets a
 * fresh external volume and no active network, then adjusts stats, network or the data file before
 * building the activity. Because the activity's check runs off the main thread, waitFor alternates
 * real sleeps with main-looper idling until the screen shows the outcome. retryOf and texts read
 * the result from the view tree.
 */
package com.quarenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrovan.nuogameentry.FileSystem;
import com.ralrovan.nuogameentry.NuoActivityLauncher;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Game data bootstrap: the launcher icon opens it checking; a verified data file opens the launcher; no network or storage shows Retry. */
@RunWith(RobolectricTestRunner.class)
public class VGNABootstrapPathsTest {
    /**
     * The data file's expected byte length; the verified marker pairs it with SHA as "SHA:SIZE".
     */
    private static final long SIZE = 2145040930L;
    private static final String SHA = "0b6e23e46d0fd359011addc2984b533d0ca9acf51a59ebda5105d756f4d795fb";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh storage volume for each test (Robolectric keeps its base folder between tests).
        ShadowEnvironment.addExternalDir("sd" + System.nanoTime());
        // No test reaches the download server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // The data file as FileSystem finds it, of the right size (sparse), with its verified marker.
    private void placeVerifiedDataFile() throws Exception {
        File obb = FileSystem.getExpansionFileFullPath(app);
        // Pins the path FileSystem resolves, so the file placed here is the one the activity
        // checks.
        assertEquals(new File(app.getObbDir(), "main.147219.net.vgna.client.obb"), obb);
        obb.getParentFile().mkdirs();
        // setLength makes a sparse file of full size without writing about 2 GB.
        try (RandomAccessFile f = new RandomAccessFile(obb, "rw")) { f.setLength(SIZE); }
        // commit writes synchronously, so the marker exists before the activity reads it.
        app.getSharedPreferences("vgna_bootstrap", Context.MODE_PRIVATE).edit()
                .putString("verified_obb", SHA + ":" + SIZE).commit();
    }

    @Test
    public void verifiedDataFileOpensLauncherWithTheIncomingUri() throws Exception {
        placeVerifiedDataFile();
        Uri link = Uri.parse("vgna://match/42");
        Activity boot = Robolectric.buildActivity(VGNABootstrapActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // The activity finishes once it has started the next one.
        waitFor(boot::isFinishing);
        Intent next = shadowOf(boot).getNextStartedActivity();
        assertEquals(NuoActivityLauncher.class.getName(), next.getComponent().getClassName());
        // The incoming link must be passed through unchanged on the launcher's intent.
        assertEquals(link, next.getData());
    }

    @Test
    public void launcherIconOpensBootstrapInItsCheckingState() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(VGNABootstrapActivity.class.getName(), launch.getComponent().getClassName());
        // Only create runs, so the screen is caught in its first state before any result arrives.
        Activity boot = Robolectric.buildActivity(VGNABootstrapActivity.class, launch).create().get();
        assertTrue(texts(boot).contains("Checking game files…"));
        assertEquals(View.GONE, retryOf(boot).getVisibility());
    }

    @Test
    public void lowStorageIsReportedBeforeNetworkWithRetry() {
        // With Robolectric's 4096-byte blocks, 1000 available blocks are about 4 MB, far below
        // SIZE.
        ShadowStatFs.registerStats(app.getObbDir(), 100000, 1000, 1000);
        Activity boot = Robolectric.buildActivity(VGNABootstrapActivity.class).setup().get();
        Button retry = retryOf(boot);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // setUp has already removed the network, so this message shows that storage is checked
        // first.
        assertTrue(texts(boot).contains("Not enough storage. Free at least 2.1 GB and retry."));
    }

    @Test
    public void noNetworkShowsErrorAndRetryStartsANewCheck() throws Exception {
        // 1,000,000 blocks of 4096 bytes is about 4.1 GB, enough for SIZE, so the check moves on
        // to the network.
        ShadowStatFs.registerStats(app.getObbDir(), 1000000, 1000000, 1000000);
        Activity boot = Robolectric.buildActivity(VGNABootstrapActivity.class).setup().get();
        Button retry = retryOf(boot);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertTrue(texts(boot).contains("No internet connection. Connect and retry."));

        // The file is placed only after the error, so the retry alone must find it and open the
        // launcher.
        placeVerifiedDataFile();
        retry.performClick();
        // Clicking hides Retry immediately, before the new check reports.
        assertEquals(View.GONE, retry.getVisibility());
        waitFor(boot::isFinishing);
        assertEquals(NuoActivityLauncher.class.getName(),
                shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void downloadCutShortKeepsItsPartForRetryToResume() throws Exception {
        ShadowStatFs.registerStats(app.getObbDir(), 1000000, 1000000, 1000000);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // A partial download 10 bytes short of SIZE, where a resume must start.
        File part = new File(app.getObbDir(), "main.147219.net.vgna.client.obb.part");
        part.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(part, "rw")) { f.setLength(SIZE - 10); }
        // The server sends 5 of the 10 bytes left, then ends the stream.
        try (HttpsLoopback files = new HttpsLoopback("files.example", request -> ("HTTP/1.1 206 Partial Content\r\n"
                + "Content-Range: bytes " + (SIZE - 10) + "-" + (SIZE - 1) + "/" + SIZE + "\r\nConnection: close\r\n\r\nabcde").getBytes())) {
            Activity boot = Robolectric.buildActivity(VGNABootstrapActivity.class).setup().get();
            Button retry = retryOf(boot);
            waitFor(() -> retry.getVisibility() == View.VISIBLE);
            // Index 0 is the CONNECT line and index 1 the request head, which must ask for the
            // range from the part's current length; the head is the failure message.
            assertTrue(files.seen.get(1), files.seen.get(1).contains("Range: bytes=" + (SIZE - 10) + "-"));
            assertTrue(texts(boot).contains("The download stopped early. Tap Retry to resume."));
            // The 5 bytes received are appended and kept: SIZE - 10 + 5 = SIZE - 5.
            assertEquals(SIZE - 5, part.length());
        }
    }

    /**
     * Up to 1500 rounds of 20 ms real sleep (about 30 s), each advancing the main looper by 100 ms
     * so posted results run; the final assert fails if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Button retryOf(Activity a) {
        // find with no builder only returns a Button.
        return (Button) find(a.getWindow().getDecorView(), null);
    }

    private static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        find(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    // Collects the shown texts into sb; returns the Retry button.
    private static View find(View v, StringBuilder sb) {
        // Button extends TextView, so it is checked first: its label stays out of texts and its
        // subtree is not searched.
        if (v instanceof Button) return v;
        if (v instanceof TextView && sb != null) sb.append(((TextView) v).getText()).append('\n');
        View found = null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = find(((ViewGroup) v).getChildAt(i), sb);
                // A later Button replaces an earlier one, so the last Button in depth-first order
                // is returned.
                if (b != null) found = b;
            }
        }
        return found;
    }
}
