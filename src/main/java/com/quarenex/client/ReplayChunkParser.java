/*
 * Scans a replay buffer of back-to-back frames and builds a JSON summary holding a mode string and
 * a player roster. Each frame is a big-endian float timestamp, a big-endian 32-bit length and that
 * many packet bytes. Packets with id 1006 yield player entries of entity, handle and team. Packets
 * with id 1011 are scored against per-hero stats, read once from an asset, to guess each entity's
 * hero. Players are then sorted, given their best match by entity, and labelled with the first
 * "GameMode_" run found in the buffer; any malformed frame makes the whole parse return null.
 */
package com.quarenex.client;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplayChunkParser {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Null until the first identifyHero call loads it, then shared by every later parse; the
     * synchronized loader guards it.
     */
    private static Map<String, Balance> balances;

    private ReplayChunkParser() {}

    /**
     * Returns null for a null or empty payload, a bad frame header, a frame running past the end,
     * or leftover bytes; otherwise an object with "mode" and "players".
     */
    static JSONObject parse(Context context, byte[] payload) {
        if (payload == null || payload.length == 0) return null;
        List<JSONObject> players = new ArrayList<>();
        Map<Integer, HeroMatch> matches = new HashMap<>();
        // Records entities that already have a name, so only the first usable name packet per
        // entity counts.
        Map<Integer, Boolean> namedEntities = new HashMap<>();
        int offset = 0;
        // A header needs 8 bytes; for a 20-byte payload whose first frame has length 12, the
        // packet spans bytes 8 to 19, offset becomes 20 and the loop ends.
        while (offset + 8 <= payload.length) {
            float timestamp = beFloat(payload, offset);
            int lengthOffset = offset + 4;
            int length = be32(payload, lengthOffset);
            // be32 yields a negative int when the top bit is set, hence the length < 0 test;
            // lengths above 2,097,152 are also rejected.
            if (Float.isNaN(timestamp) || Float.isInfinite(timestamp)
                    || length < 0 || length > 2_097_152) return null;
            int packetStart = lengthOffset + 4;
            offset = packetStart + length;
            // A truncated frame fails the whole parse instead of being skipped.
            if (offset > payload.length) return null;
            // Packets shorter than 2 bytes get id -1 and match neither branch.
            int id = length >= 2 ? be16(payload, packetStart) : -1;
            // At least 213 bytes are required so the team byte at packetStart + 212 exists.
            if (id == 1_006 && length >= 213) {
                int start = packetStart + 2;
                int end = start;
                // The name runs from packetStart + 2 to the first zero byte or packetStart + 164,
                // so at most 162 bytes; bytes 41 6E 61 00 give end - start = 3.
                int limit = packetStart + Math.min(164, length);
                while (end < limit && payload[end] != 0) end++;
                int entity = be16(payload, packetStart + 164);
                int team = payload[packetStart + 212] & 0xff;
                // Requires a non-empty raw name, a nonzero entity, team 1 or 2, and an entity not
                // named yet.
                if (end > start && entity > 0 && (team == 1 || team == 2)
                        && !namedEntities.containsKey(entity)) {
                    String tag = new String(payload, start, end - start, UTF8).trim();
                    // A name of only spaces trims to empty; the entity then stays unnamed, so a
                    // later packet can still name it.
                    if (!tag.isEmpty()) {
                        try {
                            JSONObject player = new JSONObject();
                            player.put("entity", entity);
                            player.put("handle", tag);
                            player.put("team", team);
                            players.add(player);
                            namedEntities.put(entity, true);
                        } catch (Exception ignored) {}
                    }
                }
            } else if (id == 1_011 && length >= 300) {
                int entity = be16(payload, packetStart + 12);
                HeroMatch match = identifyHero(context, payload, packetStart, length);
                HeroMatch current = matches.get(entity);
                // Lower scores are better, so each entity keeps its closest match over all its
                // packets; ambiguous packets give null and change nothing.
                if (match != null && (current == null || match.score < current.score)) {
                    matches.put(entity, match);
                }
            }
        }
        // After the loop, 1 to 7 trailing bytes can remain that are too short for a header; they
        // make the payload invalid.
        if (offset != payload.length) return null;
        // Orders by team number first, then by handle ignoring case.
        Collections.sort(players, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int team = Integer.compare(a.optInt("team"), b.optInt("team"));
                return team != 0 ? team
                        : a.optString("handle").compareToIgnoreCase(b.optString("handle"));
            }
        });
        JSONArray roster = new JSONArray();
        for (JSONObject player : players) {
            // The roster comes only from named players, so a hero match for an entity with no name
            // packet is dropped.
            HeroMatch match = matches.get(player.optInt("entity"));
            if (match != null) {
                try { player.put("hero", match.name); } catch (Exception ignored) {}
            }
            roster.put(player);
        }
        String mode = null;
        // The marker is searched over the whole buffer, frame headers included, and only its first
        // occurrence is used.
        byte[] marker = "GameMode_".getBytes(UTF8);
        int at = indexOf(payload, marker);
        if (at >= 0) {
            int end = at + marker.length;
            while (end < payload.length && modeCharacter(payload[end] & 0xff)) end++;
            mode = new String(payload, at, end - at, UTF8);
        }
        JSONObject overview = new JSONObject();
        try {
            overview.put("mode", mode != null ? mode : "Replay");
            overview.put("players", roster);
        } catch (Exception ignored) {}
        return overview;
    }

    /**
     * Reads the whole asset, a JSON object keyed by hero name, and turns each object value into a
     * Balance, skipping values that are not objects. If opening, reading or parsing throws, the
     * map stays empty.
     */
    private static synchronized Map<String, Balance> balances(Context context) {
        if (balances != null) return balances;
        Map<String, Balance> loaded = new HashMap<>();
        try {
            InputStream input = context.getAssets().open("vgna/hero_stats.json");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8_192];
            int read;
            while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
            input.close();
            JSONObject heroes = new JSONObject(output.toString("UTF-8"));
            Iterator<String> keys = heroes.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                JSONObject stats = heroes.optJSONObject(name);
                if (stats != null) loaded.put(name, new Balance(stats));
            }
        } catch (Exception ignored) {}
        // The map is cached even when empty, so the asset is not reopened; with no entries
        // identifyHero always returns null.
        return balances = loaded;
    }

    private static HeroMatch identifyHero(Context context, byte[] payload,
                                          int position, int length) {
        if (length < 300) return null;
        double level = beFloat(payload, position + 296);
        double rounded = Math.rint(level);
        // The level must lie within 0.01 of a whole number from 1 to 15; 7.004 passes as level 7,
        // while 7.5 returns null.
        if (rounded < 1 || rounded > 15 || Math.abs(level - rounded) > 0.01)
            return null;
        String bestName = null;
        double bestScore = Double.MAX_VALUE;
        double secondScore = Double.MAX_VALUE;
        for (Map.Entry<String, Balance> entry : balances(context).entrySet()) {
            Balance stats = entry.getValue();
            // Five floats at fixed offsets in the packet, in the same order as the expected values
            // below.
            double[] observed = {
                beFloat(payload, position + 76),
                beFloat(payload, position + 48),
                beFloat(payload, position + 128),
                beFloat(payload, position + 192),
                beFloat(payload, position + 204)
            };
            // Apart from move speed, each stat grows linearly from level 1: with health base 700,
            // 80 per level and level 5, the expected value is 700 + 80 * 4 = 1020.
            double[] expected = {
                stats.move,
                stats.healthBase + stats.healthLevel * (rounded - 1),
                stats.energyBase + stats.energyLevel * (rounded - 1),
                stats.armorBase + stats.armorLevel * (rounded - 1),
                stats.shieldBase + stats.shieldLevel * (rounded - 1)
            };
            double error = 0;
            for (int index = 0; index < observed.length; index++) {
                // Move speed gets a tolerance of 0.02; the others get 0.1% of the expected value
                // but no less than 0.15, so 1020 gives 1.02 and an observed 1022.04 adds 2
                // squared, 4, to the error.
                double tolerance = index == 0 ? .02
                        : Math.max(.15, Math.abs(expected[index]) * .001);
                double delta = (observed[index] - expected[index]) / tolerance;
                error += delta * delta;
            }
            // The root mean square of the tolerance-scaled deltas, so a score near 1 means values
            // are off by about one tolerance each. A key missing from the stats makes the score
            // NaN, and NaN never wins the comparisons below.
            error = Math.sqrt(error / observed.length);
            // The second-best score is kept to measure how clearly the best hero stands out.
            if (error < bestScore) {
                secondScore = bestScore;
                bestScore = error;
                bestName = entry.getKey();
            } else if (error < secondScore) {
                secondScore = error;
            }
        }
        // Rejects a best score above 1.5 or a runner-up within 0.25 of it: best 0.4 and second 0.6
        // give null. With only one hero loaded, secondScore stays at MAX_VALUE and the gap test
        // passes.
        if (bestName == null || bestScore > 1.5
                || secondScore - bestScore < .25) return null;
        return new HeroMatch(bestName, bestScore);
    }

    /**
     * Unsigned big-endian 16-bit read, from 0 to 65535; callers must keep offset + 1 inside the
     * array.
     */
    private static int be16(byte[] payload, int offset) {
        return ((payload[offset] & 0xff) << 8) | (payload[offset + 1] & 0xff);
    }

    /**
     * Big-endian 32-bit read; the result is negative whenever the first byte is 0x80 or above.
     */
    private static int be32(byte[] payload, int offset) {
        return ((payload[offset] & 0xff) << 24)
            | ((payload[offset + 1] & 0xff) << 16)
            | ((payload[offset + 2] & 0xff) << 8)
            | (payload[offset + 3] & 0xff);
    }

    /**
     * Reinterprets the four big-endian bytes as IEEE 754 single-precision bits, so some inputs
     * give NaN or infinity.
     */
    private static float beFloat(byte[] payload, int offset) {
        return Float.intBitsToFloat(be32(payload, offset));
    }

    /**
     * Plain byte-by-byte search returning the first start index or -1; a needle longer than the
     * payload gives -1 without entering the loop.
     */
    private static int indexOf(byte[] payload, byte[] needle) {
        for (int start = 0; start <= payload.length - needle.length; start++) {
            boolean match = true;
            for (int index = 0; index < needle.length; index++) {
                if (payload[start + index] != needle[index]) {
                    match = false;
                    break;
                }
            }
            if (match) return start;
        }
        return -1;
    }

    /**
     * Checks ASCII ranges only, so any byte of 0x80 or above ends a mode string.
     */
    private static boolean modeCharacter(int value) {
        return (value >= '0' && value <= '9') || (value >= 'A' && value <= 'Z')
                || (value >= 'a' && value <= 'z') || value == '_';
    }

    /**
     * Per-hero stats from the asset; optDouble leaves a missing key as NaN.
     */
    private static final class Balance {
        final double move;
        final double healthBase;
        final double healthLevel;
        final double energyBase;
        final double energyLevel;
        final double armorBase;
        final double armorLevel;
        final double shieldBase;
        final double shieldLevel;

        Balance(JSONObject value) {
            move = value.optDouble("move_speed");
            healthBase = value.optDouble("health_base");
            healthLevel = value.optDouble("health_per_level");
            energyBase = value.optDouble("energy_base");
            energyLevel = value.optDouble("energy_per_level");
            armorBase = value.optDouble("armor_base");
            armorLevel = value.optDouble("armor_per_level");
            shieldBase = value.optDouble("shield_base");
            shieldLevel = value.optDouble("shield_per_level");
        }
    }

    /**
     * A named hero guess and its RMS error score, where lower means a closer fit.
     */
    private static final class HeroMatch {
        final String name;
        final double score;

        HeroMatch(String name, double score) {
            this.name = name;
            this.score = score;
        }
    }
}
