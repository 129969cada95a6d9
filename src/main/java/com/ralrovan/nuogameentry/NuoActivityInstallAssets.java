/*
 * Installs the game's data files before the game runs, with a progress bar and dialogs on screen.
 * onCreate starts a license check, and a licensed result starts startInstallProcess. On a worker
 * thread, that method measures the assets in the expansion (OBB) file or in the APK. If there are
 * none, it starts a download, and the downloader's StateCallback runs the install again when the
 * file is ready. Otherwise it wipes and recreates the candidate data directories, picks a location
 * (by itself or through a dialog) and stores it in mDataDir. unpackAssets then extracts the APK's
 * assets/Data entries, then the OBB, saves the data path and revision, and returns RESULT_OK
 * through Finish.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderCallback;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderGoogle;
import com.ralrovan.nuogameentry.ExpansionDownloader.ExpansionDownloader;
import com.ralrovan.nuogameentry.Licensing.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Acts as its own downloader and license callback, so download states and the license result come
 * back into this activity.
 */
public class NuoActivityInstallAssets extends Activity implements DownloaderCallback, Checker.LicenseCallback
{
	public static final int CLASS_CODE = 1;
	/**
	 * Key under which the unpacked asset revision is saved in the default shared preferences once
	 * an install succeeds.
	 */
	public static final String PREFERENCE_ASSET_REVISION = "PREFERENCE_ASSET_REVISION";
	public static final boolean REMOVE_OBB_AFTER_UNPACK = false;
	
	/**
	 * Shared by the UI thread and both worker threads, and updated from each of them during
	 * sizing, download and unpack.
	 */
	private NuoProgressBar mProgressBar = null;
	private ExpansionDownloader mExpansionDownloader = null;
	/**
	 * Target directory for extraction, chosen in startInstallProcess; both unpack methods resolve
	 * every output file against it, so it must be set before unpackAssets runs.
	 */
	private File mDataDir = null;
	/**
	 * The application context, kept so worker threads can reach FileSystem and the APK path with a
	 * context that outlives this activity.
	 */
	private Context mContext = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		NuoLog.log( "Creating NuoActivityInstallAssets" );
		
		super.onCreate( savedInstanceState );
		
		mContext = this.getApplicationContext();
		
		NuoMemory.onCreate( this );
		NuoMemory.printInfo( "NuoActivityInstallAssets::onCreate" );
		
		//request screen stays on
		this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		// FLAG_NOT_TOUCH_MODAL lets touches outside this window go to the windows behind it.
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL );
		
		
		// The progress bar is created before the license check because every later step, including
		// the callbacks, writes to it.
		mProgressBar = new NuoProgressBar( this );
		
		// The downloader exists only when Google downloads are enabled; the lifecycle overrides
		// below check for null before forwarding to it.
		if( NuoBuildConfiguration.ENABLE_GOOGLE_DOWNLOAD )
			mExpansionDownloader = new DownloaderGoogle( this, this );
		
		// The install starts only from the license callback, so nothing is measured or unpacked
		// until the check answers.
		Checker.CheckLicense( this, this );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		mProgressBar.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
	    // Pause, resume and stop are forwarded to the downloader so it can follow the activity's
	    // lifecycle.
	    if (null != mExpansionDownloader) 
	    	mExpansionDownloader.onPause();
	    super.onPause();
	}
	
	@Override
	protected void onResume() {
	    if (null != mExpansionDownloader)
	    	mExpansionDownloader.onResume();
	    super.onResume();
	}
	
	@Override
	protected void onStop() {
	    if (null != mExpansionDownloader)
	    	mExpansionDownloader.onStop();
	    super.onStop();
	}
	
	/** to allow us to return to the home screen when the back button is pressed */
	@Override 
	public void onBackPressed() 
	{
	  // Sends the user to the home screen instead of the default back action, so the installer is
	  // left in place rather than finished without a result.
	  Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	  homeIntent.addCategory(Intent.CATEGORY_HOME);
	  startActivity(homeIntent);
	}
	


	// -------------------------------------------------------------------------------
	
	void Finish( final int resultCode )
	{
		// Called from worker threads and dialog listeners, so setting the result and finishing are
		// posted to the UI thread.
		runOnUiThread( new Runnable() { public void run() {
			
			setResult( resultCode, new Intent() );
			
			NuoActivityInstallAssets.this.finish();
			
		} } );
	}
	
	// -------------------------------------------------------------------------------
	// Handles the callback from the license checker.
	
	@Override
	public void onLicenseCheck( boolean licensed )
	{
		// An unlicensed result ends the activity directly, without going through Finish; only a
		// licensed result goes on to the install.
		if( !licensed )
			finish();
		else
			startInstallProcess();
	}
	
	// -------------------------------------------------------------------------------
	
	private void tryDownloadAssets()
	{
		final Activity activity = this; //for use in anonymous classes.
		
		// We don't have assets installed.  If on the Google storefront, try to download them.
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Only the Google storefront can fetch the expansion file; every other storefront
				// shows a dialog that can only quit.
				if( NuoBuildConfiguration.STOREFRONT == NuoBuildConfiguration.Storefront.GOOGLE )
				{
					mProgressBar.setTitle( getString( R.string.installer_downloading_asset_file ) );
						
					// Any exception from starting the download is reported and ends the activity
					// with RESULT_CANCELED instead of leaving the progress bar on screen.
					try{ mExpansionDownloader.BeginDownload(); }
					catch( final Exception ex )
					{
						NuoLog.reportError( "Unable to download expansion file.", ex );
						Finish( Activity.RESULT_CANCELED );
					}
				}
				else
				{
					mProgressBar.hide();
					
					AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );
					
					alertDialog.setIcon( NuoBuildConfiguration.app_icon );
					alertDialog.setTitle( getString( R.string.installer_missing_assets ) );
					alertDialog.setPositiveButton( getString( R.string.dialog_quit ), new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) { Finish( Activity.RESULT_CANCELED ); }
					} );

					// The dialog can't be dismissed, so the quit button is the only way out.
					alertDialog.setCancelable( false );
					
					alertDialog.create().show();
				}
			}
		} );
	}

	// -------------------------------------------------------------------------------
	
	private void startInstallProcess()
	{
		final Activity activity = this;
		
		mProgressBar.setTitle( getString( R.string.installer_computing_storage_reqs ) );
		// Sizing can take a while, so the bar shows no fixed progress until the install locations
		// are known.
		mProgressBar.setIndeterminate( "" );
		
		Thread work = new Thread()
		{
			@Override
			public void run()
			{
				// Runs on the worker thread because sizing opens and walks whole zip files.
				final long sizeMB = SizeOfAssetsMB();
				
				// Are assets even installed?
				if( 0 == sizeMB )
				{
					tryDownloadAssets();
					return;
				}
				
				// Delete all old asset directories.
				
				// First clean up the stored asset directory, if there is one.
				if( FileSystem.getDataPath( mContext ) != null )
				{
					// The previously stored data directory is emptied and recreated so files from
					// an older install don't mix with the new ones.
					File deleteDataDir = new File( FileSystem.getDataPath( mContext ) );
					FileSystem.deleteFileRecursive( deleteDataDir );
					deleteDataDir.mkdirs();
				}
				            
				// Delete and recreate all candidate data directories
				File options[] = FileSystem.getDataPathCandidates( activity );
				// Each candidate is recreated after deletion so the writability and free-space
				// checks below look at a directory that exists.
				for( int i=0; i < options.length; i++ )
				{
					FileSystem.deleteFileRecursive( options[i] );
					options[i].mkdirs();
				}			
				
				
				// Find a place for our app to live on the device.
				InstallLocation locations[] = new InstallLocation[ options.length ];
				boolean anyEnoughSpace = false;
				boolean failedPermissionsCheck = false;
				for( int i=0; i < locations.length; i++ )
				{
					locations[i] = new InstallLocation( options[i], activity, sizeMB );
					// The flag is true if at least one location has room; non-writable locations
					// still count here.
					anyEnoughSpace = anyEnoughSpace | locations[i].hasEnoughSpace();
					// Do not require write permission for external storage
					if(locations[i].external)
						continue;
					if( !locations[i].isWritable() )
						failedPermissionsCheck = true;
				}
				
				mProgressBar.hide();

				// A permission failure is checked before free space, so the no-access dialog wins
				// when both problems exist.
				if( failedPermissionsCheck )
				{
					activity.runOnUiThread( new Runnable()
					{
						public void run()
						{
							InstallLocationAdapter adapter = new InstallLocationAdapter( activity, android.R.layout.select_dialog_singlechoice, locations );
							
							AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );
							
				            alertDialog.setIcon( NuoBuildConfiguration.app_icon );
				    		alertDialog.setTitle( getString( R.string.installer_no_access_title ) );
				    		// The list only shows why each location was rejected; no listener is
				    		// attached, and quitting is the only choice.
				    		alertDialog.setSingleChoiceItems( adapter, -1, null );
				    		alertDialog.setPositiveButton( getString( R.string.dialog_quit ), new DialogInterface.OnClickListener() {
				    			public void onClick( DialogInterface dialog, int which ) { Finish( Activity.RESULT_CANCELED ); }
				    		} );

				    		alertDialog.setCancelable( false );
				    		
				            alertDialog.create().show();
						}
					});
				}
				else if( !anyEnoughSpace )
				{
					//NO ROOM AVAILABLE, ASK FOR SPACE
					activity.runOnUiThread( new Runnable()
					{
						public void run()
						{
							InstallLocationAdapter adapter = new InstallLocationAdapter( activity, android.R.layout.select_dialog_singlechoice, locations );
							
							AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );
							
				            alertDialog.setIcon( NuoBuildConfiguration.app_icon );
				    		// The title adds the required size in MB; for example, sizeMB = 1510
				    		// gives the insufficient-space text, ": 1510 " and the MB-required
				    		// text.
				    		alertDialog.setTitle( String.format( "%s: %d %s", getString( R.string.installer_dialog_insufficient_storage_space ), sizeMB, getString( R.string.installer_mb_required ) ) );
				    		alertDialog.setSingleChoiceItems( adapter, -1, null );
				    		alertDialog.setPositiveButton( getString( R.string.dialog_quit ), new DialogInterface.OnClickListener() {
				    			public void onClick( DialogInterface dialog, int which ) { Finish( Activity.RESULT_CANCELED ); }
				    		} );

				    		alertDialog.setCancelable( false );
				    		
				            alertDialog.create().show();
						}
					});
				}
				else if( options.length == 1 )
				{
					// If we only have one unpack location, just use that.
					// No need to bother the user with asking him.
					mDataDir = options[0];
					// Called on this worker thread; unpackAssets starts its own thread, so this
					// thread ends right after the call.
					unpackAssets();
				}
				else
				{
					// Ask user where they want to install our asset files.
					activity.runOnUiThread( new Runnable()
					{
						public void run()
						{
							InstallLocationAdapter adapter = new InstallLocationAdapter( activity, android.R.layout.select_dialog_singlechoice, locations );
							
							AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );
							
				            alertDialog.setIcon( NuoBuildConfiguration.app_icon );
				    		alertDialog.setTitle( String.format( "%s: %d %s", getString( R.string.installer_dialog_select_install_location ), sizeMB, getString( R.string.installer_mb_required ) ) );
				    		// Starts with no row checked (-1); picking a row turns on the OK
				    		// button that was disabled after show().
				    		alertDialog.setSingleChoiceItems( adapter, -1, new DialogInterface.OnClickListener() {
				    			public void onClick( DialogInterface dialog, int which )
				    			{
				    				// Only enable the "OK" button when a valid selection is made.
				    				((AlertDialog)dialog).getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( true );
				    			}
				    		} );

				    		alertDialog.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				    			public void onClick( DialogInterface dialog, int which )
				    			{
				    				// Determine what they chose
					    			ListView lv = ((AlertDialog)dialog).getListView();
					    			// OK can only be pressed after a row is checked, so this
					    			// position is a valid index into the adapter.
					    			int optionSelected = lv.getCheckedItemPosition();
	
				    				// The chosen location becomes the extraction target before
				    				// unpacking starts.
				    				mDataDir = adapter.getItem( optionSelected ).getDataDir();
	
				    				//TODO: Make sure it has enough space available before trying to install there
									unpackAssets();
				    			}
				    		} );

				    		alertDialog.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
				    			public void onClick( DialogInterface dialog, int which ) { Finish( Activity.RESULT_CANCELED ); }
				    		} );

				    		alertDialog.setCancelable( false );
				    		
				            AlertDialog dlg = alertDialog.create();
				            dlg.show();
				    		// Buttons exist only after the dialog is shown, so OK is disabled
				    		// here, after show(), until a location is picked.
				    		dlg.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( false );
						}
					});
				}
			}
		};
		work.start();
	}
	
	// -------------------------------------------------------------------------------
	// Callback from ExpansionDownloader
	
	@Override
	public void StateCallback( State newState, Object data )
	{
		// Called by the downloader; only the states handled here change the flow, and the rest are
		// ignored.
		switch( newState )
		{
			case STATE_FILE_ALREADY_EXISTS:
				// An existing or finished expansion file restarts the whole install, and sizing
				// will now find the OBB.
				startInstallProcess();
				break;
				
			case STATE_INVALID_URL:
			case STATE_FAILED:
			{
				// A String passed with the failure becomes the dialog title; any other data falls
				// back to the generic download-failed text.
				final String title = (data instanceof String) ? (String) data : getString( R.string.installer_asset_file_download_failed );
				final Activity activity = this;
				
				mProgressBar.hide();
				
				// Show Fatal Error Dialog and quit.
				runOnUiThread( new Runnable() { public void run()
				{	
					// A failure to show the dialog is only reported, so in that case the activity
					// stays open without a quit button.
					try
					{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );
						alertDialog.setIcon( NuoBuildConfiguration.app_icon );
						alertDialog.setTitle( title );
						alertDialog.setPositiveButton( getString( R.string.dialog_quit ), new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) { Finish( Activity.RESULT_CANCELED ); }
						} );
						
						alertDialog.setCancelable( false );
						alertDialog.create().show();
					}
					catch( Exception ex )
					{
						NuoLog.reportError( "Failed to show download failed Dialog.", ex );
					}
				} } );
				
				break;
			}
			
			case STATE_DONE:
				startInstallProcess();
				break;
				
			case STATE_PROGRESS_UPDATE:

				if( data instanceof DownloaderCallback.ProgressInfo )
				{
					DownloaderCallback.ProgressInfo info = (DownloaderCallback.ProgressInfo)data;
					// Byte counts are shown in KB as ints; for example, 52,428,800 bytes
					// downloaded gives 51,200 KB.
					int dlSizeKB = (int)(info.mBytesDownloaded / 1024);
					int totalSizeKB = (int)(info.mBytesPackageSize / 1024);
					
					// Without a known package size only the downloaded amount can be shown.
					if( info.mBytesPackageSize > 0 )
						mProgressBar.setProgress( dlSizeKB, totalSizeKB );
					else
					{
						// Converts bytes to MB for display; for example, 3,145,728 bytes gives
						// "Downloaded 3.00 MB".
						float totalSizeMB = info.mBytesDownloaded / 1048576.0f;
						
						mProgressBar.setIndeterminate( String.format( "Downloaded %2.2f MB", totalSizeMB ) );
					}						
				}
				 
				break;
			default:
				break;
		}
	}

	// -------------------------------------------------------------------------------

	private void unpackAssets()
	{
		Thread workThread = new Thread()
		{	
			@Override
			public void run()
			{
				mProgressBar.setTitle( getString( R.string.installer_installing_data ) );
				mProgressBar.setIndeterminate( "" );
	
				try
				{
					// Short pause before starting to unpack.
					SystemClock.sleep( 100 );
					
					// Both counts are taken first so the bar's range covers the APK and OBB
					// entries together.
					int numApkAssets = NumAssetsInApk();
					int numObbAssets = NumAssetsInObb();
	
					mProgressBar.setMinMax( 0, numApkAssets + numObbAssets ); 

					// The APK's assets are extracted before the OBB, so an OBB entry at the same
					// relative path overwrites the APK copy.
					UnpackAssetsFromApk();
					
					UnpackZipObb();
					
					// The data path and revision are stored only after both unpack steps succeed.
					// Any exception skips them and finishes with RESULT_CANCELED.
					FileSystem.setDataPath( mContext, mDataDir );
					UpdateUnpackedRevisionNumber();
					
					Finish( Activity.RESULT_OK );
				}
				catch( Exception ex )
				{
					NuoLog.reportError( "Error installing assets.", ex );
					Finish( Activity.RESULT_CANCELED );
				}
			}
		};
		
		workThread.start();
	}

	// -------------------------------------------------------------------------------
	
    private void UpdateUnpackedRevisionNumber()
    {
    	NuoLog.log( "Updating unpacked revision number" );
    	
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
    	SharedPreferences.Editor prefsEditor = pref.edit();
    	
    	// commit() writes the revision synchronously, before Finish returns RESULT_OK.
    	prefsEditor.putInt( PREFERENCE_ASSET_REVISION, NuoHelpers.getRevisionNumber() ).commit();
    }
	
	// -------------------------------------------------------------------------------

    private final static int NUM_FAKE_FILES = 1000;
    
    // Simulated install that only advances the progress bar.
    private int FakeInstall()
    {
    	// Waits 5 s, then advances the bar 1000 times at 2 ms each, about 7 s in total, and
    	// returns 1000 as the file count.
    	SystemClock.sleep( 5000 );
    	
    	for( int i=0; i < NUM_FAKE_FILES; i++ )
    	{
    		SystemClock.sleep( 2 );
    		mProgressBar.incrementProgress();
    	}
    	
    	return NUM_FAKE_FILES;
    }
	
    // -------------------------------------------------------------------------------
	
	private long SizeOfAssetsMB()
	{
		// The OBB is checked before the APK, so an expansion file with any measurable content
		// takes priority. A 10 MB margin is added to the size that is found; for example, 1500 MB
		// of OBB entries gives 1510.
		final int ERROR_CANNOT_FIND_ASSETS = 0;
	
		//First check obb file
		long obbSizeMB = SizeOfAssetsInObbMB();
		if( 0 != obbSizeMB )
			return obbSizeMB + 10;
		
		//Second check apk file
		long apkSizeMB = SizeOfAssetsInApkMB();
		if( 0 != apkSizeMB )
			return apkSizeMB + 10;

		// Zero tells startInstallProcess that no assets were found.
		return ERROR_CANNOT_FIND_ASSETS;
	}
	
	private long SizeOfAssetsInApkMB() {
		try {
			// Reads the installed APK as a zip and sums the uncompressed sizes of the entries
			// under assets/Data/.
			ZipFile zipFile = new ZipFile(this.mContext.getApplicationInfo().sourceDir);
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			long size = 0;

			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				if (entry.getName().startsWith("assets/Data/")) {
					size += entry.getSize();
				}
			}
			
			zipFile.close();
			
			// Integer division in two steps; for example, 5,000,000 bytes gives 4 MB, and a total
			// under 1 MiB gives 0, which the caller treats as no assets.
			return size / 1024 / 1024;
		} catch(Exception e) {
			NuoLog.reportError("Could not check size of assets in APK.", e);
			// Any error is reported and treated like an APK with no assets.
			return 0;
		}
	}
	
	/**
	 * Counts the same assets/Data/ entries that SizeOfAssetsInApkMB measures; this count is the
	 * range used for progress in UnpackAssetsFromApk.
	 */
	private int NumAssetsInApk() throws IOException {
		ZipFile zipFile = new ZipFile(this.mContext.getApplicationInfo().sourceDir);
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		int size = 0;
		
		while(e.hasMoreElements()) {
			ZipEntry entry = e.nextElement();
			if (entry.getName().startsWith("assets/Data/")) {
				size++;
			}
		}
		
		zipFile.close();
		
		return size;
	}
	
	private int UnpackAssetsFromApk() throws IOException, InterruptedException
	{
    	int numExtractedFiles = 0;

		int numEntries = NumAssetsInApk();
		NuoLog.log( "EXT ZipEntry Count: " + Integer.toString( numEntries ) );
		
		if( numEntries < 0 )
			return 0;

        // Streams the APK in entry order with ZipInputStream, so each file's bytes are read
        // straight from the current entry.
        FileInputStream apkInStream = new FileInputStream( this.mContext.getApplicationInfo().sourceDir );
        ZipInputStream zipInStream = new ZipInputStream( apkInStream );
        byte[] buffer = new byte[ 256 * 1024 ];
        
        ZipEntry entry;
        try {
	        while( (entry = zipInStream.getNextEntry() ) != null )
	        {
	        	String fileName = entry.getName();
        	
	        	if( fileName.startsWith( "assets/Data/" ) )
	        	{
	        		// Counted before writing, so progress reports the entry currently being
	        		// written.
	        		numExtractedFiles++;
	        		// Path of the entry relative to "assets/Data"
				    String[] filePieces = fileName.split( "assets/Data" );
				    // Keeps the part after the prefix; for example, "assets/Data/tex/a.png" splits
				    // into "" and "/tex/a.png", and the file becomes mDataDir/tex/a.png.
				    String entryRelativePath = filePieces[ filePieces.length - 1 ];

			        File file = new File( mDataDir, entryRelativePath );
		        
			        // Make sure the target directory exists and the file can be overwritten.
	        		file.getParentFile().mkdirs();
			        // Makes a file left by an earlier install writable so it can be replaced.
			        file.setWritable( true );
		        
			    	FileOutputStream fout = openFileSafely( file );

			    	int numBytes;
			    	try {
			    		// Reading the ZipInputStream stops at the end of the current entry, so
			    		// this loop copies exactly one file.
			    		while( ( numBytes = zipInStream.read( buffer ) ) != -1 )
			    			fout.write( buffer, 0, numBytes );
			    	} finally {
			    		fout.close();
			    	}
			        mProgressBar.setProgress( numExtractedFiles, numEntries );
	        	}

	            zipInStream.closeEntry();
	        }
        } finally {
        	// Both streams are closed even when a write fails, and the exception still reaches
        	// unpackAssets.
        	zipInStream.close();
        	apkInStream.close();
        }

		NuoLog.log( "Files extracted: " + Integer.toString( numExtractedFiles ) );
        
        return numEntries;
	}
    
	// -------------------------------------------------------------------------------

	private long SizeOfAssetsInObbMB()
	{
		// Returns 0 when no expansion file exists. Unlike the APK check, every entry counts toward
		// the size.
		File obbFile = FileSystem.getExpansionFileFullPath( this );
		
		if( !obbFile.exists() )
			return 0;
		
		try
		{
			ZipFile zipFile = new ZipFile( obbFile );
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			long size = 0;

			while( e.hasMoreElements() )
			{
				ZipEntry entry = e.nextElement();
			    size += entry.getSize();
			}
			
			zipFile.close();
			
			return size / 1024 / 1024;
		}
		catch( Exception ex )
		{
			NuoLog.reportError( "Could not check size of assets in OBB.", ex );
			return 0;
		}
	}

	private int NumAssetsInObb() throws IOException {
	
		File obbFile = FileSystem.getExpansionFileFullPath( this );
		
		if( !obbFile.exists() )
			return 0;
		
		NuoLog.log( "APK Expansion:" + obbFile.getAbsolutePath() );
		
		int size = 0;
		ZipFile zipFile = new ZipFile( obbFile );
		// zipFile.size() counts every entry, directories included, matching the per-entry progress
		// count in UnpackZipObb.
		size = zipFile.size();
		zipFile.close();
		
		return size;
	}
	
	// -------------------------------------------------------------------------------

	FileOutputStream openFileSafely( File filePath ) throws FileNotFoundException, InterruptedException
	{
    	//Simple mechanism to re-try writing to this filePath.
    	int numTries = 0;
    	while( true )
    	{
    		try
    		{
    			// Up to 22 attempts are made. The first 21 failures each wait 100 ms, about 2.1 s
    			// in total, and the 22nd failure throws the FileNotFoundException.
    			return new FileOutputStream( filePath );
    		}
    		catch( FileNotFoundException ex )
    		{
    			if( numTries++ > 20 )
    				throw ex;
    			
    			NuoLog.log( "Couldn't write to file " + filePath.getPath() + ", retrying" );
    			Thread.sleep( 100 );
    		}
    	}
	}
	
	int UnpackZipObb() throws IOException, InterruptedException
	{
    	int numExtractedFiles = 0;
    	
    	int numEntries = NumAssetsInObb();
    	NuoLog.log( "EXT ZipEntry Count: " + Integer.toString( numEntries ) );
    
    	// With no expansion file, or an empty one, nothing is opened and only the APK assets are
    	// installed.
    	if( numEntries == 0 )
    		return 0;
		
    	File expansionFile = FileSystem.getExpansionFileFullPath( this );
    	// A separator is added so the prefix test below matches only paths inside the directory;
    	// without it, a sibling such as /data/x2 would match /data/x.
    	String dataDirPath = mDataDir.getCanonicalPath() + File.separator;
    	
        FileInputStream is = new FileInputStream( expansionFile );
        ZipInputStream zis = new ZipInputStream( is );
        ZipEntry ze;
        byte[] buffer = new byte[ 256 * 1024 ];
        
        try {
	        while( ( ze = zis.getNextEntry() ) != null )
	        {
	        	// Every entry, including directories and skipped entries, counts toward progress,
	        	// so the count reaches numEntries.
	        	numExtractedFiles++;
        
	            if( ze.isDirectory() == false )
	            {
			        File file = new File( mDataDir, ze.getName() );
		        
			        // Skip entries whose path would leave the data directory.
			        if( file.getCanonicalPath().startsWith( dataDirPath ) )
			        {
				        // Make sure the target directory exists and the file can be overwritten.
		        		file.getParentFile().mkdirs();
				        file.setWritable( true );
			        
				    	FileOutputStream fout = openFileSafely( file );

				    	int numBytes;
				    	try {
				    		while( ( numBytes = zis.read( buffer ) ) != -1 )
				    			fout.write( buffer, 0, numBytes );
				    	} finally {
				    		fout.close();
				    	}
			        }
	            }
        	
	            zis.closeEntry();
            
	    		mProgressBar.setProgress( numExtractedFiles, numEntries );
	        }
        } finally {
        	zis.close();
        	is.close();
        }

    	NuoLog.log( "Files extracted: " + Integer.toString( numExtractedFiles ) );
        
        return numEntries;
	}
    
    // -------------------------------------------------------------------------------
	
    void DeleteObb()
    {
    	File expansionFile = FileSystem.getExpansionFileFullPath( this );
    	// Removes the expansion file at the path FileSystem reports.
    	expansionFile.delete();
    }

    // -------------------------------------------------------------------------------

    private class InstallLocation
    {
    	private Context context;
    	private File dataDir;
    	private boolean enoughSpace;
    	private long availableMB;
    	private boolean external;
    	private boolean unknownSpace;
    	private boolean writable;
		
    	public InstallLocation( File dataDir, Context context, long spaceNeededMB )
    	{
    		this.context = context;
    		this.dataDir = dataDir;
    		// A value of -1 means the free space couldn't be found. It then fails the space test,
    		// since the needed size is at least 11 MB whenever locations are built.
    		this.availableMB = FileSystem.getAvailableMB( dataDir );
    		this.enoughSpace = availableMB >= spaceNeededMB;
    		// Any directory other than FileSystem's internal data path counts as external.
    		this.external = !dataDir.equals( FileSystem.getInternalDataPath( context ) );
    		this.unknownSpace = availableMB == -1;
    		// Both read and write access are needed for the location to count as writable.
    		this.writable = dataDir.canWrite() && dataDir.canRead();
    	}
    	
    	public File getDataDir()
    	{
    		return dataDir;
    	}
    	
    	public boolean hasEnoughSpace()
    	{
    		return enoughSpace;
    	}
    		
    	public boolean isSpaceUnknown()
    	{
    		return unknownSpace;
    	}
    	
    	public boolean isWritable()
    	{
    		return writable;
    	}
    	
    	@Override
    	public String toString()
    	{
    		String location;
    		if( external )
    			location = context.getString( R.string.installer_install_location_external );
    		else
    			location = context.getString( R.string.installer_install_location_internal );
    		
    		String insufficientSpace = context.getString( R.string.installer_insufficient_space );
    		// The insufficient-space note is added only to rows whose free space is known.
    		String spaceTag = enoughSpace ? "" : " ("+insufficientSpace+")";
    		
			// No access is reported first, then unknown space; only then is the free size shown,
			// with its note when space is short.
			if( !isWritable() )
				return String.format( "%s: %s", location, context.getString( R.string.installer_no_access ) );
			else if( isSpaceUnknown() )
				return String.format( "%s: %s", location, context.getString( R.string.installer_unknown_space ) );
			else
				return String.format( "%s: %d %s%s", location, availableMB, context.getString( R.string.installer_mb_available ), spaceTag );

    	}
    }
    
    // -------------------------------------------------------------------------------

    private class InstallLocationAdapter extends ArrayAdapter<InstallLocation>
    {
    	/**
    	 * True only when every location has enough space, known space and access; it is computed
    	 * once in the constructor.
    	 */
    	private boolean allItemsEnabled = true;
    	
		public InstallLocationAdapter( Context context, int textViewResourceId, InstallLocation[] locations)
		{
			super( context, textViewResourceId, locations );
			
			for( int i = 0; i < locations.length; i++ )
				allItemsEnabled &= locations[i].hasEnoughSpace() && !locations[i].isSpaceUnknown() && locations[i].isWritable();
		}

    	@Override
    	public boolean areAllItemsEnabled()
    	{
    		return allItemsEnabled;
    	}
    	
    	@Override
    	public boolean isEnabled( int position )
    	{
    		InstallLocation loc = getItem( position );
			// A row can be picked only if its location has enough space; rows without it are shown
			// disabled in the dialog.
			return loc.hasEnoughSpace();
    	}
    }
}
