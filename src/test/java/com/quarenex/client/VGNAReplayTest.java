/*
 * Tests the replay hub and HUD that VGNAOverlay places in a real NuoActivityGame's frame layout,
 * with the natives replaced by ShadowVGNAOverlay. Replay files are written into the game's
 * external cache as "id.section.vgr" with chosen modification times, and idle advances
 * Robolectric's main-looper clock to run posted work. Assertions read shown texts, click views
 * found by their exact text, and compare the native calls recorded by the shadow.
 */
package com.quarenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrovan.nuogameentry.NuoActivityGame;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The replay hub and HUD of the overlay that a real game activity attaches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = ShadowVGNAOverlay.class)
public class VGNAReplayTest {
    private FrameLayout root;
    private File cache;

    @Before
    public void setUp() {
        // The shadow's static calls and clock persist between tests.
        ShadowVGNAOverlay.reset();
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
        // Lets the work that attaching the overlay posts run first.
        idle(50);
        root = game.mFrameLayout;
        cache = game.getExternalCacheDir();
        // Starts each test with an empty cache, so only files this test writes are listed.
        for (File f : cache.listFiles()) f.delete();
    }

    @Test
    public void hubListsParsedMatchesNewestFirstAndWatchesThem() throws Exception {
        // The hub reads the clock Robolectric fakes (uptime), so the file times are set on it.
        idle(1_200_000);
        // The idle above raises uptime first, so now - 600_000 stays positive; setLastModified
        // rejects negative times.
        long now = SystemClock.uptimeMillis();
        write("old", 0, new Chunks().player("Zed", 1, 2).player("ann", 2, 1).hero(2, 3f, 3.3f)
            .text("GameMode_Solo"), now - 600_000);
        // A second file of "old", carrying no roster, only extends that match to section 1.
        write("old", 1, new Chunks().text("x"), now - 600_000);
        write("new", 0, new Chunks().player("kim", 3, 1).text("GameMode_Duo"), now - 90_000);
        // "new" gets sections 0, 10 and 2, the newest written 5 s ago; the hub marks it LIVE,
        // while "old" at 10 minutes is not.
        write("new", 10, new Chunks().text("x"), now - 5_000);
        write("new", 2, new Chunks().text("x"), now - 80_000);
        // Bytes that do not parse must keep the match out of the list.
        write("broken", 0, new byte[] {1, 2, 3}, now);
        VGNAOverlay.showReplayHub();
        idle(0);
        VGNAReplayHub hub = child(VGNAReplayHub.class);
        assertEquals(View.VISIBLE, hub.getVisibility());
        // The hub is added as the topmost child.
        assertEquals(root.getChildCount() - 1, root.indexOfChild(hub));
        String shown = texts(hub);
        assertFalse(shown, shown.contains("broken"));
        int duo = shown.indexOf("GameMode_Duo  •  new  •  LIVE\nTeam 1: kim\n");
        // Newest first: the "new" match, modified 5 s ago, is listed above "old".
        int solo = shown.indexOf("GameMode_Solo  •  old\nTeam 1: ann (PlaceholderBravo)\nTeam 2: Zed\n");
        assertTrue(shown, duo >= 0 && solo > duo);

        List<TextView> watch = find(hub, "Watch", new ArrayList<TextView>());
        // One Watch button per listed match; "broken" has none.
        assertEquals(2, watch.size());
        watch.get(0).performClick();
        find(hub, "Watch live", new ArrayList<TextView>()).get(0).performClick();
        watch.get(1).performClick();
        // Sections are ordered by number, 0, 2, 10, not as text would order "10" before "2".
        String files = Arrays.asList(path("new", 0), path("new", 2), path("new", 10)).toString();
        // Each open call is (id, files, latest section, start section, live): Watch starts "new"
        // at section 0 and Watch live at its latest, 10; "old" opens at 0 with latest 1 and live
        // false.
        assertEquals(Arrays.asList("open(new," + files + ",10,0,true)", "open(new," + files + ",10,10,true)",
            "open(old," + Arrays.asList(path("old", 0), path("old", 1)) + ",1,0,false)"), ShadowVGNAOverlay.calls);
    }

    @Test
    public void emptyHubSaysSoAndCloseReturnsHome() {
        // setUp emptied the cache, so there is nothing to list.
        VGNAOverlay.showReplayHub();
        idle(0);
        VGNAReplayHub hub = child(VGNAReplayHub.class);
        assertTrue(texts(hub).contains("No replays found."));
        find(hub, "Close", new ArrayList<TextView>()).get(0).performClick();
        assertEquals(View.GONE, hub.getVisibility());
        // Close hides the hub and the native side returns home.
        assertEquals(Arrays.asList("home()"), ShadowVGNAOverlay.calls);
    }

    @Test
    public void hudRunsClockSeeksExitsDragsAndLeavesForTheHub() {
        // 125 s shows as 2:05.
        ShadowVGNAOverlay.clock = 125;
        VGNAOverlay.showReplayHud(7, true, "m42");
        idle(50);
        VGNAReplayHUD hud = child(VGNAReplayHUD.class);
        assertEquals(root.getChildCount() - 1, root.indexOfChild(hud));
        assertTrue(texts(hud).startsWith("LIVE\nm42  •  section 7\n2:05\n"));
        ShadowVGNAOverlay.clock = 126;
        // A second of looper time lets the HUD read the clock again and show 2:06.
        idle(1000);
        assertTrue(texts(hud).contains("\n2:06\n"));
        // The first label begins with the Unicode minus sign, not a hyphen.
        for (String b : new String[] {"−10s", "+10s", "Exit"}) find(hud, b, new ArrayList<TextView>()).get(0).performClick();
        assertEquals(Arrays.asList("seek(-10)", "seek(10)", "exit(true)"), ShadowVGNAOverlay.calls);

        int x = margins(hud)[0], y = margins(hud)[1];
        drag(hud, 40, 25);
        // A second showReplayHud replaces the dragged HUD, and the new one keeps its position.
        VGNAOverlay.showReplayHud(8, false, "m43");
        idle(50);
        VGNAReplayHUD next = child(VGNAReplayHUD.class);
        assertNotSame(hud, next);
        assertNull(hud.getParent());
        assertTrue(texts(next).startsWith("REPLAY\nm43  •  section 8\n"));
        assertEquals(Arrays.toString(new int[] {x + 40, y + 25}), Arrays.toString(margins(next)));
        // A drag far past the edge is clamped, leaving the HUD flush with the root's bottom-right
        // corner.
        drag(next, 5000, 5000);
        assertEquals(Arrays.toString(new int[] {root.getWidth() - next.getWidth(), root.getHeight() - next.getHeight()}),
            Arrays.toString(margins(next)));

        // Exiting removes the HUD and adds the hub hidden; it becomes visible exactly 1250 ms
        // later, still hidden at 1249.
        VGNAOverlay.replayDidExit(true);
        idle(0);
        assertNull(next.getParent());
        VGNAReplayHub hub = child(VGNAReplayHub.class);
        idle(1249);
        assertEquals(View.GONE, hub.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, hub.getVisibility());
    }

    private void write(String id, int section, Chunks chunks, long modified) throws Exception {
        write(id, section, chunks.bytes(), modified);
    }

    /**
     * Fails the test if the file time cannot be set, since the hub's order and LIVE mark depend on
     * it.
     */
    private void write(String id, int section, byte[] bytes, long modified) throws Exception {
        File file = new File(path(id, section));
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        assertTrue(file.setLastModified(modified));
    }

    /**
     * Absolute paths, as the shadow records them in its open calls.
     */
    private String path(String id, int section) {
        return new File(cache, id + "." + section + ".vgr").getAbsolutePath();
    }

    /**
     * Returns the first child of the given type and fails the test if there is none.
     */
    private <T> T child(Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++)
            if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static int[] margins(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        return new int[] {lp.leftMargin, lp.topMargin};
    }

    /**
     * Down at (4, 4), one move by (dx, dy), then up at the same point, all with the same event
     * time; the 50 ms idle lets the new position lay out.
     */
    private static void drag(View v, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4, 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 4 + dx, 4 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 4 + dx, 4 + dy, 0));
        idle(50);
    }

    /**
     * idle(0) runs only the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Hidden views and their subtrees contribute nothing; each shown TextView, Buttons included,
     * adds its text and a newline, and its children are not visited.
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static List<TextView> find(View v, String text, List<TextView> out) {
        // The text must match exactly, and every match in the tree is collected in order.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            find(((ViewGroup) v).getChildAt(i), text, out);
        return out;
    }
}
