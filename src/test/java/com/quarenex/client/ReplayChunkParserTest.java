/*
 * Checks that ReplayChunkParser.parse turns replay bytes built with Chunks into a JSON object
 * holding a mode and a sorted players roster, and that it returns null for broken framing.
 */
package com.quarenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReplayChunkParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private JSONObject parse(Chunks chunks) { return ReplayChunkParser.parse(context, chunks.bytes()); }

    @Test
    public void rosterIsSortedByTeamThenHandleWithHeroAndMode() throws Exception {
        // Team 1 comes first; within it "bob" precedes "Zed", so handles compare without regard to
        // case, because in plain character order "Z" sorts before "b". The mode is the GameMode_
        // token cut out of the surrounding text.
        JSONObject o = parse(new Chunks().player("Zed", 7, 1).player("Amy", 8, 2).player("bob", 9, 1)
            .hero(9, 3f, 3.3f).text("xxGameMode_Ranked5v5!rest"));
        assertEquals("GameMode_Ranked5v5", o.getString("mode"));
        JSONArray p = o.getJSONArray("players");
        assertEquals(3, p.length());
        assertEquals("bob|1|PlaceholderBravo", row(p.getJSONObject(0)));
        assertEquals("Zed|1|", row(p.getJSONObject(1)));
        assertEquals("Amy|2|", row(p.getJSONObject(2)));
    }

    @Test
    public void skipsBadPlayersKeepsFirstAndNamesNoUncertainHero() throws Exception {
        // Team 3, entity 0 and a blank handle are skipped; the entity's first good packet wins.
        JSONObject o = parse(new Chunks().player("ghost", 4, 3).player("nobody", 0, 1).player(" ", 5, 2)
            .player("late", 5, 2).player("again", 5, 1).player("kim", 6, 1)
            .hero(5, 3.5f, 3.3f).hero(6, 3f, 3.4f));
        // With no GameMode_ text, the mode falls back to "Replay".
        assertEquals("Replay", o.getString("mode"));
        JSONArray p = o.getJSONArray("players");
        // Of six packets only "late" (entity 5, kept over "again") and "kim" (entity 6) remain.
        assertEquals(2, p.length());
        // A level off a whole number, or a move speed off every hero's, names no hero.
        assertEquals("kim|1|", row(p.getJSONObject(0)));
        assertEquals("late|2|", row(p.getJSONObject(1)));
    }

    @Test
    public void framingErrorsGiveNull() {
        byte[] good = new Chunks().player("bob", 9, 1).bytes();
        assertNotNull(ReplayChunkParser.parse(context, good));
        assertNull(ReplayChunkParser.parse(context, new byte[0]));
        // A stream one byte short and one 3 bytes long both fail framing.
        assertNull(ReplayChunkParser.parse(context, Arrays.copyOf(good, good.length - 1)));
        assertNull(ReplayChunkParser.parse(context, Arrays.copyOf(good, good.length + 3)));
        assertNull(parse(new Chunks().packet(Float.NaN, new byte[4])));
        byte[] negative = new Chunks().packet(0f, new byte[4]).bytes();
        // Byte 4 gets its top bit set; parse must reject that frame as well.
        negative[4] = (byte) 0x80;
        assertNull(ReplayChunkParser.parse(context, negative));
    }

    /**
     * optString and optInt leave a missing hero as an empty field, as in "Zed|1|".
     */
    private static String row(JSONObject p) {
        return p.optString("handle") + "|" + p.optInt("team") + "|" + p.optString("hero");
    }
}
