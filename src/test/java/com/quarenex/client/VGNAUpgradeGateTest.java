/*
 * Tests the overlay's upgrade gate on a real NuoActivityGame, with the update server's answers
 * served by HttpsLoopback. Each test sets answer to the JSON the server should return, or leaves
 * it null for no reply, then start builds the activity and waits until VGNAOverlay's private
 * static checkInFlight flag clears. The gate is found through the tag of its card, and its fields
 * and button through their tags.
 */
package com.quarenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralrovan.nuogameentry.NuoActivityGame;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The upgrade gate. The update server is answered on loopback (HttpsLoopback). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VGNAUpgradeGateTest {
    /**
     * Read on the loopback server thread while the test thread changes it between starts.
     */
    private volatile String answer;
    private HttpsLoopback updates;
    private List<String> seen;

    @Before
    public void setUp() throws Exception {
        updates = new HttpsLoopback("updates.example", request -> {
            // A null answer writes nothing, so the check gets no response.
            if (answer == null) return null;
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            return ("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n" + answer).getBytes(StandardCharsets.UTF_8);
        });
        // An alias for the server's CONNECT lines and request heads.
        seen = updates.seen;
        // A check that an earlier test left unfinished would make attach skip this test's check.
        inFlight().setBoolean(null, false);
    }

    @After
    public void tearDown() throws Exception {
        // Puts back the default proxy and TLS factory, so later tests are not routed to a closed
        // server.
        updates.close();
    }

    @Test
    public void gateStaysHiddenWithoutAnAnswer() throws Exception {
        View gate = gate(start());
        // The CONNECT is made even though no response ever comes, and the gate stays hidden.
        assertTrue(seen.toString(), seen.get(0).startsWith("CONNECT updates.example:443 "));
        assertEquals(View.GONE, gate.getVisibility());
    }

    @Test
    public void compareVersionsComparesNumericParts() {
        assertEquals(0, VGNAOverlay.compareVersions("1.0", "1"));
        // Parts compare as numbers, so 10 beats 9; a missing part counts as 0, making "1.0" equal
        // "1".
        assertEquals(1, VGNAOverlay.compareVersions("1.10", "1.9"));
        assertEquals(-1, VGNAOverlay.compareVersions("1.0", "1.0.1"));
        assertEquals(1, VGNAOverlay.compareVersions("2", "1.99.99"));
        // A part is read by its leading digits, so "2beta" counts as 2 and "rc1" as 0.
        assertEquals(0, VGNAOverlay.compareVersions("2beta", "2"));
        assertEquals(0, VGNAOverlay.compareVersions("rc1.0", "0"));
    }

    @Test
    public void forcedNewerVersionShowsGateWithHttpsOnlyLink() throws Exception {
        // The plain-http link is not used; the button opens the update server's root instead.
        answer = "{\"version\":\"1.0.1\",\"force\":true,\"message\":\"Get the new build.\",\"upgrade_url\":\"http://plain.example/x\"}";
        NuoActivityGame game = start();
        View gate = gate(game);
        // Index 1 is the request head carried by the tunnel, holding the app's version and
        // platform.
        assertTrue(seen.toString(), seen.get(1).startsWith("GET /client/version?version=1.0&platform=android&t="));
        assertEquals(View.VISIBLE, gate.getVisibility());
        assertEquals("VGNA Client v1.0.1", text(gate, "vgna_upgrade_version"));
        assertEquals("Get the new build.", text(gate, "vgna_upgrade_message"));
        gate.findViewWithTag("vgna_upgrade_button").performClick();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://updates.example/", view.getDataString());

        // A newer version with an https link keeps that link as given.
        answer = "{\"version\":\"1.9\",\"force\":true,\"upgrade_url\":\"https://get.example/vgna\"}";
        game = start();
        gate(game).findViewWithTag("vgna_upgrade_button").performClick();
        assertEquals("https://get.example/vgna", shadowOf(game).getNextStartedActivity().getDataString());

        // The same version as the app shows no gate, even when forced.
        answer = "{\"version\":\"1.0\",\"force\":true}";
        assertEquals(View.GONE, gate(start()).getVisibility());
    }

    /** A game activity whose attach has run and whose version check has come back. */
    private static NuoActivityGame start() throws Exception {
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 400 × 25 ms, about 10 s of real time, for the background check to end.
        for (int i = 0; i < 400 && inFlight().getBoolean(null); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(inFlight().getBoolean(null));
        return game;
    }

    private static View gate(NuoActivityGame game) {
        // The gate is the view holding the tagged card.
        return (View) game.mFrameLayout.findViewWithTag("vgna_upgrade_card").getParent();
    }

    private static String text(View gate, String tag) {
        return ((android.widget.TextView) gate.findViewWithTag(tag)).getText().toString();
    }

    /**
     * checkInFlight is private and static, so reflection reads and resets it; the null target in
     * getBoolean and setBoolean follows from that.
     */
    private static Field inFlight() throws Exception {
        Field f = VGNAOverlay.class.getDeclaredField("checkInFlight");
        f.setAccessible(true);
        return f;
    }
}
