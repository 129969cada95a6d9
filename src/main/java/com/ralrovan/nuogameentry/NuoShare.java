package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * This is the sharing interface. only supports sharing screenshot for now
 *
 * Important Note : This code depends on the Android Support v4 library (FileProvider).
 */

public class NuoShare {

    // request code for checking if the sharing activity goes okay
    private static int NUO_SHARE_INTENT_REQUEST_CODE;
    // make sure to not to use other values for other activities
    static {
        // Request code matched in onActivityResult. If another activity launched for result used
        // 10, its result would also clear the sharing flag.
        NUO_SHARE_INTENT_REQUEST_CODE = 10;
    };

    // static singleton member for interface functions
    private static NuoShare mSingleton;

    private Activity mActivity = null;
    private String mOptionalText = null;
    private boolean mbIsSharing = false;

    private NuoShare(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Replaces any earlier instance, so the busy flag and the remembered text start cleared after
     * each create.
     */
    public static void onCreate(Activity activity) {
        mSingleton = new NuoShare(activity);
    }

    /**
     * Only asks the view to read pixels and remembers the text. The bitmap comes back later
     * through presentScreenshot. Before onCreate, the NullPointerException is logged and nothing
     * happens.
     */
    public static void shareScreenshotAndroid(final String optionalText) {

        try {
            // skip if still sharing
            if(mSingleton.mbIsSharing) {
                // A request made while a share is pending is dropped. The flag is cleared in
                // onActivityResult for NUO_SHARE_INTENT_REQUEST_CODE, or when no chooser starts.
                return;
            }
            mSingleton.mbIsSharing = true;

            // set the 'take screenshot' flag
            ((NuoActivityGame)mSingleton.mActivity).getNuoView().setShouldReadPixels(true);

            // remember the optional text
            mSingleton.mOptionalText = optionalText;
        }
        catch(NullPointerException nex) {
            NuoLog.reportError("Unable to share screenshot. The singleton member is not initialized!", nex);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        // cleanup for sharing activity result
        if (requestCode == NUO_SHARE_INTENT_REQUEST_CODE) {
            try {
                // Cleared whatever the resultCode, so a cancelled chooser and a completed share
                // both allow the next request.
                mSingleton.mbIsSharing = false;
            }
            catch (NullPointerException nex) {
                NuoLog.reportError("Unable to process activity result. The singleton member is not initialized!", nex);
            }
        }
    }

    /**
     * Called with the captured pixels. A null image, or a failed write to the cache, returns
     * without starting any activity and allows the next request.
     */
    public static void presentScreenshot(Bitmap image) {

        try {
            File imageFile = null;
            if(image != null) {
                imageFile = cacheScreenshot(mSingleton.mActivity, image);
            }
            // fast exit if caching failed
            if(imageFile == null) {
                mSingleton.mbIsSharing = false;
                return;
            }

            // The authority is the package name plus ".fileprovider". It must match the provider
            // authority declared for this app, or getUriForFile throws and the catch below logs
            // it.
            try {
                // get the content URI from our app's internal file provider
                Uri imageContentUri = FileProvider.getUriForFile(mSingleton.mActivity,
                        mSingleton.mActivity.getApplicationContext().getPackageName() + ".fileprovider",
                        imageFile);

                // create the intent, transfer the image file & type; additional text if any
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // temp permission for receiving app to read this file
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // update intent with image type
                shareIntent.setType(mSingleton.mActivity.getContentResolver().getType(imageContentUri));
                // add extra text if available
                shareIntent.putExtra(Intent.EXTRA_TEXT, mSingleton.mOptionalText);
                // put image into the intent
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageContentUri);

                // start a chooser activity for the share intent
                if (shareIntent.resolveActivity(mSingleton.mActivity.getPackageManager()) != null) {

                    // let NuoView know NOT to treat focus gained after share activity is processed
                    // as the window having been entirely 'hidden'
                    ((NuoActivityGame)mSingleton.mActivity).getNuoView().setIgnoreSuspendOnce();

                    // share intent chooser title; else empty ''
                    String chooserTitle = "";
                    // Looked up by name at runtime, so the class works without this string
                    // resource. An id of 0 means it is absent, and the chooser title stays empty.
                    int resId = mSingleton.mActivity.getResources().getIdentifier("service_share_screenshot_intent_title", "string", mSingleton.mActivity.getApplicationInfo().packageName);
                    if (resId != 0) {
                        // Chooser title from string resources
                        chooserTitle = mSingleton.mActivity.getString(resId);
                    }

                    // share activity for image
                    mSingleton.mActivity.startActivityForResult(
                            Intent.createChooser(shareIntent, chooserTitle),
                            NUO_SHARE_INTENT_REQUEST_CODE);
                }
                else {
                    // No app can handle ACTION_SEND for this type, so no chooser is shown.
                    NuoLog.reportError("NuoShare: Failed to handle intent action: " + shareIntent.getAction(), null);
                    mSingleton.mbIsSharing = false;
                }
            }
            catch(Exception ex) {
                NuoLog.reportError("NuoShare: Failed to get ContentUri for screenshot!", ex);
                mSingleton.mbIsSharing = false;
            }
        }
        catch (NullPointerException nex) {
            NuoLog.reportError("Unable to present screenshot. The singleton member is not initialized!", nex);
        }
    }


    /**
     * Always writes the same file name under cacheDir/images, so each share overwrites the
     * previous screenshot. Returns null if the file cannot be opened or written.
     */
    private static File cacheScreenshot(Activity context, Bitmap image) {

        // <cache dir>/images/Vainglory_Screenshot.jpeg
        File cachePath = new File(context.getCacheDir(), "images");
        // ensure the directory exists
        if(!cachePath.exists()) cachePath.mkdirs();

        // create path for new file
        File newFile = new File(cachePath, "Vainglory_Screenshot.jpeg");
        // save image at the new file
        try (FileOutputStream stream = new FileOutputStream(newFile)) { // overwrites this image every time
            // Quality 100 is the JPEG maximum, so files are as large as JPEG allows for the frame.
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            return newFile;
        }
        catch (FileNotFoundException ex) {
            NuoLog.reportError("NuoShare: Failed to save screenshot. File not found!", ex);
        }
        catch (IOException ex) {
            NuoLog.reportError("NuoShare: Failed to compress screenshot!", ex);
        }
        // else return null
        return null;
    }
}
