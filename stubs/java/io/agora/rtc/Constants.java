// Stand-in for the Agora voice SDK's constants (io.agora.rtc.Constants): the values the game passes.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_GAME = 2;
    public static final int AUDIO_PROFILE_DEFAULT = 0;
    public static final int AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT = 1;
}
