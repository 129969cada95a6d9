/*
 * Relays Agora RTC engine events to the static native callbacks on NuoVoIPClientAgora. The local
 * user's uid is stored in the shared AgoraConfig when the channel is joined, so the later leave
 * event can report it. Remote users joining or dropping go through the same join and leave
 * callbacks as the local user.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;

import io.agora.rtc.IRtcEngineEventHandler;

// Listener for Agora, forwards engine events to the native callbacks of NuoVoIPClientAgora.

class AgoraListener {
    public AgoraListener(Context context, AgoraConfig state) {
        this.context = context;
        this.voipState = state;
    }

    enum VoipError {
        VOIP_ERROR_NO_ERROR,
        VOIP_ERROR_SYSTEM_FAILED_INITIALIZATION,
        VOIP_ERROR_INVALID_PERMISSIONS,
        VOIP_ERROR_INVALID_CHANNEL_NAME,
        VOIP_ERROR_FAILED_ACTION_JOIN_CHANNEL,
        VOIP_ERROR_FAILED_ACTION_MUTE_USER,
        VOIP_ERROR_FAILED_ACTION_MUTE_ALL,
        VOIP_ERROR_CONNECTION_LOST,
        VOIP_ERROR_UNKNOWN,
        NUM_VOIP_ERROR_TYPES
    }

    final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler()
    {
        @Override
        public void onWarning(int warn) {
        }

        @Override
        public void onError(int error)
        {
            // A code of 0 is dropped, so only non-zero error codes reach the native side.
            if( error != 0 )
                NuoVoIPClientAgora.jni_OnError(error);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // Stored before the native call because onLeaveChannel receives no uid and reads this
            // value back.
            voipState.uid = uid;
            NuoVoIPClientAgora.jni_OnJoinChannel(uid);
        }

        @Override
        public void onLeaveChannel(RtcStats rtcStats) {
            NuoVoIPClientAgora.jni_OnLeaveChannel(voipState.uid);
        }

        @Override
        public void onRtcStats(RtcStats rtcStats) {
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume)
        {
            // Forward each speaker's uid and volume as parallel arrays
            int numClients = speakers.length;
            // Example: speakers with uid 7 at volume 120 and uid 9 at volume 40 give playerIds {7,
            // 9} and audioLevels {120, 40}, matched by index.
            int[] playerIds = new int[numClients];
            int[] audioLevels = new int[numClients];
            for( int i = 0; i < numClients; i++ )
            {
                playerIds[i] = speakers[i].uid;
                audioLevels[i] = speakers[i].volume;
            }
            NuoVoIPClientAgora.jni_OnAudioReceived(playerIds, audioLevels);
        }

        @Override
        public void onUserJoined(final int uid, int elapsed)
        {
            // Remote joins reuse the local join callback, so native code tells users apart only by
            // uid.
            NuoVoIPClientAgora.jni_OnJoinChannel(uid);
        }

        @Override
        public void onUserOffline(final int uid, int reason )
        {
            // Remote departures reuse the leave callback, keyed by uid in the same way as joins.
            NuoVoIPClientAgora.jni_OnLeaveChannel(uid);
        }

        @Override
        public void onConnectionLost() {

        }

        @Override
        public void onConnectionInterrupted() {

        }

        @Override
        public void onClientRoleChanged(int oldRole, int newRole) {

        }
    };

    private Context context;
    /**
     * Shared with the caller, and the handler writes the joined uid into it.
     */
    private final AgoraConfig voipState;
}
