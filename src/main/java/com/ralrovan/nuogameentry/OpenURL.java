/*
 * Opens a URL string from any thread by posting to the Activity's UI thread. There it normalizes
 * the scheme, turns mailto links into a send-email intent and anything else into a view intent,
 * then shows a chooser. onCreate must be called first to bind the Activity; until then open only
 * logs an error.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

public class OpenURL {

    private static OpenURL mSingleton;
    private Activity mActivity = null;

    public static void onCreate(Activity activity) {
        mSingleton = new OpenURL(activity);
    }

    /**
     * This catch only covers an uninitialized singleton; exceptions inside the posted runnable are
     * caught there instead.
     */
    public static void open(String pUrl)
    {
        try {
            mSingleton.internalOpen(pUrl);
        } catch(NullPointerException e) {
            NuoLog.reportError("Unable to open URL. The singleton member is not initialized.", e);
        }
    }

    private OpenURL(Activity activity) {
        mActivity = activity;
    }

    private void internalOpen(final String pUrl)
    {
        // Records the raw, unnormalized URL as a breadcrumb before any parsing.
        NuoCrittercism.addBreadcrumb("OpenURL:" + pUrl);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent;
                    String internalUrl = pUrl;

                    if (!internalUrl.startsWith("http://") && !internalUrl.startsWith("https://") && !internalUrl.startsWith("market://") && !internalUrl.startsWith("mailto:") && !internalUrl.startsWith("samsungapps://") && !internalUrl.startsWith("amzn://")) {
                        internalUrl = "http://" + pUrl;
                    }

                    if (MailTo.isMailTo(internalUrl)) {
                        MailTo mt = MailTo.parse(internalUrl);
                        intent = new Intent(Intent.ACTION_SEND);
                        // Fallback recipient, used when the mailto link has an empty address part.
                        String to = "support@mail.example";
                        if( !"".equals(mt.getTo()) )
                            to = mt.getTo();
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());

                        intent.setType("text/plain");
                    } else {
                        Uri uri = Uri.parse(internalUrl);
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    // only handle implicit intent if there is an activity able to do so
                    if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                        // The chooser is shown with an empty title.
                        mActivity.startActivity(Intent.createChooser(intent, ""));
                    } else {
                        NuoLog.reportError("OpenURL: Failed to handle intent action:" + intent.getAction() + " with url:[" + pUrl + "] -> internalUrl:[" + internalUrl + "]", null);
                    }
                } catch(Exception e) {
                    // Any failure while parsing or starting the activity is logged, not thrown,
                    // because it happens on the UI thread.
                    NuoLog.reportError("Error opening url:'" + pUrl + "'", e);
                }
            }
        });
    }
}
