/*
 * Hosts a native game inside a full-screen Android activity and relays lifecycle, input and system
 * events to native code through NuoApplicationJNI and a set of static helper subsystems. onCreate
 * builds a frame holding the GL view with a splash view over it, starts the helpers and service
 * bridges, and onGameInitialized later drops the splash. Lifecycle callbacks notify registered
 * INuoLifecycleListener objects, in list order on the way up and in reverse order on the way down.
 * Touch, mouse, key, gamepad and joystick events are turned into native calls, with a gesture
 * detector only flagging double taps and mouse scrolls. A partial wake lock is acquired on each
 * resume and released on each pause.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralrovan.nuogameentry.Auth.NuoAuthApi;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.Licensing.Checker;
import com.ralrovan.nuogameentry.PushNotifications.NotificationService;
import com.ralrovan.nuogameentry.Services.NuoServices;
import com.ralrovan.nuogameentry.google.NuoGoogleGamesApi;
import com.ralrovan.nuogameentry.google.NuoGooglePlayApi;
import com.quarenex.client.VGNAOverlay;

import java.util.ArrayList;

public class NuoActivityGame extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, Checker.LicenseCallback
{
	public static final int CLASS_CODE = 2;
	public static final int RESULT_CLOSED = 24534;

	private static final boolean LOG_ENABLED = true;
	private final static float VOLUME_MAX = 1.0f;

	/**
	 * Notified in list order by onCreate, onRestart, onStart and onResume, and from last to first
	 * by onPause, onStop and onDestroy; the forward loops use for-each, so adding or removing a
	 * listener from inside one of them throws ConcurrentModificationException.
	 */
	protected ArrayList<INuoLifecycleListener>	mLifecycleListeners = new ArrayList<INuoLifecycleListener>();

	private NuoView mViewGL = null;
	private GestureDetectorCompat mGestureDetector = null;
	public FrameLayout mFrameLayout = null;

	/**
	 * Reset at the start of each onTouchEvent and set by onDoubleTap while the gesture detector
	 * runs, so processTouch sees whether this very event completed a double tap.
	 */
	private boolean mDoubleTapDetected = false;
	/**
	 * Read by hasFinished and set by setFinished and Finish; nothing else in this class uses it.
	 */
	private boolean mbShouldMainLoop = false;
	private boolean mbRecreatePosted = false;

	PowerManager.WakeLock mWakeLock = null;

	/**
	 * Phase codes passed to native touchEvent and mouseEvent; processTouch keeps UNKNOWN for
	 * actions it does not map.
	 */
	private final static int TOUCH_PHASE_STARTED = 0;
	private final static int TOUCH_PHASE_MOVED = 1;
	private final static int TOUCH_PHASE_ENDED = 2;
	private final static int TOUCH_PHASE_CANCELED = 3;
	private final static int TOUCH_PHASE_UNKNOWN = -1;
	public void addLifecycleListener( INuoLifecycleListener l )
	{
		mLifecycleListeners.add( l );
	}

	public void removeLifecycleListener( INuoLifecycleListener l )
	{
		mLifecycleListeners.remove( l );
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		NuoLog.logFunctionName( "" );
		// requestWindowFeature below must run before setContentView, or Android throws, so the
		// window setup comes ahead of the view tree.
		super.onCreate(savedInstanceState);

		NuoBuildConfiguration.startup(this);

		NuoHelpers.onCreate( this );
		NuoHelpers.setGameActivity( this );
		NuoCrittercism.onCreate( this );
		NuoCrittercism.addBreadcrumb( "NuoGameActivity::onCreate" );
		NuoMemory.onCreate( this );
		NuoMemory.printInfo("NuoActivityGame::onCreate");
		NuoKeyStore.Validate(getApplicationContext());

		// hide title bar of application, go fullscreen and keep the screen on
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );

		// Initialize all helper classes
		NuoServices.onCreate( this );
		NuoVibrator.onCreate( this );

		NuoApplicationJNI.initJVM();
		NuoHelpers.onCreate( this );
		FileSystem.onCreate( this );
		NuoUserDefaults.onCreate( this );
		OpenURL.onCreate( this );
		NuoSecureStorePassword.onCreate(this);
		NuoAccelerometerManager.onCreate(this);
		NuoSound.onCreate(this);

		mViewGL = new NuoView( this );
		mViewGL.setFocusable( true );

		// The GL view is added first and the splash second, so the splash sits at child index 1
		// and is drawn over the game until onGameInitialized removes it.
		mFrameLayout = new FrameLayout(this);

		// Load the splash logo
		View view = View.inflate(this, NuoBuildConfiguration.splash_background, null);

		mFrameLayout.addView(mViewGL);
		mFrameLayout.addView(view);

		setContentView(mFrameLayout);
		VGNAOverlay.attach(this, mFrameLayout);
		NuoWebViewManager.startup(this, mFrameLayout);

		View.OnSystemUiVisibilityChangeListener listener = new ListenerSystemUI( "NuoGameActivity", getWindow().getDecorView(), 8 );
		View decor = getWindow().getDecorView();

		decor.setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		ListenerFocus focusListener = new ListenerFocus( "NuoGameActivity", ListenerSystemUI.FLAGS_DEFAULT );
		decor.setOnFocusChangeListener(focusListener);
		decor.setOnSystemUiVisibilityChangeListener(listener);

		TextField.onCreate(this);

		mViewGL.setZOrderMediaOverlay(false);

		mGestureDetector = new GestureDetectorCompat( this,this );
		mGestureDetector.setOnDoubleTapListener(this);

		// initialize Google Play services
		NuoGooglePlayApi.onCreate(this);

		// The answer comes back through onLicenseCheck, which closes the activity if it is not
		// licensed.
		Checker.CheckLicense( this, this );

		NuoBilling.onCreate(this, mViewGL);

		NuoAuthApi.onCreate(this);
		NuoAuthApi.initialize();

		NotificationService.onCreate( this, mViewGL );
		// initialize Google Play Games Services.
		if ( NuoGooglePlayApi.isGooglePlayServicesAvailable() )
		{
			NuoGoogleGamesApi.onCreate( this );
		}


		PowerManager pm = (PowerManager)getSystemService( POWER_SERVICE);
		// Created unheld here; onResume acquires and onPause releases it.
		mWakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() );

		// Only listeners added before this point get onCreate; one registered later starts
		// receiving from the next callback it sees.
		for ( INuoLifecycleListener l : mLifecycleListeners)
		{
			l.onCreate();
		}
	}

	/**
	 * Expected to be called once the native game is ready; the splash removal is posted to the UI
	 * thread, while the keyboard state is sent at once on the calling thread.
	 */
	public void onGameInitialized()
	{
		runOnUiThread(  new Runnable()
		{
			@Override
			public void run()
			{
				int splashIndex = 1;

				// The child-count guard makes a second call a no-op once the splash is already
				// gone.
				if ( mFrameLayout.getChildCount() > splashIndex )
				{
					mFrameLayout.removeViewAt( splashIndex );
				}

			}
		});

		// apply initial config
		NuoApplicationJNI.keyboardChanged(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
	}

	public boolean hasFinished()
	{
		return mbShouldMainLoop;
	}

	public void setFinished( boolean bFinished )
	{
		mbShouldMainLoop = bFinished;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// HARDKEYBOARDHIDDEN_UNDEFINED matches neither branch, so native code keeps its last
		// keyboard state.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			NuoApplicationJNI.keyboardChanged(true);
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			NuoApplicationJNI.keyboardChanged(false);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Restores the default system UI flags each time focus returns, since other windows or
			// dialogs may have shown the system bars.
			getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		}
	}

	@Override
	public void onLicenseCheck( boolean licensed )
	{
		if ( !licensed )
		{
			finish();
		}
	}

	@Override
	protected void onRestart()
	{
		// Listeners are notified before super.onRestart, unlike onStart where the framework call
		// comes first.
		NuoCrittercism.addBreadcrumb( "NuoGameActivity::onRestart" );
		NuoLog.logFunctionName( "" );

		for ( INuoLifecycleListener l : mLifecycleListeners)
		{
			l.onRestart();
		}

		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		NuoCrittercism.addBreadcrumb( "NuoGameActivity::onStart" );
		NuoLog.logFunctionName( "" );

		super.onStart();

		Intent intent = getIntent();
		// Extras are read on every start, not only the first, so a deep link left on the intent
		// would be queued again.
		Bundle extras = intent.getExtras();

		if ( extras != null && LOG_ENABLED )
		{
			NuoLog.log( "Found intent extras..." );
		}


		if ( extras != null)
		{
			String sDeepLink = extras.getString("deeplink");

			if ( sDeepLink != null )
			{
				NuoLog.log( "Extras deeplink found:" + sDeepLink );
				// Taken off the intent once queued, so a later onStart does not act on it again.
				NotificationService.queueNotification(  new NotificationService.NotificationSignal( 6, sDeepLink, null,null) );
				intent.removeExtra( "deeplink" );
			}
		}


		for ( INuoLifecycleListener l : mLifecycleListeners)
		{
			l.onStart();
		}
	}

	@Override
	protected void onStop()
	{
		// Indexed from last to first so teardown mirrors setup order, and a listener removing
		// itself does not skip the ones still to be called.
		for ( int i = mLifecycleListeners.size() - 1; i >= 0; --i )
		{
			INuoLifecycleListener l = mLifecycleListeners.get( i );
			l.onStop();
		}

		NuoCrittercism.addBreadcrumb( "NuoGameActivity::onStop" );
		NuoLog.logFunctionName( "" );

		// Google Play is told to stop only when its services were reported available, matching the
		// guard used for Games setup in onCreate.
		if ( NuoGooglePlayApi.isGooglePlayServicesAvailable() )
		{
			NuoGooglePlayApi.onStop();
		}
		super.onStop();
	}

	/**
	 * Before native code is initialized there is no stored volume to read, so full volume (1.0) is
	 * reported.
	 */
	final float getVolume()
	{
		if ( mViewGL.isInitialized() )
		{
			return NuoApplicationJNI.getSoundVolume();
		}

		return VOLUME_MAX;
	}

	final float getMaxVolume() { return VOLUME_MAX; }

	/**
	 * Ignored without notice until native code is initialized.
	 */
	void setVolume( float fVolume )
	{
		if ( mViewGL.isInitialized() )
		{
			NuoApplicationJNI.setSoundVolume( fVolume );
		}
	}

	public final NuoView getNuoView()
	{
		return mViewGL;
	}

	@Override
	protected void onPause()
	{
		if (NuoBuildConfiguration.STOREFRONT == NuoBuildConfiguration.Storefront.NEUNION) {
			mViewGL.setIgnoreSuspendOnce();
		}

		// Listeners are paused first, before the framework pause, audio mute and subsystem
		// suspends that follow.
		for ( int i = mLifecycleListeners.size() - 1; i >= 0; --i )
		{
			INuoLifecycleListener l = mLifecycleListeners.get( i );
			l.onPause();
		}

		NuoCrittercism.addBreadcrumb( "NuoGameActivity::onPause" );
		NuoLog.logFunctionName( "" );

		super.onPause();

		// Audio is muted only once native code exists; onResume does not unmute here.
		if ( mViewGL.isInitialized() )
		{
			NuoApplicationJNI.muteAudio( true );
		}

		FileSystem.onSuspend(this);
		NotificationService.suspend();

		// The isHeld check keeps a pause without a matching acquire from releasing an unheld,
		// reference-counted lock, which would throw.
		if (mWakeLock.isHeld())
		{
			mWakeLock.release();
		}

		TextField.onPause();
		NuoApplicationJNI.keyboardChanged(false);
		NuoServices.onPause(this);
		NuoSound.onPause();

		NuoAccelerometerManager.onPause();

		NuoBilling.onPause();

		// The GL view is paused last, after every subsystem has suspended.
		mViewGL.onPause();
	}

	@Override
	protected void onResume()
	{
		NuoCrittercism.addBreadcrumb( "NuoGameActivity::onResume" );
		NuoLog.logFunctionName( "" );

		super.onResume();

		FileSystem.onResume(this);
		NotificationService.resume();
		NuoServices.onResume(this);
		getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		mWakeLock.acquire();
		TextField.onResume();
		NuoAccelerometerManager.onResume();

		NuoSound.onResume();
		NuoBilling.onResume();

		// Resume runs roughly the reverse of onPause: subsystems first, then the GL view, and
		// listeners last.
		mViewGL.onResume();

		for ( INuoLifecycleListener l : mLifecycleListeners)
		{
			l.onResume();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Listeners are destroyed in reverse registration order, ahead of the subsystem shutdowns.
		for ( int i = mLifecycleListeners.size() - 1; i >= 0; --i )
		{
			INuoLifecycleListener l = mLifecycleListeners.get( i );
			l.onDestroy();
		}

		NuoServices.onDestroy(this);
		NuoWebViewManager.shutdown();
		NuoCrittercism.addBreadcrumb( "NuoGameActivity::onDestroy" );
		NuoLog.logFunctionName( "" );

		NuoBilling.onDestroy();

		NuoSound.onDestroy();

		// wait must be called while holding this object's monitor, so the GL destroy and the wait
		// share one synchronized block.
		synchronized ( this )
		{
			mViewGL.onDestroy();

			try
			{
				// wait for the native side to finish destroying
				wait( 5000L );
			}
			catch( InterruptedException e )
			{
				NuoLog.reportError( "Failed to wait for NuoApplicationJNI.destroy(): ", e );
			}

		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		NuoCrittercism.addBreadcrumb( "NuoGameActivity::onActivityResult - requestCode:" + requestCode + " resultCode:" + resultCode );
		NuoLog.logFunctionName( String.format( "requestCode:%d resultCode:%d\n", requestCode, resultCode ) );

		// Give the share a chance to handle this result.
		NuoShare.onActivityResult( requestCode, resultCode, data );

		if (NuoBilling.onActivityResult(requestCode, resultCode, data)) return;
		if (NuoGooglePlayApi.onActivityResult(requestCode, resultCode, data)) return;

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override public void onBackPressed()
	{
		NuoCrittercism.addBreadcrumb( "NuoGameActivity::onBackPressed" );
		// Back presses are dropped while the GL view is suspended.
		if ( mViewGL.isSuspended() )
		{
			return;
		}

		NuoLog.logFunctionName( "onBackPressed" );

		// An open preference screen is closed first; only otherwise is the back event sent to
		// native code.
		if ( NuoUserDefaults.isPreferenceShown() )
		{
			NuoUserDefaults.hide();
		}
		else
		{
			// runOnUiThread runs the task at once when already on the UI thread, which is the case
			// for calls from onKeyUp, and posts it otherwise.
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					NuoApplicationJNI.backEvent();
				}
			});
		}
	}

	public boolean isRecreating()
	{
		return mbRecreatePosted;
	}

	/**
	 * The flag is set before recreate so isRecreating already reports true during the teardown
	 * that follows; the new instance starts with the field false.
	 */
	public void postRecreate()
	{
		mbRecreatePosted = true;
		recreate();
	}

	/**
	 * Can be called from any thread: the finished flag is set at once, while the result and finish
	 * are posted to the UI thread.
	 */
	public void Finish( final int resultCode )
	{
		NuoCrittercism.addBreadcrumb( "NuoGameActivity::Finish" );
		setFinished(true);
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				setResult( resultCode, new Intent() );
				finish();
			}
		});
	}

	int checkForSpecialKeyCodes( int keyCode, KeyEvent event )
	{
		// For joystick, gamepad or D-pad sources, scan code 305 is reported as KEYCODE_BUTTON_B
		// whatever key code came with it; other events keep their key code.
		if ((( event.getSource() & InputDevice.SOURCE_JOYSTICK ) != 0 || ( event.getSource() & InputDevice.SOURCE_GAMEPAD ) != 0 || ( event.getSource() & InputDevice.SOURCE_DPAD ) != 0 ) && ( event.getScanCode() == 305 ))
		{
			return KeyEvent.KEYCODE_BUTTON_B;
		}
		return keyCode;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		keyCode = checkForSpecialKeyCodes( keyCode, event );
		// Gamepad buttons go to native code as key codes on controller 0 and skip the keyboard
		// path below.
		if ((( event.getSource() & InputDevice.SOURCE_JOYSTICK ) != 0 || ( event.getSource() & InputDevice.SOURCE_GAMEPAD ) != 0 || ( event.getSource() & InputDevice.SOURCE_DPAD ) != 0 ) && KeyEvent.isGamepadButton( keyCode ))
		{
			// Auto-repeat key downs are not forwarded, so native code gets one down per press.
			if ( event.getRepeatCount() > 0)
			{
				return super.onKeyDown( keyCode, event );
			}

			NuoLog.log( String.format( "GamepadKeyDown: id%d code:%d ", 0, keyCode ) );
			NuoApplicationJNI.gamepadButtonDownEvent( 0, keyCode );
			return super.onKeyDown( keyCode, event );
		}


		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
		{
			getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		}

		// Non-gamepad keys reach native code as the hardware scan code, not the Android key code.
		NuoApplicationJNI.keyDownEvent( event.getScanCode() );

		return super.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp( int keyCode, final KeyEvent event )
	{
		keyCode = checkForSpecialKeyCodes( keyCode, event );
		// Key ups for gamepad buttons are forwarded without the repeat filter that onKeyDown
		// applies.
		if ((( event.getSource() & InputDevice.SOURCE_JOYSTICK ) != 0 || ( event.getSource() & InputDevice.SOURCE_GAMEPAD ) != 0 || ( event.getSource() & InputDevice.SOURCE_DPAD ) != 0 ) && KeyEvent.isGamepadButton( keyCode ))
		{
			NuoLog.log( String.format( "GamepadKeyUp: id%d code:%d ", 0, keyCode ) );
			NuoApplicationJNI.gamepadButtonUpEvent( 0, keyCode );
			return super.onKeyUp( keyCode, event );
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
		{
			getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		}

		// Escape is acted on only at key up and is consumed there. Its key down has already gone
		// to native code as a scan code, so its key up goes there too.
		if (keyCode == KeyEvent.KEYCODE_ESCAPE)
		{
			NuoApplicationJNI.keyUpEvent( event.getScanCode() );
			onBackPressed();
			return true;
		}

		NuoApplicationJNI.keyUpEvent( event.getScanCode() );

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Order matters: the flag must be cleared before the detector runs, since onDoubleTap sets
		// it during that call.
		mDoubleTapDetected = false;
		this.mGestureDetector.onTouchEvent( event );

		return processTouch( event, mDoubleTapDetected );
	}

	private void forwardTouchEvent( MotionEvent event, int index, int touchPhase, boolean doubleTap )
	{
		final int id = event.getPointerId( index );
		final float x = event.getX(index );
		final float y = event.getY( index );
		// Uses equality, so only an event whose source is exactly SOURCE_MOUSE takes the mouse
		// path; a mixed source such as mouse plus another class goes as touch.
		final boolean bIsMouse = ( event.getSource() == InputDevice.SOURCE_MOUSE );

		NuoLog.log( String.format( "TouchEvent: id%d phase:%d doubleTap:%d action:%d", id, touchPhase, doubleTap ? 1 : 0, event.getActionMasked() ) );

		if ( !bIsMouse )
		{
			NuoApplicationJNI.touchEvent( id, touchPhase, doubleTap, x, y );
		}
		else
		{
			int state = event.getButtonState();

			// Each button bit is read on its own; for example a state with primary and secondary
			// set gives left true, right true, middle false.
			final boolean bLeft = ( state & MotionEvent.BUTTON_PRIMARY ) != 0;
			final boolean bRight = ( state & MotionEvent.BUTTON_SECONDARY ) != 0;
			final boolean bMiddle = ( state & MotionEvent.BUTTON_TERTIARY ) != 0;
			NuoApplicationJNI.mouseEvent( id, touchPhase, doubleTap, x, y, bLeft, bRight, bMiddle );
		}
	}

	private boolean processTouch( MotionEvent event, boolean doubleTap )
	{
		// Events are consumed but dropped until native code is initialized, so nothing reaches
		// native code before then.
		if ( !this.mViewGL.isInitialized() )
		{
			NuoLog.logFunctionName( "Native code is not initialized!" );
			return true;
		}

		final int action = event.getActionMasked();
		int touchPhase = TOUCH_PHASE_UNKNOWN;

		// Hover enter, move and exit count as moves, so a mouse pointer gliding over the view
		// reaches native code as moved events.
		if ( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_BUTTON_PRESS )
		{
			touchPhase = TOUCH_PHASE_STARTED;
		}
		if ( action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_HOVER_MOVE )
		{
			touchPhase = TOUCH_PHASE_MOVED;
		}
		if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_BUTTON_RELEASE )
		{
			touchPhase = TOUCH_PHASE_ENDED;
		}
		if ( action == MotionEvent.ACTION_CANCEL )
		{
			touchPhase = TOUCH_PHASE_CANCELED;
		}

		// MOVE and CANCEL cover every active pointer, so each is forwarded; other actions concern
		// only the pointer at the action index.
		if ( action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_CANCEL  )
		{
			forwardTouchEvent( event, event.getActionIndex(), touchPhase, doubleTap );
		}
		else
		{
			for ( int i = 0, pointers = event.getPointerCount(); i < pointers; ++i )
			{
				forwardTouchEvent( event, i, touchPhase, doubleTap );
			}
		}

		return true;
	}

	private void processJoystickAxis(MotionEvent event, int historyPos, int axis )
	{
		InputDevice device = event.getDevice();
		// Skip axes the device does not report for this source.
		if (device!=null && device.getMotionRange(axis, event.getSource()) == null )
		{
			return;
		}

		float value;
		// A negative position reads the current sample; zero or more reads that historical sample.
		// Only -1 is passed in this class.
		if ( historyPos < 0 )
		{
			value = event.getAxisValue( axis );
		}
		else
		{
			value = event.getHistoricalAxisValue( axis, historyPos );
		}

		NuoLog.log( String.format( "AnalogEvent: id%d axis:%d value:%f", 0, axis, value ) );

		NuoApplicationJNI.gamepadAnalogChanged( 0, axis, value );
	}

	/**
	 * Reports both sticks and both triggers on controller 0, each skipped if the device lacks that
	 * axis.
	 */
	private void processJoystickInput( MotionEvent event, int historyPos )
	{
		processJoystickAxis(event, historyPos, MotionEvent.AXIS_X);
		processJoystickAxis(event, historyPos, MotionEvent.AXIS_Y);
		processJoystickAxis(event, historyPos, MotionEvent.AXIS_Z);
		processJoystickAxis(event, historyPos, MotionEvent.AXIS_RZ);
		processJoystickAxis(event, historyPos, MotionEvent.AXIS_RTRIGGER);
		processJoystickAxis(event, historyPos, MotionEvent.AXIS_LTRIGGER);
	}

	// /////////////////////////////////////////////////////////////////
	// GestureDetector
	// /////////////////////////////////////////////////////////////////

	@Override public boolean onSingleTapConfirmed( MotionEvent e )
	{
		NuoLog.log( "Gesture - onSingleTapConfirmed" );
		return false;
	}

	@Override public boolean onDoubleTap( MotionEvent e )
	{
		NuoLog.log( "Gesture - onDoubleTap" );
		mDoubleTapDetected = true;
		return true;
	}

	@Override public boolean onGenericMotionEvent( MotionEvent event )
	{
		if (( event.getSource() & InputDevice.SOURCE_MOUSE ) != 0 )
		{
			// Mouse hover goes through processTouch with the double-tap flag left by the last
			// touch event; scroll sends both wheel axes and is consumed.
			switch ( event.getAction() )
			{
			case MotionEvent.ACTION_HOVER_EXIT:
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_HOVER_MOVE:
				return processTouch( event, mDoubleTapDetected );
			case MotionEvent.ACTION_SCROLL:
				final float x = event.getAxisValue( MotionEvent.AXIS_HSCROLL );
				final float y = event.getAxisValue( MotionEvent.AXIS_VSCROLL );
				NuoApplicationJNI.scrollWheelEvent( x, y );
				return true;
			}
		}

		if (((event.getSource() & InputDevice.SOURCE_JOYSTICK ) != 0 ) || (( event.getSource() & InputDevice.SOURCE_GAMEPAD ) != 0 ) || (( event.getSource() & InputDevice.SOURCE_DPAD ) != 0 ))
		{


			// The hat axes are turned into D-pad buttons with a 0.5 threshold; for example dpadx
			// -1.0 sends LEFT down and RIGHT up, while 0.0 sends up for both.
			final float dpadx = event.getAxisValue( MotionEvent.AXIS_HAT_X );
			final float dpady = event.getAxisValue( MotionEvent.AXIS_HAT_Y );

			// Every joystick event sends a down or up for all four directions, so native code
			// receives repeated ups for released directions.
			if ( dpadx < -0.5f )
			{
				NuoApplicationJNI.gamepadButtonDownEvent( 0, KeyEvent.KEYCODE_DPAD_LEFT );
			}
			else
			{
				NuoApplicationJNI.gamepadButtonUpEvent( 0, KeyEvent.KEYCODE_DPAD_LEFT );
			}

			if ( dpadx > 0.5f )
			{
				NuoApplicationJNI.gamepadButtonDownEvent( 0, KeyEvent.KEYCODE_DPAD_RIGHT );
			}
			else
			{
				NuoApplicationJNI.gamepadButtonUpEvent( 0, KeyEvent.KEYCODE_DPAD_RIGHT );
			}

			if ( dpady < -0.5f )
			{
				NuoApplicationJNI.gamepadButtonDownEvent( 0, KeyEvent.KEYCODE_DPAD_UP );
			}
			else
			{
				NuoApplicationJNI.gamepadButtonUpEvent( 0, KeyEvent.KEYCODE_DPAD_UP );
			}

			if ( dpady > 0.5f )
			{
				NuoApplicationJNI.gamepadButtonDownEvent( 0, KeyEvent.KEYCODE_DPAD_DOWN );
			}
			else
			{
				NuoApplicationJNI.gamepadButtonUpEvent( 0, KeyEvent.KEYCODE_DPAD_DOWN );
			}

			processJoystickInput( event, -1);
		}
		// Joystick events are still passed to super after being handled, and the result of super
		// is returned.
		return super.onGenericMotionEvent(event);
	}

	@Override public boolean onDoubleTapEvent( MotionEvent e )
	{
		NuoLog.log( "Gesture - onDoubleTapEvent" );
		return false;
	}

	// /////////////////////////////////////////////////////////////////
	// GestureDetector.OnGestureListener
	// /////////////////////////////////////////////////////////////////
	@Override public boolean onDown( MotionEvent e )
	{
		NuoLog.log( "Gesture - onDown" );
		return false;
	}

	@Override public void onShowPress( MotionEvent e )
	{
		NuoLog.log( "Gesture - onShowPress" );
	}

	@Override public boolean onSingleTapUp( MotionEvent e )
	{
		NuoLog.log( "Gesture - onSingleTapUp" );
		return false;
	}

	@Override public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
	{
		NuoLog.log( "Gesture - onScroll" );
		// Only mouse drags become scrolls here; e1 can be null, which the check guards against.
		if ( e1 != null && e1.getSource() == InputDevice.SOURCE_MOUSE )
		{
			// Dividing by -50 scales and inverts the drag distance; for example distanceX 100 and
			// distanceY -25 give wheel values -2.0 and 0.5.
			final float div = -50.f;

			NuoApplicationJNI.scrollWheelEvent( distanceX / div, distanceY / div );
			return true;
		}

		return false;
	}

	@Override public void onLongPress( MotionEvent e )
	{
		NuoLog.log( "Gesture - onLongPress" );
	}

	@Override public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
	{
		NuoLog.log( "Gesture - onFling" );
		return false;
	}

}
