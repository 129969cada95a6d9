/*
 * Feeds touch, mouse, key and gamepad events into the game activity and checks the engine calls
 * they produce, in order. Each test first gives the view a surface, which starts the engine, then
 * drains the startup calls. After that, the list from GameHarness.take holds only the input calls.
 * The helpers build MotionEvents whose pointer ids equal their indices, so ids in the expected
 * calls can be read off the argument order.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Touch, mouse, keys and gamepad reaching the engine from the game activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNuoApplicationJNI.class)
public class NuoActivityGameInputTest {
	private GameHarness g;

	@Before public void setUp() {
		ShadowNuoApplicationJNI.reset();
		g = GameHarness.resumed();
	}

	/**
	 * Giving an 800x480 surface starts the engine. The take that follows throws away the startup
	 * calls so that only input remains to be checked.
	 */
	private void started() {
		g.surface(800, 480);
		GameHarness.take();
	}

	private static MotionEvent.PointerCoords at(float x, float y) {
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.x = x;
		c.y = y;
		return c;
	}

	/** Pointer i of the event has id i. */
	private static MotionEvent motion(long time, int action, int source, int buttons, MotionEvent.PointerCoords... coords) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[coords.length];
		for (int i = 0; i < coords.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			// The tool type follows the source, so a mouse event is reported as a mouse and any
			// other source as a finger.
			props[i].toolType = source == InputDevice.SOURCE_MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
		}
		// Down time is zero and the event time is the given time, with pressure and size 1. The
		// source and button mask are passed through, which is what the activity uses to route the
		// event.
		return MotionEvent.obtain(0, time, action, coords.length, props, coords, 0, buttons, 1f, 1f, 0, 0, source, 0);
	}

	private static MotionEvent touch(long time, int action, MotionEvent.PointerCoords... coords) {
		return motion(time, action, InputDevice.SOURCE_TOUCHSCREEN, 0, coords);
	}

	private static KeyEvent key(int action, int code, int scan, int repeat, int source) {
		return new KeyEvent(0, 0, action, code, repeat, 0, 0, scan, 0, source);
	}

	@Test public void twoPointerTouchesAndDoubleTapReachTheEngine() {
		started();
		// Shifting the pointer index into the action marks pointer 1 as the one going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		g.activity.onTouchEvent(touch(0, MotionEvent.ACTION_DOWN, at(10, 20)));
		g.activity.onTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | second, at(10, 20), at(30, 40)));
		g.activity.onTouchEvent(touch(20, MotionEvent.ACTION_MOVE, at(11, 21), at(31, 41)));
		g.activity.onTouchEvent(touch(30, MotionEvent.ACTION_POINTER_UP | second, at(11, 21), at(31, 41)));
		g.activity.onTouchEvent(touch(40, MotionEvent.ACTION_UP, at(11, 21)));
		// In each touchEvent the first number is the pointer id and the second is 0 for down, 1
		// for move and 2 for up. A move reports every pointer. A pointer-up reports only the
		// lifting pointer, here id 1 at 31,41.
		assertEquals(Arrays.asList("touchEvent(0,0,false,10.0,20.0)", "touchEvent(1,0,false,30.0,40.0)",
				"touchEvent(0,1,false,11.0,21.0)", "touchEvent(1,1,false,31.0,41.0)",
				"touchEvent(1,2,false,31.0,41.0)", "touchEvent(0,2,false,11.0,21.0)"), GameHarness.take());

		g.activity.onTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, at(100, 100)));
		g.activity.onTouchEvent(touch(1050, MotionEvent.ACTION_UP, at(100, 100)));
		g.activity.onTouchEvent(touch(1150, MotionEvent.ACTION_DOWN, at(100, 100)));
		g.activity.onTouchEvent(touch(1200, MotionEvent.ACTION_UP, at(100, 100)));
		// The second down, 100 ms after the first up, carries the double-tap flag true. Its up and
		// the first tap's events all carry false.
		assertEquals(Arrays.asList("touchEvent(0,0,false,100.0,100.0)", "touchEvent(0,2,false,100.0,100.0)",
				"touchEvent(0,0,true,100.0,100.0)", "touchEvent(0,2,false,100.0,100.0)"), GameHarness.take());
	}

	@Test public void mouseButtonsHoverAndWheelReachTheEngine() {
		started();
		int mouse = InputDevice.SOURCE_MOUSE;
		g.activity.onTouchEvent(motion(0, MotionEvent.ACTION_DOWN, mouse, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_TERTIARY, at(5, 6)));
		g.activity.onGenericMotionEvent(motion(10, MotionEvent.ACTION_HOVER_MOVE, mouse, 0, at(7, 8)));
		MotionEvent.PointerCoords wheel = at(7, 8);
		wheel.setAxisValue(MotionEvent.AXIS_HSCROLL, 1f);
		wheel.setAxisValue(MotionEvent.AXIS_VSCROLL, -2f);
		assertTrue(g.activity.onGenericMotionEvent(motion(20, MotionEvent.ACTION_SCROLL, mouse, 0, wheel)));
		// The first mouse call's three trailing flags mirror the PRIMARY and TERTIARY bits set in
		// the down event. A hover reports phase 1 with no buttons. The wheel sends the horizontal
		// value, then the vertical.
		assertEquals(Arrays.asList("mouseEvent(0,0,false,5.0,6.0,true,false,true)",
				"mouseEvent(0,1,false,7.0,8.0,false,false,false)", "scrollWheelEvent(1.0,-2.0)"), GameHarness.take());
	}

	@Test public void keysGoByScanCodeAndGamepadButtonsByKeyCode() {
		started();
		int pad = InputDevice.SOURCE_GAMEPAD;
		g.activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30, 0, InputDevice.SOURCE_KEYBOARD));
		g.activity.onKeyUp(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 30, 0, InputDevice.SOURCE_KEYBOARD));
		g.activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304, 0, pad));
		// A repeat (count 1) of a held gamepad button produces no second down call.
		g.activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304, 1, pad));
		g.activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 304, 0, pad));
		g.activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 305, 0, pad));
		// Keyboard keys reach the engine by their scan code (30). Gamepad buttons go as the
		// numbers pinned here (96 for A, 97 for X) with controller 0.
		assertEquals(Arrays.asList("keyDownEvent(30)", "keyUpEvent(30)",
				"gamepadButtonDownEvent(0,96)", "gamepadButtonUpEvent(0,96)", "gamepadButtonDownEvent(0,97)"), GameHarness.take());
	}

	@Test public void hatSendsDpadAndSticksSendAxes() {
		started();
		MotionEvent.PointerCoords c = at(0, 0);
		c.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
		c.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
		c.setAxisValue(MotionEvent.AXIS_X, 0.5f);
		c.setAxisValue(MotionEvent.AXIS_RZ, -0.25f);
		g.activity.onGenericMotionEvent(motion(0, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0, c));
		// The hat becomes D-pad key events: HAT_X -1 presses LEFT (21) and releases RIGHT (22),
		// and HAT_Y 1 releases UP (19) and presses DOWN (20). Then every stick and trigger axis is
		// sent in the order X, Y, Z, RZ, RTRIGGER, LTRIGGER, with 0.0 for axes left unset.
		assertEquals(Arrays.asList("gamepadButtonDownEvent(0,21)", "gamepadButtonUpEvent(0,22)",
				"gamepadButtonUpEvent(0,19)", "gamepadButtonDownEvent(0,20)",
				"gamepadAnalogChanged(0,0,0.5)", "gamepadAnalogChanged(0,1,0.0)", "gamepadAnalogChanged(0,11,0.0)",
				"gamepadAnalogChanged(0,14,-0.25)", "gamepadAnalogChanged(0,18,0.0)", "gamepadAnalogChanged(0,17,0.0)"), GameHarness.take());
	}

	@Test public void escapeAndBackSendBackEvent() {
		started();
		g.activity.onKeyDown(KeyEvent.KEYCODE_ESCAPE, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE, 1, 0, InputDevice.SOURCE_KEYBOARD));
		// Escape is sent both as its scan code and as a back event, and its key-up is reported as
		// handled. The system back press adds one more back event.
		assertTrue(g.activity.onKeyUp(KeyEvent.KEYCODE_ESCAPE, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE, 1, 0, InputDevice.SOURCE_KEYBOARD)));
		g.activity.onBackPressed();
		assertEquals(Arrays.asList("keyDownEvent(1)", "keyUpEvent(1)", "backEvent()", "backEvent()"), GameHarness.take());
	}

	@Test public void nothingReachesTheEngineBeforeItStarts() {
		// This take throws away whatever the resumed harness logged. No surface is given, so the
		// engine never starts.
		GameHarness.take();
		g.activity.onTouchEvent(touch(0, MotionEvent.ACTION_DOWN, at(1, 2)));
		g.activity.onGenericMotionEvent(motion(10, MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, at(1, 2)));
		g.activity.onBackPressed();
		assertEquals(Collections.emptyList(), GameHarness.take());
	}
}
