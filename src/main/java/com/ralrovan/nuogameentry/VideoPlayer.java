package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

// The VideoPlayer class places a VideoView over the given Activity for in-game movie playing.

public class VideoPlayer {

    /**
     * @param activity - The Activity which will use the VideoPlayer
     */
    public static void onCreate (Activity activity) {
        // Replaces any earlier instance. The constructor also assigns mPlayer, so this assignment
        // stores the same object.
        mPlayer = new VideoPlayer(activity);
    }

    /* Indicate that the Video Player should populate its effective screen space again. */
    public static void onResume (Activity activity) {
        if (null != mPlayer) {
            // resume() rebuilds the whole view hierarchy through createVideoPlayer. It does
            // nothing until onCreate has run.
            resume();
        }
    }

    /* Add the video player to the main view and play a video.
    @predicate Requires an initialized mPlayer field
    @param url - the url to connect to in order to stream a movie.
    @param showController - whether to show the media controls for this player. */
    public static void play(String url, boolean showController, boolean isFMVRequired) {
        try {
            // Before onCreate, mPlayer is null. The NullPointerException is caught and printed, so
            // every static entry point becomes a no-op instead of throwing.
            mPlayer.internalPlay(url, showController, isFMVRequired);
        }
        catch (final NullPointerException e) {
            e.printStackTrace();
        }
    }

    /* Add the video player to the main view, and begin to buffer the movie ready for playback
    @predicate Requires an initialized mPlayer field
    @param url - The URL to connect to in order to stream a movie.
    */
    public static void prepare(String url, boolean isFMVRequired)
    {
        try {
            mPlayer.internalPrepare(url, isFMVRequired);
        }
        catch (final NullPointerException e) {
            e.printStackTrace();
        }
    }

    /* Remove the video player from view.
    @predicate Requires an initialized mPlayer field */
    public static void stop() {
        try
        {
            mPlayer.internalStop();
        }
        catch (final NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /* Return the playing state of the media player.
    @predicate Requires an initialized mPlayer field
    @return - Whether the Video Player is playing a video*/
    public static boolean isPlaying()
    {
        try
        {
            return mPlayer.internalIsPlaying();
        }
        catch (final NullPointerException e)
        {
            e.printStackTrace();
            // With no player, this reports not playing.
            return false;
        }
    }

    /* Return the visibility state of the media player.
    @predicate Requires an initialized mPlayer field
    @return - Whether the Video Player is visible*/
    public static boolean isVisible()
    {
        try
        {
            return mPlayer.internalIsVisible();
        }
        catch (final NullPointerException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /* Stop and suspend the video player.
    @predicate Requires an initialized mPlayer field */
    public static void suspend()
    {
        try
        {
            mPlayer.internalSuspend();
        }
        catch (final NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /* Notify the player that the app wants to use it again.
    @predicate Requires an initialized mPlayer field*/
    public static void resume()
    {
        try
        {
            mPlayer.internalResume();
        }
        catch (final NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    private VideoPlayer(Activity activity) {
        // Set before createVideoPlayer so the static entry points see this instance as soon as it
        // is being built.
        mPlayer = this;
        mActivity = activity;
        createVideoPlayer();
    }

    void createVideoPlayer() 
    {
        // On a rebuild, the old frame is detached from the content view so frames don't stack. If
        // it is no longer attached, mMainFrame is simply overwritten below.
        if (null != mMainFrame)
        {
            final ViewGroup parent = (ViewGroup) mActivity.findViewById(android.R.id.content);
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                View child = parent.getChildAt(i);
                if (child == mMainFrame)
                {
                    parent.removeView(mMainFrame);
                    mMainFrame = null;
                    break;
                }
            }
        }

        // The same full-screen, centered params are used for the outer frame in the content view
        // and for the VideoView inside it.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;

        mMainFrame = new FrameLayout(mActivity);
        mMainFrame.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(mMainFrame.getContext());
        // Puts the video surface above the activity window, so the game view can't draw over the
        // movie.
        mVideoView.setZOrderOnTop(true);

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When the movie ends, the player is hidden and the native side is told through
                // onPlaybackFinished.
                internalStop();
            }
        });
        
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Fail to play
                String whatError = "NO_INFO";
                String extraError = "NO_INFO";
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        whatError  = "MEDIA_ERROR_SERVER_DIED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        whatError  = "MEDIA_ERROR_UNKNOWN";
                        break;
                }
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        extraError = "MEDIA_ERROR_IO";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        extraError = "MEDIA_ERROR_MALFORMED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        extraError = "MEDIA_ERROR_TIMED_OUT";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        extraError = "MEDIA_ERROR_UNSUPPORTED";
                        break;
                }
                NuoLog.reportError(String.format("Playback error: %s(%d) - %s(%d) - Play-attempt %d\n", whatError, what, extraError, extra, mPlayAttempts), null);

                // Returning true marks the error as handled. When retries run out, false is
                // returned, and MediaPlayer then also calls the completion listener, which stops
                // the player again.
                return internalReattemptPlay();
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The buffering spinner stays up from prepare or retry until the media is ready.
                mProgressBar.hide();
                // Set the UI visibility mode for the parent to match that which we have set up.
                mMainFrame.setSystemUiVisibility(UI_FLAGS);
                mVideoView.setSystemUiVisibility(UI_FLAGS);
            }
        });
        mVideoView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down of BACK is consumed. Every other key passes through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            internalStop();
                            return true;
                    }
                }
                return false;
            }
        });
        
        mController = new MediaController(mMainFrame.getContext());
        mVideoView.setMediaController(mController);
        // The controller stays hidden until play() asks for it with showController.
        mController.setVisibility(View.INVISIBLE);
        mController.setSystemUiVisibility(UI_FLAGS);

        mProgressBar = new ProgressDialog(mVideoView.getContext())
        {
            @Override
            public void onBackPressed()
            {
                // While the dialog has focus it receives BACK. Re-dispatching BACK to the
                // VideoView reaches its key listener, which stops playback.
                KeyEvent backButtonDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK);
                mVideoView.dispatchKeyEvent(backButtonDownEvent);
            }
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
            }
            @Override
            protected void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                setProgressStyle(ProgressDialog.STYLE_SPINNER);
                setMessage("Buffering Video");
                setIndeterminate(true);
                setProgressNumberFormat("");
                // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind
                // it.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
             }
            @Override
            public void show()
            {
                super.show();
            }
        };

        
        mActivity.addContentView(mMainFrame, params);
        mMainFrame.addView(mVideoView, params);
        mMainFrame.setSystemUiVisibility(UI_FLAGS);
        mVideoView.setSystemUiVisibility(UI_FLAGS);
        // The player starts hidden. This also calls onPlaybackFinished once, even though nothing
        // has played.
        internalStop();
    }

    private void internalPrepare(final String url, final boolean isFMVRequired)
    {
        // The spinner is shown on the UI thread, where a dialog must be shown, and is hidden by
        // onPrepared, internalPlay or internalStop.
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mProgressBar.show();
                // Each new URL resets the retry count. mURL is kept so internalReattemptPlay can
                // reload it.
                mPlayAttempts = 0;
                mURL = url;
                mVideoView.setVideoURI(Uri.parse(url));
            }
        });
    }

    private void internalPlay(final String url, final boolean showController, final boolean isFMVRequired)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // This already runs on the UI thread, so runOnUiThread inside internalPrepare runs
                // at once. setVideoURI therefore happens before start().
                mProgressBar.hide();
                try
                {
                    internalPrepare(url, isFMVRequired);
                    mVideoView.start();
                    mVideoView.setVisibility(View.VISIBLE);
                    mMainFrame.setVisibility(View.VISIBLE);
                    mController.setVisibility(showController ? View.VISIBLE : View.INVISIBLE);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }   
        });
    }

    private void internalStop()
    {
        // Every stop, including one from the constructor, completion, BACK or suspend, notifies
        // native code.
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mVideoView.stopPlayback();
                mVideoView.setVisibility(View.INVISIBLE);
                mMainFrame.setVisibility(View.INVISIBLE);
                mController.setVisibility(View.INVISIBLE);
                mController.hide();
                mProgressBar.hide();
                onPlaybackFinished();
            }   
        });
    }

    private boolean internalIsVisible()
    {
        return (mVideoView.getVisibility() == View.VISIBLE);
    }

    private boolean internalIsPlaying()
    {
        return mVideoView.isPlaying();
    }

    private void internalSuspend()
    {
        internalStop();
        mVideoView.suspend();
        // dismiss rather than hide releases the dialog window while suspended.
        if ( mProgressBar.isShowing())
        {
            mProgressBar.dismiss();
        }
    }

    private void internalResume()
    {
        if ( mProgressBar.isShowing())
        {
            mProgressBar.dismiss();
        }
        // Resume never reuses the old views. A fresh frame, VideoView, controller and dialog
        // replace them.
        createVideoPlayer();
    }

    private boolean internalReattemptPlay()
    {
        // With MAX_PLAY_ATTEMPTS at 3, the first three errors for a URL each trigger a reload. The
        // fourth gives up and stops.
        if (mPlayAttempts >= MAX_PLAY_ATTEMPTS)
        {
            NuoLog.reportError(String.format("Playback error: attempted to reconnect %d times, without success: %s\n", MAX_PLAY_ATTEMPTS, mURL), null);
            internalStop();
            NuoLog.logFunctionName("failed attempt");
            return false;
        } else {
            NuoLog.logFunctionName("re-attempt");
            try {
                mPlayAttempts++;
                // The reload seeks back to where the failure happened rather than restarting the
                // movie.
                final int position = mVideoView.getCurrentPosition();
                mVideoView.setVideoURI(Uri.parse(mURL));
                mVideoView.seekTo(position);
                mProgressBar.show();
            }
            catch (IllegalStateException e) {
                NuoLog.reportError("Failed to play video:[" + mURL + "] on attempt:[" + mPlayAttempts + "]", e);
                // False lets MediaPlayer treat the error as unhandled and fire completion.
                return false;
            }
        }
        return true;
    }

    static private VideoPlayer mPlayer;

    private Activity mActivity = null;
    private VideoView mVideoView = null;
    private FrameLayout mMainFrame = null;
    private MediaController mController = null;
    private ProgressDialog mProgressBar = null;
    private int mPlayAttempts = 0;
    private String mURL = "";
    final static private boolean CONTROLLER_ENABLED = true;
    final static private boolean LOG_ENABLED = false;
    final static private int MAX_PLAY_ATTEMPTS = 3;

    private static native void onPlaybackFinished();

    /**
     * Shared by every view the player creates and by the onPrepared refresh.
     */
    private static int UI_FLAGS = ListenerSystemUI.FLAGS_DEFAULT;
}
