package com.ralrovan.nuogameentry;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.text.TextUtils;

import org.fmod.FMOD;

/**
 * A class dedicated to managing interactions/navigation of Android audio routes.
 */
class AudioRouteManager {

    /**
     * Holds the latest headset event. The route queries below read NuoHeadsetManager directly.
     */
    private static class HeadsetState extends NuoHeadsetManager.HeadsetChangedDelegate {
        public boolean headsetConnected;
        public boolean microphoneConnected;

        @Override
        public void onHeadsetChanged(boolean connected, boolean microphone) {
            headsetConnected = connected;
            microphoneConnected = microphone;
        }
    }

    private NuoHeadsetManager headsetManager = null;
    private HeadsetState headsetState = null;

    /**
     * Initialize the AudioRouteManager instance including any subsequent
     * manager classes that are required to manage their respective routes.
     *
     * @param context - application context
     */
    public void init(Context context) {
        // FMOD.init is paired with FMOD.close in close().
        FMOD.init(context);

        headsetState = new HeadsetState();
        headsetManager = new NuoHeadsetManager(context, headsetState);
    }

    /**
     * Closes any subsequent manager classes that have been initialized.
     */
    public void close() {
        FMOD.close();
        // After close, or before init, resume, pause and getMicrophoneRoute fail on the null
        // headsetManager.
        headsetManager = null;
    }

    /**
     * Resume audio routes and processes
     */
    public void resume() {
        headsetManager.onResume();
    }

    /**
     * Suspend audio routes and processes
     */
    public void pause() {
        headsetManager.onPause();
    }

    /**
     * Provide the microphone input flag based on the current configuration of the system:
     * 0 muted, 3 bluetooth, 2 wired headset, 1 default.
     *
     * @return The microphone input flag associated with the current system state
     */
    public int getMicrophoneRoute() {
        final AudioManager audioManager = (AudioManager) NuoHelpers.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // The order sets priority: mute, then Bluetooth, then wired headset mic, then default. For
        // example, A2DP on with a wired mic connected gives 3.
        if (audioManager.isMicrophoneMute()) {
            return 0;
        } else if (audioManager.isBluetoothA2dpOn()) {
            return 3;
        } else if (headsetManager.isHeadsetMicrophoneConnected()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Provide the speaker output flag based on the current configuration of the system:
     * 1 speaker, 4 bluetooth, 3 headset, 2 default.
     *
     * @return The speaker output flag associated with the current system state
     */
    public int getSpeakerRoute() {
        AudioManager audioManager = (AudioManager) NuoHelpers.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Speakerphone outranks Bluetooth and headset. The headset check is static and doesn't
        // need init.
        if (audioManager.isSpeakerphoneOn()) {
            return 1;
        } else if (audioManager.isBluetoothA2dpOn()) {
            return 4;
        } else if (NuoHeadsetManager.isHeadsetConnected()) {
            return 3;
        } else {
            return 2;
        }
    }

    public boolean isBluetoothOutput()
    {
        // 4 is the Bluetooth value from getSpeakerRoute.
        return getSpeakerRoute() == 4;
    }

    public void logAudioState() {
        AudioManager am = (AudioManager) NuoHelpers.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        NuoLog.log("Current AudioManager Settings:");
        NuoLog.log(String.format("  Mode: %d", am.getMode()));
        NuoLog.log(String.format("  Bluetooth A2DP: %b, SCO: %b", am.isBluetoothA2dpOn(), am.isBluetoothScoOn()));
        NuoLog.log(String.format("  Speakerphone: %b, Music: %b", am.isSpeakerphoneOn(), am.isMusicActive()));
        NuoLog.log(String.format("  Volume: %d/%d", am.getStreamVolume(AudioManager.STREAM_MUSIC), am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));

        // Output device details are only logged on Android N and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            NuoLog.log("  Output Devices:");
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (final AudioDeviceInfo device : devices) {
                int[] srates = device.getSampleRates();
                // Boxed because TextUtils.join accepts an Object array or Iterable, not int[].
                Integer[] srateList = new Integer[srates.length];
                for (int i = 0; i < srates.length; ++i) {
                    srateList[i] = srates[i];
                }
                NuoLog.log(String.format("    %s, Type: %d, Rates: %s", device.getProductName(), device.getType(), TextUtils.join(", ", srateList)));
            }
        }

        MediaRouter router = (MediaRouter) NuoHelpers.getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        NuoLog.log("Current MediaRouter Settings:");
        MediaRouter.RouteInfo selectedRoute = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        NuoLog.log(String.format("  Name: %s", selectedRoute.getName()));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            NuoLog.log(String.format("  Desc: %s Type: %d", selectedRoute.getDescription(), selectedRoute.getDeviceType()));
        }
        NuoLog.log(String.format("  Volume: %d/%d", selectedRoute.getVolume(), selectedRoute.getVolumeMax()));
    }
}
