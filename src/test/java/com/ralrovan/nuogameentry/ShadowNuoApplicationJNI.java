/*
 * Robolectric shadow that replaces the engine bridge's native methods in tests. Each void call
 * goes through record, which turns it into a string "name(a,b,...)" and appends it to one shared
 * list. Tests read that list through calls() and clear it through reset(). Query methods answer
 * from static fields that a test may set. The other shadows in this package also call record, so
 * bridge calls, service callbacks and notification signals all land in one list in the order they
 * were made. The fields are static and outlive any activity, so a test should call reset() before
 * it starts.
 */
package com.ralrovan.nuogameentry;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of the engine's bridge: records each call as "name(arg,arg,...)" and answers the
 * content scale and the main loop's exit flag that a test sets.
 */
@Implements(NuoApplicationJNI.class)
public class ShadowNuoApplicationJNI {
    /**
     * Every access in this class locks on the list itself. Read it through calls() to get a copy,
     * not by iterating it directly.
     */
    public static final List<String> calls = new ArrayList<>();
    /**
     * Returned by getContentScale. reset() puts it back to 1.
     */
    public static float contentScale = 1f;
    /**
     * Returned by shouldExitMainLoop. reset() puts it back to false.
     */
    public static boolean exitMainLoop;

    public static void reset() {
        synchronized (calls) { calls.clear(); }
        contentScale = 1f;
        exitMainLoop = false;
    }

    /**
     * Returns a snapshot, so a test can compare or iterate it while other threads keep recording.
     */
    public static List<String> calls() {
        synchronized (calls) { return new ArrayList<>(calls); }
    }

    /**
     * Arguments are joined with commas and no spaces. For example, record("resize", 640, 480)
     * stores "resize(640,480)" and record("step") stores "step()". Floats print as Java writes
     * them, such as "1.0", and a null argument prints "null".
     */
    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) sb.append(i == 0 ? "" : ",").append(args[i]);
        synchronized (calls) { calls.add(sb.append(')').toString()); }
    }

    @Implementation protected static void initJVM() { record("initJVM"); }
    @Implementation protected static void mountDataPath(String dataPath, String tempPath) { record("mountDataPath", dataPath, tempPath); }
    @Implementation protected static void startup(int w, int h) { record("startup", w, h); }
    @Implementation protected static void resize(int w, int h) { record("resize", w, h); }
    @Implementation protected static void step() { record("step"); }
    @Implementation protected static void suspend() { record("suspend"); }
    @Implementation protected static void resume() { record("resume"); }
    @Implementation protected static void shutdown() { record("shutdown"); }
    /**
     * Only answers. It is never recorded, so polling the loop flag does not fill the list.
     */
    @Implementation protected static boolean shouldExitMainLoop() { return exitMainLoop; }
    @Implementation protected static float getContentScale() { return contentScale; }
    /**
     * Always 1, whatever setSoundVolume was given. setSoundVolume is only recorded.
     */
    @Implementation protected static float getSoundVolume() { return 1f; }
    @Implementation protected static void setSoundVolume(float volume) { record("setSoundVolume", volume); }
    @Implementation protected static void muteAudio(boolean mute) { record("muteAudio", mute); }
    @Implementation protected static void keyboardChanged(boolean shown) { record("keyboardChanged", shown); }
    @Implementation protected static void backEvent() { record("backEvent"); }
    @Implementation protected static void keyDownEvent(int scanCode) { record("keyDownEvent", scanCode); }
    @Implementation protected static void keyUpEvent(int scanCode) { record("keyUpEvent", scanCode); }
    @Implementation protected static void gamepadButtonDownEvent(int id, int keyCode) { record("gamepadButtonDownEvent", id, keyCode); }
    @Implementation protected static void gamepadButtonUpEvent(int id, int keyCode) { record("gamepadButtonUpEvent", id, keyCode); }
    @Implementation protected static void gamepadAnalogChanged(int id, int axis, float value) { record("gamepadAnalogChanged", id, axis, value); }
    @Implementation protected static void touchEvent(int id, int phase, boolean doubleTap, float x, float y) { record("touchEvent", id, phase, doubleTap, x, y); }
    @Implementation protected static void mouseEvent(int id, int phase, boolean doubleTap, float x, float y, boolean left, boolean right, boolean middle) { record("mouseEvent", id, phase, doubleTap, x, y, left, right, middle); }
    @Implementation protected static void scrollWheelEvent(float x, float y) { record("scrollWheelEvent", x, y); }
    @Implementation protected static void setAccelerometerData(float ax, float ay, float az, float gx, float gy, float gz) { record("setAccelerometerData", ax, ay, az, gx, gy, gz); }
}
