package com.ralrovan.nuogameentry;

import android.os.Build;
import android.view.View;

/**
 * Re-applies the default system UI flags when the system UI visibility changes while the view has focus.
 */
public class ListenerSystemUI implements View.OnSystemUiVisibilityChangeListener
{
    private static final boolean LOG_ENABLED = false;

    // We enable all default systemUIFlags - including SYSTEM_UI_FLAG_IMMERSIVE_STICKY in SDK>=19
    // http://developer.android.com/reference/android/view/View.html#SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    public static final int FLAGS_DEFAULT =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
           (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                  :
           (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE));

    private String mTag = "";
    private View mView = null;
    private int mOverrideFlags = 0;

    public ListenerSystemUI(String tag, View view, int hudOverrideFlags)
    {
        mTag = tag;
        mView = view;
        mOverrideFlags = hudOverrideFlags;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility)
    {
        // Only while focused, so windows such as dialogs that hold focus are not forced
        // fullscreen.
        if(mView != null && mView.hasFocus()) {
            mView.setSystemUiVisibility(FLAGS_DEFAULT);
        }
    }

    /**
     * Given a view, tells you which of the requested flags are missing.
     * @param view The view for which to test.
     * @param flags The flags to test for; 0 selects FLAGS_DEFAULT.
     * @return The missing flags
     */
    public static final int getMissingSystemUiFlags(View view, int flags)
    {
        if(flags == 0) { flags = FLAGS_DEFAULT; }
        // Example: visibility 0b0110 with flags 0b0011 gives 0b0110 & 0b0011 = 0b0010; then
        // ~0b0010 & 0b0011 = 0b0001 missing.
        return (~(view.getSystemUiVisibility() & flags)) & flags;
    }
}
