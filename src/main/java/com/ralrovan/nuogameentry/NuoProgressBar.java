/*
 * Wraps one horizontal ProgressDialog so other threads can drive it. Most methods post their work
 * to the activity's UI thread with runOnUiThread. setIndeterminate shows the dialog with a message
 * and no count. setMinMax and setProgress switch it to a determinate count with a percentage, and
 * show and hide toggle it. onDestroy clears the running flag and dismisses the dialog, and
 * setIndeterminate checks that flag before showing.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class NuoProgressBar {

	private final static boolean LOG_ENABLED = false;
	
	private Activity 			mActivity 		= null;
	private ProgressDialog		mProgressBar	= null;
	private int					mMax			= 0;
	private int					mCurrPosition	= 0;

	private AtomicBoolean		mbRunning		= null;

	public NuoProgressBar(final Activity activity) {
		mActivity = activity;
		mbRunning = new AtomicBoolean(true);

		// Back presses on the dialog go to the activity's onBackPressed instead of the dialog's
		// default handling.
		mProgressBar 		= new ProgressDialog(activity) {


			@Override
			public void onBackPressed() {
				mActivity.onBackPressed();
			}

		};
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
		mProgressBar.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressBar.setTitle("ProgressBar");

		mProgressBar.setIcon(NuoBuildConfiguration.app_icon);

	}

	public void onDestroy() {
		mbRunning.set(false);
		mProgressBar.dismiss();
	}

	public void setMinMax(final int currPosition, final int max) {
		// The fields are set before posting, and the runnable reads them when it runs, so a later
		// call made before then changes what is shown.
		mCurrPosition 		= currPosition;
		mMax 				= max;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setMax(mMax);
				mProgressBar.setProgress(mCurrPosition);
				// The count shows as progress over max, for example "30/120". The percent format
				// keeps two decimals, so 30 of 120 reads 25.00%.
				mProgressBar.setProgressNumberFormat("%1d/%2d");
				java.text.NumberFormat percentFormat = java.text.NumberFormat.getPercentInstance();
				percentFormat.setMinimumFractionDigits(2);
				percentFormat.setMaximumFractionDigits(2);
				mProgressBar.setProgressPercentFormat(percentFormat);
				mProgressBar.setIndeterminate(false);
			}
		});
	}

	public void setIndeterminate( final String message ) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag is checked on the UI thread, so a call queued before onDestroy does not
				// show the dialog again.
				if(mbRunning.get() == true)
				{
					mProgressBar.setIndeterminate(true);
					mProgressBar.setProgressNumberFormat(null);
					mProgressBar.setProgressPercentFormat(null);
					mProgressBar.setMessage(message);
					mProgressBar.show();
				}
			}
		});
	}
	
	public void setTitle(final String title)
	{
		mActivity.runOnUiThread(new Runnable(){
			public void run() {
				mProgressBar.setTitle(title);
			}
		});
	}

	/**
	 * Unlike the other setters, this runs on the calling thread, and it counts on from the
	 * position last stored by setMinMax.
	 */
	public void incrementProgress() {
		mCurrPosition++;
		mProgressBar.setProgress(mCurrPosition);
	}

	/**
	 * The values are not stored in mCurrPosition or mMax, so a later incrementProgress continues
	 * from the last setMinMax position, not from this one.
	 */
	public void setProgress(final int progress, final int max) {
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setMax(max);
				mProgressBar.setProgress(progress);
				mProgressBar.setProgressNumberFormat("%1d/%2d");
				java.text.NumberFormat percentFormat = java.text.NumberFormat.getPercentInstance();
				percentFormat.setMinimumFractionDigits(2);
				percentFormat.setMaximumFractionDigits(2);
				mProgressBar.setProgressPercentFormat(percentFormat);
				mProgressBar.setIndeterminate(false);
			}
		});		
	}

	public void show() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.show();
			}
		});
	}

	public void hide() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.hide();
			}
		});
	}
}
