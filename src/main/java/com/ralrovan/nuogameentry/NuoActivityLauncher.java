/*
 * Startup activity that shows a splash screen, waits two seconds, runs a license check, then takes
 * the user through required and then optional runtime permissions before starting either the asset
 * installer or the game. Each check that needs the user shows a dialog that cannot be dismissed
 * and returns false. The flow then picks up again in onRequestPermissionsResult or
 * onActivityResult, and both of those lead to checkAssets. checkAssets compares the stored asset
 * revision with the build's revision to choose between the installer and the game. The result
 * codes from those child activities decide whether the game is launched or the launcher finishes.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.ralrovan.nuogameentry.Licensing.Checker;

import java.util.ArrayList;

/**
 * Checker calls back into onLicenseCheck once the license check finishes, which starts the rest of
 * the startup sequence.
 */
public class NuoActivityLauncher extends Activity implements Checker.LicenseCallback
{
	/**
	 * When true, checkAssets launches the game without checking the data path, and LOG_ENABLED is
	 * forced on as well.
	 */
	public static final boolean FAKE_INSTALL = false;
	public static final boolean LOG_ENABLED = false || FAKE_INSTALL;

	/**
	 * SharedPreferences key for the installed asset revision; isAssetCurrent reads it with a
	 * default of 0, so a device with no stored value counts as revision 0.
	 */
	public static final String PREFERENCE_ASSET_REVISION = "PREFERENCE_ASSET_REVISION";


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// must be called before any UI creation
		NuoBuildConfiguration.startup( this );

		// simple splash UI shown while the license and permission checks run
		setContentView( NuoBuildConfiguration.splash_background );

		// The screen stays on during the splash and checks; NOT_TOUCH_MODAL lets touches outside
		// this window pass to the windows behind it.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL );

		// to help with resource loading an activity ref is needed
		NuoHelpers.onCreate( this );

		// crittercism
		NuoCrittercism.onCreate( this );

		// memory and storage reporting
		NuoMemory.onCreate( this );
		NuoMemory.printInfo( "NuoActivityLauncher::onCreate" );

		NuoRuntimePermissions.onCreate( this );

		// disable transition between splash and the game loading
		overridePendingTransition(0, 0);

		// kick off license check and then load the asset installer / game after a few seconds
		final NuoActivityLauncher activity = this;
		// The Handler is created in onCreate on the main thread, so the license check runs on that
		// thread 2000 ms later; the activity is passed both as the context and as the callback
		// that receives onLicenseCheck.
		new Handler().postDelayed( new Runnable()
		{
			public void run()
			{
				Checker.CheckLicense( activity, activity );
			}
		}, 2000 );


		// attribution framework
		NuoAdjustApi.adjustConfigure( this, NuoBuildConfiguration.adjust_app_id );
	}


	@Override
	protected void onStart()
	{
		super.onStart();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	protected void onDestroy()
	{
		// shutdown early here
		NuoBuildConfiguration.shutdown();

		super.onDestroy();
	}


	/**
	 * An invalid license finishes the activity. A valid one runs checkPermissions: true means
	 * everything is already granted and the assets are checked at once, and false means a dialog
	 * is showing and the flow resumes from a permission or activity callback.
	 */
	@Override
	public void onLicenseCheck( boolean valid )
	{
		if( !valid )
		{
			CloseActivity();
		}
		else
		{
			// continue with permissions checks before the asset install
			if( checkPermissions() )
			{
				checkAssets();
			}
		}
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Request codes match those passed to startActivityForResult by
		// LaunchAssetInstallerActivity, LaunchGame and the settings screens opened from the
		// permission dialogs.
		switch( requestCode )
		{
			case NuoActivityInstallAssets.CLASS_CODE:    // assets
				try
				{
					// An installer result of OK launches the game and CANCELED reports an error
					// and closes; any other result code takes no action here.
					if( resultCode == Activity.RESULT_OK )
					{
						LaunchGame();
					}
					else if( resultCode == Activity.RESULT_CANCELED )
					{
						NuoLog.reportError( "Failed to complete Vainglory installation.", null );
						CloseActivity();
					}
				}
				catch( Exception e )
				{
					NuoLog.reportError( "activityResult error", e );
				}
				break;

			case NuoActivityGame.CLASS_CODE:    // game
				try
				{
					// the game asks to terminate the app
					if( resultCode == NuoActivityGame.RESULT_CLOSED )
					{
						CloseActivity();
					}
					else if( resultCode == Activity.RESULT_OK )
					{
						NuoLog.reportError( "NuoActivityGame onActivityResult RESULT_OK", null );
					}
					else if( resultCode == Activity.RESULT_FIRST_USER )
					{
						NuoLog.reportError( "NuoActivityGame onActivityResult RESULT_FIRST_USER", null );
					}
					else if( resultCode == Activity.RESULT_CANCELED )
					{
						NuoLog.reportError( "NuoActivityGame onActivityResult RESULT_CANCELED", null );
					}
					else
					{
						// Thrown straight into the catch below, so an unknown result code is
						// reported as an error instead of crashing the activity.
						throw new Exception( String.format( "NuoActivityGame finished to NuoActivityLauncher with an unhandled result code: '%d'\n", resultCode ));
					}
				}
				catch( Exception e )
				{
					NuoLog.reportError( "activityResult error", e );
				}
				break;

			// Returning from system settings restarts both permission checks from the beginning,
			// so if anything is still missing the explanation dialog appears again.
			case NuoRuntimePermissions.WRITE_SETTINGS_REQUEST_CODE:    // permission settings
			case NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE:
				try
				{
					// if permissions are still missing, permissions checks will stop here.
					if( checkPermissions() )
					{
						checkAssets();
					}
				}
				catch( Exception e )
				{
					NuoLog.reportError( "activityResult error", e );
				}
				break;
		}
	}

	/**
	 * Returns the system's rationale answer only when SDK_INT is above M; on M and below it always
	 * returns false, which the callers read as having no rationale to show.
	 */
	private boolean _shouldShowRequestPermissionRationale( final String permission ){
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M ) {
			return shouldShowRequestPermissionRationale( permission );
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		switch( requestCode )
		{
			case NuoRuntimePermissions.PERMISSIONS_REQUEST_CODE:    // required permissions
			{
				// The decision uses the current permission state, not grantResults; grantResults
				// is only used below to find which permissions were just denied.
				ArrayList<String> missingRequiredPermissions = NuoRuntimePermissions.checkMissingRequiredPermissions();
				if( missingRequiredPermissions.isEmpty() )
				{
					// required permissions are obtained, continue with checking optional permissions
					if( checkOptionalPermissions() )
					{
						checkAssets();
					}
				}
				else
				{
					// a required permission denied without a rationale to show sends the user to the settings.
					ArrayList<String> deniedPermissions = NuoRuntimePermissions.getDeniedPermissions( permissions, grantResults );
					boolean isDeniedRequiredPermission = false;
					for( String permission : deniedPermissions )
					{
						// A required permission that is denied and has no rationale to show is
						// treated as denied for good, and one such permission is enough to switch
						// to the settings dialog. Example: denied [A optional, B required with no
						// rationale] leads to the settings dialog.
						if( NuoRuntimePermissions.isPermissionRequired( permission ) && !_shouldShowRequestPermissionRationale( permission ))
						{
							isDeniedRequiredPermission = true;
							break;
						}
					}

					// The dialog cannot be cancelled, so the user must either open app settings,
					// which comes back through onActivityResult and restarts the checks, or quit.
					if( isDeniedRequiredPermission )
					{
						AlertDialog.Builder dialog = new AlertDialog.Builder( this );
						dialog.setIcon( NuoBuildConfiguration.app_icon );
						dialog.setTitle( getString( R.string.launcher_permissions_required_denied ));
						dialog.setMessage( NuoRuntimePermissions.getPermissionsRequestMessage( getString( R.string.launcher_permissions_required_settings ), deniedPermissions ));
						dialog.setPositiveButton( getString( R.string.dialog_open_settings ), new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int which )
							{
								NuoRuntimePermissions.showAppPermissionsSettings( NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE );
							}
						} );
						dialog.setNegativeButton( getString( R.string.dialog_quit ), new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int which )
							{
								CloseActivity();
							}
						} );
						dialog.setCancelable( false );
						dialog.create().show();
					}
					else
					{
						// check for required permissions again.
						checkRequiredPermissions();
					}
				}
			}
			break;

			case NuoRuntimePermissions.OPTIONAL_PERMISSIONS_REQUEST_CODE:    // optional permissions
			{
				// remember that the user was asked for these permissions
				for( String permission : permissions )
				{
					NuoRuntimePermissions.cacheOptionalPermission( permission );
				}

				ArrayList<String> missingRequiredPermissions = NuoRuntimePermissions.checkMissingRequiredPermissions();
				// Optional denials only matter once every required permission is held; otherwise
				// this branch falls through to the same required-permission handling used above.
				if( missingRequiredPermissions.isEmpty() )
				{
					// find which optional permissions were moved to permanent deny status.
					ArrayList<String> denyForeverPermissions = new ArrayList<String>();
					boolean hasAllOptionalsBeenRequested = true;
					// Permissions recorded as requested that have no rationale to show are
					// collected as denied for good.
					for( String permission : permissions )
					{
						if( !NuoRuntimePermissions.hasRequestedOptionalPermissions( permission ))
						{
							hasAllOptionalsBeenRequested = false;
						}
						else if( !_shouldShowRequestPermissionRationale( permission ))
						{
							denyForeverPermissions.add( permission );
						}
					}
					// If any returned permission is not recorded as requested, none of the
					// branches below runs and no further step is taken from here.
					if( hasAllOptionalsBeenRequested )
					{
						if( !denyForeverPermissions.isEmpty() )
						{
							// only tell the user about denied permissions that could actually be prompted on.
							ArrayList<String> showTheseDeniedPermissions = new ArrayList<String>();
							// Keeps only permissions that were actually denied in this result and
							// are promptable. Example: permissions [A, B] with grantResults
							// [DENIED, GRANTED], both in the deny-forever list: A is kept if it is
							// promptable, and B is dropped because it was granted.
							for( String deniedPermission : denyForeverPermissions.toArray( new String[denyForeverPermissions.size()] ))
							{
								for( int i = 0; i < permissions.length; i++ )
								{
									if( deniedPermission.equals( permissions[i] ))
									{
										if( grantResults[i] == PackageManager.PERMISSION_DENIED && NuoRuntimePermissions.isPromptablePermission( deniedPermission ))
										{
											showTheseDeniedPermissions.add( deniedPermission );
										}
										break;
									}
								}
							}

							if( !showTheseDeniedPermissions.isEmpty() )
							{
								// tell the user which optional permissions were denied permanently
								AlertDialog.Builder dialog = new AlertDialog.Builder( this );
								dialog.setIcon( NuoBuildConfiguration.app_icon );
								dialog.setTitle( getString( R.string.launcher_permissions_optionals_denied_title ));
								dialog.setMessage( NuoRuntimePermissions.getPermissionsRequestMessage( getString( R.string.launcher_permissions_optionals_denied_explanation ), showTheseDeniedPermissions ));
								// Settings returns through onActivityResult code 4, which re-runs
								// the permission checks; OK continues to the assets without these
								// permissions. Not cancelable, so one of the two always runs.
								dialog.setNegativeButton( getString( R.string.dialog_open_settings ), new DialogInterface.OnClickListener()
								{
									public void onClick( DialogInterface dialog, int which )
									{
										NuoRuntimePermissions.showAppPermissionsSettings( NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE );
									}
								} );
								dialog.setPositiveButton( getString( R.string.dialog_OK ), new DialogInterface.OnClickListener()
								{
									public void onClick( DialogInterface dialog, int which )
									{
										checkAssets();
									}
								} );
								dialog.setCancelable( false );
								dialog.create().show();
							}
							else
							{
								// Nothing needs to be told to the user, so the flow goes straight
								// on to the assets.
								checkAssets();
							}
						}
						else
						{
							checkAssets();
						}
					}
				}
				else
				{
					// required permission state changed between prompts
					ArrayList<String> deniedPermissions = NuoRuntimePermissions.getDeniedPermissions( permissions, grantResults );
					boolean isDeniedRequiredPermission = false;
					for( String permission : deniedPermissions )
					{
						if( NuoRuntimePermissions.isPermissionRequired( permission ) && !_shouldShowRequestPermissionRationale( permission ))
						{
							isDeniedRequiredPermission = true;
							break;
						}
					}

					// Same handling as the required-permission branch above: the settings-or-quit
					// dialog when any required denial has no rationale, otherwise ask again.
					if( isDeniedRequiredPermission )
					{
						AlertDialog.Builder dialog = new AlertDialog.Builder( this );
						dialog.setIcon( NuoBuildConfiguration.app_icon );
						dialog.setTitle( getString( R.string.launcher_permissions_required_denied ));
						dialog.setMessage( NuoRuntimePermissions.getPermissionsRequestMessage( getString( R.string.launcher_permissions_required_settings ), deniedPermissions ));
						dialog.setPositiveButton( getString( R.string.dialog_open_settings ), new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int which )
							{
								NuoRuntimePermissions.showAppPermissionsSettings( NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE );
							}
						} );
						dialog.setNegativeButton( getString( R.string.dialog_quit ), new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int which )
							{
								CloseActivity();
							}
						} );
						dialog.setCancelable( false );
						dialog.create().show();
					}
					else
					{
						checkRequiredPermissions();
					}
				}
			}
			break;

			default:
				break;
		}
	}


	/**
	 * Required permissions are checked first, and optional ones only once every required
	 * permission is held. A false return means a dialog is now on screen and the flow will resume
	 * from a callback.
	 */
	private boolean checkPermissions()
	{
		if( !checkRequiredPermissions() )
		{
			return false;
		}

		if( !checkOptionalPermissions() )
		{
			return false;
		}

		return true;
	}


	private boolean checkRequiredPermissions()
	{
		// The list is final so the dialog's button requests exactly the permissions that were
		// missing when the dialog was built.
		final ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingRequiredPermissions();
		if( !missingPermissions.isEmpty() )
		{
			// explain the permissions first and then ask for them
			AlertDialog.Builder dialog = new AlertDialog.Builder( this );
			dialog.setIcon( NuoBuildConfiguration.app_icon );
			dialog.setTitle( getString( R.string.launcher_permissions_required_title ));
			dialog.setMessage( NuoRuntimePermissions.getPermissionsRequestMessage( getString( R.string.launcher_permissions_required_explanation ), missingPermissions ));
			dialog.setPositiveButton( getString( android.R.string.ok ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					NuoRuntimePermissions.requestRequiredPermissions( missingPermissions );
				}
			} );
			dialog.setCancelable( false );
			dialog.create().show();
			// False tells the caller to stop here; the flow continues once the permission result
			// comes back through onRequestPermissionsResult.
			return false;
		}

		return true;
	}

	/**
	 * Returns false only for a permission that was asked before and now has no rationale to show.
	 * Never asked gives true, asked with a rationale available gives true, and asked with no
	 * rationale gives false. Because the helper returns false on M and below, any permission asked
	 * before is left out there.
	 */
	private boolean myWorkingShouldShowRequestPermissionRationale( String perm) {
		boolean hasAskedAtLeastOnce = NuoRuntimePermissions.hasRequestedOptionalPermissions( perm );
		boolean checkShouldShow = _shouldShowRequestPermissionRationale( perm );
		return !(hasAskedAtLeastOnce && !checkShouldShow);
	}


	private boolean checkOptionalPermissions()
	{
		// explain the optional permissions and what will be disabled in the app without them.
		final ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingOptionalPermissions();
		final ArrayList<String> promptablePermissions = new ArrayList<String>();

		// Android M and up: only prompt for permissions if they haven't been denied permanently
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			for( String permission : missingPermissions )
			{
				if(myWorkingShouldShowRequestPermissionRationale(permission)) {
					promptablePermissions.add(permission);
				}
			}
		}

		// Returns true only when there is nothing to prompt for; when the dialog is shown it
		// returns false and the flow resumes in onRequestPermissionsResult.
		if( !promptablePermissions.isEmpty() )
		{
			// explain the permissions first and then ask for them.
			AlertDialog.Builder dialog = new AlertDialog.Builder( this );
			dialog.setIcon( NuoBuildConfiguration.app_icon );
			dialog.setTitle( getString( R.string.launcher_permissions_optional_title ));
			dialog.setMessage( NuoRuntimePermissions.getPermissionsRequestMessage( getString( R.string.launcher_permissions_optional_explanation ), promptablePermissions ));
			dialog.setPositiveButton( getString( android.R.string.ok ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					NuoRuntimePermissions.requestOptionalPermissions( promptablePermissions );
				}
			} );
			dialog.setCancelable( false );
			dialog.create().show();
			return false;
		}

		return true;
	}


	private boolean checkSpecialCasePermissions()
	{
		// permissions not driven by the android manifest
		final ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingSpecialCasePermissions();
		if( !missingPermissions.isEmpty() )
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder( this );
			dialog.setIcon( NuoBuildConfiguration.app_icon );
			dialog.setTitle( getString( R.string.launcher_permissions_required_title ));
			dialog.setMessage( NuoRuntimePermissions.getPermissionsRequestMessage( getString( R.string.launcher_permissions_required_explanation ), missingPermissions ));
			dialog.setPositiveButton( getString( android.R.string.ok ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					NuoRuntimePermissions.requestSpecialCasePermissions( missingPermissions.get(0) );
				}
			} );
			dialog.setCancelable( false );
			dialog.create().show();
			return false;
		}

		return true;
	}


	private void checkAssets()
	{
		// Outdated assets go to the installer, whose result comes back through onActivityResult;
		// current assets still need an accessible data path before the game starts.
		if( !isAssetCurrent() )
		{
			LaunchAssetInstallerActivity();
		}
		else
		{
			if( FAKE_INSTALL || FileSystem.isDataPathAccessible( this ) )
			{
				LaunchGame();
			}
			else
			{
				// Without the game data the only choice is to quit; this calls finish directly,
				// without the transition override that CloseActivity adds.
				AlertDialog.Builder dialog = new AlertDialog.Builder( this );
				dialog.setIcon( NuoBuildConfiguration.app_icon );
				dialog.setMessage( getString( R.string.launcher_game_data_not_found ));

				final Activity activity = this;
				dialog.setPositiveButton( getString( R.string.dialog_quit ), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						activity.finish();
					}
				} );
				dialog.setCancelable( false );
				dialog.create().show();
			}
		}
	}


	/**
	 * The body is empty and there is no super call, so Back does nothing while the launcher is in
	 * front.
	 */
	@Override
	public void onBackPressed()
	{
		// disabled during the startup sequence.
	}


	private boolean isAssetCurrent()
	{
		// if INSTALL_ASSETS is false, there is nothing to install here
		if( !NuoBuildConfiguration.INSTALL_ASSETS )
		{
			return true;
		}

		// are the checked in files newer than the installed ones?
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		int installedAssetRevision = prefs.getInt( PREFERENCE_ASSET_REVISION, 0 );
		int latestAssetRevision = NuoHelpers.getRevisionNumber();

		// Example: with nothing stored the installed value is 0, so against a build revision of 12
		// the result is false and the installer runs; once 12 is stored, 12 >= 12 and the game
		// launches directly.
		return installedAssetRevision >= latestAssetRevision;
	}


	private void LaunchAssetInstallerActivity()
	{
		Intent intent = new Intent( this, NuoActivityInstallAssets.class );
		// REORDER_TO_FRONT with CLEAR_TOP brings an existing instance forward and closes
		// activities above it instead of stacking a second copy.
		intent.addFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivityForResult( intent, NuoActivityInstallAssets.CLASS_CODE );
	}


	private void LaunchGame()
	{
		try
		{
			Intent intent = new Intent( this, NuoActivityGame.class );
			intent.addFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP );

			// external intent?
			Intent intent_uri = this.getIntent();
			if( intent_uri != null )
			{
				Uri uri = intent_uri.getData();
				if( uri != null )
				{
					NuoLog.log( "Found external intent data:" + uri.toString() );
					intent.putExtra( "deeplink", uri.toString());
				}
			}

			startActivityForResult( intent, NuoActivityGame.CLASS_CODE );
		}
		catch( Exception e )
		{
			// Any failure to start the game logs the message and ends the whole process with
			// status 1.
			Log.e( "NUO", e.getMessage() );
			System.exit( 1 );
		}
	}


	/**
	 * Package-private; overriding the pending transition right after finish removes the exit
	 * animation.
	 */
	void CloseActivity()
	{
		// and close this one
		finish();

		// disable transition out
		overridePendingTransition(0, 0);
	}
}
