/*
 * Wraps one static instance of the Agora RTC engine for in-game voice chat, exposed through static
 * methods. onCreate must run first to build the instance, and startup then creates the engine for
 * an app ID; join, leave, mute and deafen forward to that engine. Whether the player is in a
 * channel is judged only from the stored channel name, set on join and cleared on leave and
 * shutdown. Failed mute actions are reported to native code through jni_OnErrorWithInt.
 */
package com.ralrovan.nuogameentry;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;

public class NuoVoIPClientAgora
{
    private Activity  mActivity = null;
    private Context   mContext  = null;

    private RtcEngine mRtcEngine = null;

    private final AgoraConfig   mConfig;
    private final AgoraListener mEngineEventHandler;

    /**
     * Set by onCreate; every static method except startup and hasPermissions checks it for null
     * first.
     */
    private static NuoVoIPClientAgora mSingleton;

    public NuoVoIPClientAgora(Activity activity, Context context)
    {
        mActivity = activity;
        mContext  = context;

        mConfig = new AgoraConfig();
        mEngineEventHandler = new AgoraListener( mContext, mConfig );
    }

    public static void onCreate(Activity activity)
    {
        mSingleton = new NuoVoIPClientAgora(activity, activity.getApplicationContext());
    }

    /**
     * Any failure, including a call before onCreate, is rethrown as a RuntimeException carrying
     * the original stack trace as text. Volume indication reports every 200 ms with a smoothing
     * factor of 3.
     */
    public static void startup( String appID )
    {
        try
        {
            mSingleton.mRtcEngine = RtcEngine.create(mSingleton.mContext, appID, mSingleton.mEngineEventHandler.eventHandler);
            mSingleton.mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_GAME);
            mSingleton.mRtcEngine.enableAudioVolumeIndication(200, 3); // 200 ms
        }
        catch ( Exception e )
        {
        throw new RuntimeException("NuoVoIPClientAgora::FAIL" + Log.getStackTraceString(e));
        }
    }

    public static void shutdown()
    {
        if (mSingleton == null) {
            NuoLog.log( "Agora Singleton is NULL" );
            return;
        }

        // The instance is kept, with the engine nulled and the channel cleared, so isAvailable and
        // isInChannel report false afterwards.
        RtcEngine.destroy();
        mSingleton.mRtcEngine = null;
        mSingleton.mConfig.channelName = null;
    }


    public static void update()
    {
        if ( mSingleton == null ) {
            NuoLog.log( "Agora Singleton is NULL" );
            return;
        }

        // nothing to do here
    }


    /**
     * True only between startup creating an engine and shutdown clearing it.
     */
    public static boolean isAvailable()
    {
        if (mSingleton == null) {
            NuoLog.log( "Agora Singleton is NULL" );
            return false;
        }

        return (mSingleton.mRtcEngine != null);
    }

    /**
     * Only a missing microphone permission counts; other missing optional permissions still give
     * true.
     */
    public static boolean hasPermissions()
    {
        for (String missingPermission : NuoRuntimePermissions.checkMissingOptionalPermissions()) {
            if (missingPermission.equals(Manifest.permission.RECORD_AUDIO)) {
                return false;
            }
        }

        return true;
    }

    public static String getChannelName()
    {
        if (mSingleton == null) {
            NuoLog.log( "Agora Singleton is NULL" );
            return null;
        }

        return mSingleton.mConfig.channelName;
    }

    public static void joinChannel( String channelName, int userID, String token )
    {
        if ( mSingleton == null ) {
            NuoLog.log( "Agora Singleton is NULL" );
            return;
        }

        mSingleton.mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_DEFAULT, Constants.AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT);

        // The engine must exist, because only the instance is null-checked.
        mSingleton.mRtcEngine.joinChannel( token, channelName, null, userID );
        mSingleton.mRtcEngine.enableAudio();

        // The name and user ID are stored once the join call has been issued, so isInChannel turns
        // true at once and mute reports errors with this user ID.
        mSingleton.mConfig.channelName = channelName;
        mSingleton.mConfig.userId = userID;
    }

    public static void leaveChannel()
    {
        if ( mSingleton == null ) {
            NuoLog.log( "Agora Singleton is NULL" );
            return;
        }

        // Audio is disabled before leaving, the reverse of the order used on join.
        mSingleton.mRtcEngine.disableAudio();

        mSingleton.mRtcEngine.leaveChannel();

        mSingleton.mConfig.channelName = null;
    }

    public static boolean isInChannel()
    {
        if (mSingleton == null) {
            NuoLog.log( "Agora Singleton is NULL" );
            return false;
        }

        return (mSingleton.mConfig.channelName != null);
    }


    /**
     * Mutes or unmutes every remote stream; the local microphone stream is untouched.
     */
    public static void deafen( boolean mute )
    {
        if ( mSingleton == null ) {
            NuoLog.log( "Agora Singleton is NULL" );
            return;
        }

        mSingleton.mRtcEngine.muteAllRemoteAudioStreams(mute);
    }

    public static void mute( boolean mute )
    {
        if ( mSingleton == null ) {
            NuoLog.log( "Agora Singleton is NULL" );
            return;
        }

        // A negative return is an engine error, reported with the local user ID stored at join
        // time.
        int err = mSingleton.mRtcEngine.muteLocalAudioStream(mute);
        if ( err < 0 )
        {
            // The error is sent as the enum constant's ordinal, so reordering the enum changes the
            // number native code receives.
            jni_OnErrorWithInt( AgoraListener.VoipError.VOIP_ERROR_FAILED_ACTION_MUTE_USER.ordinal(), mSingleton.mConfig.userId );
        }
    }

    public static void muteUser( int userID, boolean mute )
    {
        if ( mSingleton == null ) {
            NuoLog.log( "Agora Singleton is NULL" );
            return;
        }

        int err = mSingleton.mRtcEngine.muteRemoteAudioStream( userID, mute );
        if ( err < 0 )
        {
            jni_OnErrorWithInt( AgoraListener.VoipError.VOIP_ERROR_FAILED_ACTION_MUTE_USER.ordinal(), userID );
        }
    }

    /**
     * Implemented in native code; Java only declares these entry points.
     */
    public static native void jni_OnError( int error );
    public static native void jni_OnErrorWithInt( int error, int value );
    public static native void jni_OnJoinChannel( int userID );
    public static native void jni_OnLeaveChannel( int userID );
    public static native void jni_OnAudioReceived( int[] userIDs, int[] amplitudes );
}
