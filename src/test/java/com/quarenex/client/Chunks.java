package com.quarenex.client;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Builds replay chunk bytes as the engine frames them: float time, int length, packet. */
final class Chunks {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Chunks packet(float time, byte[] p) {
        out.writeBytes(ByteBuffer.allocate(8).putFloat(time).putInt(p.length).array());
        out.writeBytes(p);
        return this;
    }

    Chunks player(String handle, int entity, int team) {
        ByteBuffer p = ByteBuffer.allocate(213).putShort((short) 1006).put(handle.getBytes(StandardCharsets.UTF_8));
        return packet(1f, p.putShort(164, (short) entity).put(212, (byte) team).array());
    }

    /** A hero packet; level 3 with these stats is PlaceholderBravo of hero_stats.json. */
    Chunks hero(int entity, float level, float move) {
        ByteBuffer p = ByteBuffer.allocate(300).putShort(0, (short) 1011).putShort(12, (short) entity);
        p.putFloat(296, level).putFloat(76, move).putFloat(48, 930).putFloat(128, 320).putFloat(192, 37).putFloat(204, 23);
        return packet(2f, p.array());
    }

    Chunks text(String s) { return packet(3f, s.getBytes(StandardCharsets.UTF_8)); }

    byte[] bytes() { return out.toByteArray(); }
}
