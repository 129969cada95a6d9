/*
 * Declares the native entry points through which Java drives the engine: mounting data paths, the
 * frame lifecycle from startup through step to shutdown, audio settings, and input from keys,
 * gamepads, touch, mouse, scroll wheel and motion sensors. On Android, the static block loads
 * libnuogameentry.so, so a missing library fails with UnsatisfiedLinkError the first time this
 * class is used.
 */
package com.ralrovan.nuogameentry;

/**
 * Java side of the engine's JNI bridge. Every method is implemented by the engine's native library,
 * which is loaded when this class is first used.
 */
public class NuoApplicationJNI {

	/**
	 * Runs once, when the class is initialized, before any native method here can be bound.
	 */
	static
	{
		System.loadLibrary( "nuogameentry" );
	}

	public static native void initJVM();
	public static native void mountDataPath( String dataPath, String tempPath );

	public static native void startup( int w, int h );
	public static native void resize( int w, int h );
	public static native void step();
	public static native void suspend();
	public static native void resume();
	public static native void shutdown();
	public static native boolean shouldExitMainLoop();

	public static native float getContentScale();
	public static native float getSoundVolume();
	public static native void setSoundVolume( float volume );
	public static native void muteAudio( boolean mute );

	public static native void keyboardChanged( boolean hardKeyboardShown );
	public static native void backEvent();
	public static native void keyDownEvent( int scanCode );
	public static native void keyUpEvent( int scanCode );
	public static native void gamepadButtonDownEvent( int id, int keyCode );
	public static native void gamepadButtonUpEvent( int id, int keyCode );
	public static native void gamepadAnalogChanged( int id, int axis, float value );
	public static native void touchEvent( int id, int phase, boolean doubleTap, float x, float y );
	public static native void mouseEvent( int id, int phase, boolean doubleTap, float x, float y, boolean left, boolean right, boolean middle );
	public static native void scrollWheelEvent( float x, float y );
	public static native void setAccelerometerData( float ax, float ay, float az, float gx, float gy, float gz );
}
