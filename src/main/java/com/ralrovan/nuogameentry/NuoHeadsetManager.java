/*
 * onResume registers the receiver and onPause removes it, and a flag makes repeated calls do
 * nothing. Each plug broadcast stores the static connected flag and the instance microphone flag,
 * calls the delegate, and then passes NuoSound's current output and input to the engine. The
 * microphone flag belongs to the instance, so it is read through the manager that received the
 * broadcast.
 */
package com.ralrovan.nuogameentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Follows wired headset plug broadcasts while resumed: keeps the state, tells the delegate, then
 * tells the engine the current output and input routes.
 */
public class NuoHeadsetManager
{
	public abstract static class HeadsetChangedDelegate
	{
		public abstract void onHeadsetChanged( boolean connected, boolean microphone );
	}

	// The last broadcast's state, read without an instance by AudioRouteManager.getSpeakerRoute.
	private static volatile boolean sbHeadsetConnected = false;

	private Context mContext = null;
	private HeadsetChangedDelegate mDelegate = null;
	/**
	 * Volatile, so a read from another thread sees the value the last broadcast wrote.
	 */
	private volatile boolean mbMicrophoneConnected = false;
	/**
	 * Prevents a double registration and prevents unregistering a receiver that is not registered,
	 * which makes unregisterReceiver throw IllegalArgumentException.
	 */
	private boolean mbRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			if( !AudioManager.ACTION_HEADSET_PLUG.equals( intent.getAction() ) )
			{
				return;
			}

			// A state of 1 means plugged in; any other value, or a missing extra, counts as
			// unplugged.
			final boolean connected = intent.getIntExtra( "state", 0 ) == 1;
			// A microphone counts only when a headset is connected, so unplugging clears both
			// flags.
			final boolean microphone = connected && intent.getIntExtra( "microphone", 0 ) == 1;
			NuoLog.log( "NuoHeadsetManager: headset connected:" + connected + " microphone:" + microphone );

			sbHeadsetConnected = connected;
			mbMicrophoneConnected = microphone;

			if( mDelegate != null )
			{
				mDelegate.onHeadsetChanged( connected, microphone );
			}

			// Sends both routes on every plug change, even when only one of them moved.
			NuoSound.onAudioOutputChanged( NuoSound.getCurrentOutput() );
			NuoSound.onAudioInputChanged( NuoSound.getCurrentInput() );
		}
	};

	public NuoHeadsetManager( Context context, HeadsetChangedDelegate delegate )
	{
		mContext = context;
		mDelegate = delegate;
	}

	public void onResume()
	{
		if( mbRegistered )
		{
			return;
		}

		mContext.registerReceiver( mReceiver, new IntentFilter( AudioManager.ACTION_HEADSET_PLUG ) );
		mbRegistered = true;
	}

	public void onPause()
	{
		if( !mbRegistered )
		{
			return;
		}

		mContext.unregisterReceiver( mReceiver );
		mbRegistered = false;
	}

	public boolean isHeadsetMicrophoneConnected()
	{
		return mbMicrophoneConnected;
	}

	public static boolean isHeadsetConnected()
	{
		return sbHeadsetConnected;
	}
}
