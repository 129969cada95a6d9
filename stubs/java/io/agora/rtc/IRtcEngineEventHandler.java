// Stand-in for the Agora voice SDK's event handler (io.agora.rtc.IRtcEngineEventHandler).
package io.agora.rtc;

/**
 * Callbacks of RtcEngine. Every method does nothing unless overridden.
 */
public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
        // seconds spent in the channel
        public int totalDuration;
    }

    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    public void onWarning(int warn) {
    }

    public void onError(int err) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionInterrupted() {
    }

    public void onClientRoleChanged(int oldRole, int newRole) {
    }
}
