// Stand-in for the Agora voice SDK's engine (io.agora.rtc.RtcEngine): a local channel with no network.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * One engine at a time. Joining a channel always succeeds locally and reports the local user;
 * no remote user ever joins, so remote-user calls fail. Calls that need a channel return a
 * negative code outside one. While in a channel with audio enabled and volume indication on,
 * the handler hears the speakers (the local user, at volume 0: nothing is captured)
 * every interval on the main thread.
 */
public class RtcEngine {
    private static final int ERR_FAILED = -1;
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_IN_CHANNEL = -3;

    private static RtcEngine sEngine;

    private final IRtcEngineEventHandler mHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mAudioEnabled;
    private int mVolumeInterval;

    private String mChannel;
    private String mToken;
    private int mLocalUid;
    private long mJoinTime;

    private final Runnable mVolumeTick = new Runnable() {
        @Override
        public void run() {
            if (mChannel == null || !mAudioEnabled || mVolumeInterval <= 0)
                return;
            IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
            local.uid = mLocalUid;
            local.volume = 0;
            mHandler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] { local }, local.volume);
            mMainHandler.postDelayed(this, mVolumeInterval);
        }
    };

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty() || handler == null)
            throw new IllegalArgumentException("RtcEngine needs a context, an app id and a handler");
        if (sEngine == null)
            sEngine = new RtcEngine(handler);
        return sEngine;
    }

    public static synchronized void destroy() {
        if (sEngine == null)
            return;
        sEngine.mMainHandler.removeCallbacks(sEngine.mVolumeTick);
        sEngine.mChannel = null;
        sEngine = null;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth) {
        mVolumeInterval = interval;
        restartVolumeTick();
        return 0;
    }

    public int enableAudio() {
        mAudioEnabled = true;
        restartVolumeTick();
        return 0;
    }

    public int disableAudio() {
        mAudioEnabled = false;
        mMainHandler.removeCallbacks(mVolumeTick);
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty())
            return ERR_INVALID_ARGUMENT;
        if (mChannel != null)
            return ERR_FAILED;

        mChannel = channelName;
        mToken = token;
        // uid 0 asks the engine to pick one.
        mLocalUid = (optionalUid != 0) ? optionalUid : (int) (SystemClock.uptimeMillis() & 0x7fffffff) | 1;
        mJoinTime = SystemClock.elapsedRealtime();
        mHandler.onJoinChannelSuccess(mChannel, mLocalUid, 0);
        restartVolumeTick();
        return 0;
    }

    public int leaveChannel() {
        if (mChannel == null)
            return ERR_NOT_IN_CHANNEL;

        mMainHandler.removeCallbacks(mVolumeTick);
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - mJoinTime) / 1000);
        mChannel = null;
        mHandler.onLeaveChannel(stats);
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        if (mChannel == null)
            return ERR_NOT_IN_CHANNEL;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        if (mChannel == null)
            return ERR_NOT_IN_CHANNEL;
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        if (mChannel == null)
            return ERR_NOT_IN_CHANNEL;
        // The channel holds only the local user.
        return ERR_INVALID_ARGUMENT;
    }

    /** Read by tests: the token the current channel was joined with (null outside one). */
    public static synchronized String getChannelToken() {
        return (sEngine != null && sEngine.mChannel != null) ? sEngine.mToken : null;
    }

    private void restartVolumeTick() {
        mMainHandler.removeCallbacks(mVolumeTick);
        if (mChannel != null && mAudioEnabled && mVolumeInterval > 0)
            mMainHandler.postDelayed(mVolumeTick, mVolumeInterval);
    }
}
