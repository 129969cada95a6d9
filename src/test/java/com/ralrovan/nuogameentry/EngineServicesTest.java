/*
 * Runs the engine-facing services against a live game activity under Robolectric: the text field,
 * URL opening, video, web views, motion sensors and audio routing. The engine-bound natives are
 * shadowed, so each test drives a service through its static entry points, idles the main looper
 * so posted UI work runs, and then reads the recorded engine calls through calls. View lookups
 * walk the decor view depth first. setUp clears the sensor singleton, builds the activity and only
 * then empties the recorder, so calls made while launching are not seen.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

import com.crittercism.app.Crittercism;

import java.util.ArrayList;
import java.util.List;

import org.fmod.FMOD;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5, jobs 1-6: the services the engine drives on the game activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNuoApplicationJNI.class, ShadowServiceNatives.Text.class,
        ShadowServiceNatives.Video.class, ShadowServiceNatives.Sound.class})
public class EngineServicesTest {
    private ActivityController<NuoActivityGame> controller;
    private NuoActivityGame activity;

    @Before
    public void setUp() {
        // The sensor manager keeps the first activity it is given; each test starts from none.
        ReflectionHelpers.setStaticField(NuoAccelerometerManager.class, "mSingleton", null);
        controller = Robolectric.buildActivity(NuoActivityGame.class).setup();
        activity = controller.get();
        ShadowNuoApplicationJNI.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> calls(String prefix) {
        List<String> out = new ArrayList<>();
        for (String c : ShadowNuoApplicationJNI.calls()) if (c.startsWith(prefix)) out.add(c);
        return out;
    }

    // Depth first, a parent before its children, so the last match is the last one in that walk
    // order.
    private static <T extends View> void find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
    }

    // Fails, naming the type, when nothing matches.
    private <T extends View> T last(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        find(root, type, out);
        assertFalse(type.getSimpleName(), out.isEmpty());
        return out.get(out.size() - 1);
    }

    private void handles(String action, String scheme, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The component name includes the action's hash, so each action registers its own
        // activity.
        ComponentName app = new ComponentName("org.other", "org.other." + action.hashCode());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        // With a matching filter installed, OpenURL finds a handler and starts a chooser.
        pm.addIntentFilterForActivity(app, filter);
    }

    private Intent chosen() {
        // Each launch is expected to be a chooser, and the intent it wraps is the one the service
        // built; getNextStartedActivity takes the intent off the queue, so each call sees the next
        // launch.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void textFieldOpensFiltersAndReportsToTheEngine() {
        // With 1 as the sixth argument, the appended ! is refused while _b is kept, so the filter
        // works on each edit.
        TextField.open("me@x.io", 10, 20, 300, 40, 1, false);
        idle();
        EditText field = last(activity.getWindow().getDecorView(), EditText.class);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("me@x.io", field.getText().toString());
        field.getText().append("!");
        field.getText().append("_b");
        assertEquals("me@x.io_b", field.getText().toString());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Opening reports the starting text with 0, the done action reports the edited text with
        // 2, and the back key reports it with 3.
        assertEquals(List.of("keyboardTextEvent(0,me@x.io)", "keyboardTextEvent(2,me@x.io_b)",
                "keyboardTextEvent(3,me@x.io_b)"), calls("keyboardTextEvent"));

        TextField.open("ab12", 0, 0, 100, 30, 2, false);
        idle();
        field.getText().append("@");
        // With 2, the @ and - are dropped while letters and digits are kept: ab12 plus c-3 gives
        // ab12c3.
        field.getText().append("c-3");
        assertEquals("ab12c3", field.getText().toString());
        // setText goes through the same filter, so x y!z becomes xyz; the text and position show
        // up once the main looper has run.
        TextField.setText("x y!z");
        TextField.setPosition(5, 6, 100, 30);
        idle();
        assertEquals("xyz", field.getText().toString());
        assertEquals(5f, field.getX(), 0f);
        assertEquals(6f, field.getY(), 0f);

        TextField.close();
        idle();
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertEquals("", field.getText().toString());
        ShadowNuoApplicationJNI.reset();
        // After close, the back key reports nothing.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(), calls("keyboardTextEvent"));
    }

    @Test
    public void textFieldHasFocusWhenItAsksForTheKeyboard() {
        EditText field = last(activity.getWindow().getDecorView(), EditText.class);
        List<Boolean> focused = new ArrayList<>();
        // The handler runs when the soft keyboard is asked for and records whether the field
        // already had focus at that moment.
        shadowOf(activity.getSystemService(InputMethodManager.class)).setSoftInputVisibilityHandler(shown -> focused.add(field.isFocused()));
        TextField.open("", 0, 0, 100, 30, 0, false);
        idle();
        assertEquals(List.of(true), focused);
    }

    @Test
    public void openUrlPicksAViewerOrAMailAndReportsWhatNothingHandles() throws Exception {
        handles(Intent.ACTION_VIEW, "http", null);
        handles(Intent.ACTION_SEND, null, "text/plain");

        // A bare host gets an http scheme added before it is viewed.
        OpenURL.open("example.com/a");
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/a", view.getDataString());

        // A mailto link is sent as an email, with the recipient and subject taken from the link.
        OpenURL.open("mailto:a@b.io?subject=Hi");
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"a@b.io"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With no recipient in the link, the mail goes to a default support address.
        OpenURL.open("mailto:?subject=Help");
        assertArrayEquals(new String[] {"support@mail.example"}, chosen().getStringArrayExtra(Intent.EXTRA_EMAIL));

        int reported = Crittercism.getHandledExceptions().size();
        // Nothing handles the market scheme, so no activity starts, and a handled exception naming
        // the URL is reported to Crittercism.
        OpenURL.open("market://details?id=x");
        assertNull(shadowOf(activity).getNextStartedActivity());
        List<Throwable> errors = Crittercism.getHandledExceptions();
        assertEquals(reported + 1, errors.size());
        assertTrue(errors.get(reported).getMessage().contains("market://details?id=x"));
    }

    @Test
    public void videoPlaysStopsRetriesAndRebuilds() {
        View root = activity.getWindow().getDecorView();
        // With true, false as the last two arguments the media controller shows; with false, true
        // below it is hidden.
        VideoPlayer.play("http://v.io/a.mp4", true, false);
        idle();
        VideoView video = last(root, VideoView.class);
        MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
        assertTrue(VideoPlayer.isVisible());
        assertTrue(VideoPlayer.isPlaying());
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("http://v.io/a.mp4", shadowOf(video).getVideoURIString());

        VideoPlayer.stop();
        idle();
        assertFalse(VideoPlayer.isVisible());
        assertFalse(VideoPlayer.isPlaying());
        // Stopping reports the end of playback to the engine once.
        assertEquals(List.of("onPlaybackFinished()"), calls("onPlayback"));

        VideoPlayer.play("http://v.io/b.mp4", false, true);
        idle();
        assertEquals(View.INVISIBLE, controls.getVisibility());
        // Seeking first lets the loop check that each retry keeps the playback position.
        video.seekTo(1500);
        MediaPlayer.OnErrorListener onError = shadowOf(video).getOnErrorListener();
        for (int i = 0; i < 3; i++) {
            // Each server-died error is handled: a buffering ProgressDialog shows, the position
            // stays at 1500 and the player stays visible.
            assertTrue(onError.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO));
            Dialog buffering = ShadowDialog.getLatestDialog();
            assertTrue(buffering instanceof ProgressDialog && buffering.isShowing());
            assertEquals(1500, video.getCurrentPosition());
            assertTrue(VideoPlayer.isVisible());
        }
        // Cleared so that only the finish caused by the next error is counted.
        ShadowNuoApplicationJNI.reset();
        // An unknown error is not handled; the player hides and reports the end of playback.
        assertFalse(onError.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        idle();
        assertFalse(VideoPlayer.isVisible());
        assertEquals(List.of("onPlaybackFinished()"), calls("onPlayback"));

        VideoPlayer.suspend();
        assertEquals(ShadowVideoView.SUSPEND, shadowOf(video).getCurrentVideoState());
        // Resuming after a suspend rebuilds the player: a single VideoView remains, and it is a
        // new one.
        VideoPlayer.onResume(activity);
        List<VideoView> videos = new ArrayList<>();
        find(root, VideoView.class, videos);
        assertEquals(1, videos.size());
        assertNotSame(video, videos.get(0));
    }

    @Test
    public void videoPreparedFromTheEngineThreadShowsItsSpinner() throws Exception {
        Throwable[] thrown = new Throwable[1];
        // Throwables are caught on the thread and checked afterwards, since JUnit only sees
        // failures on the test thread.
        Thread engine = new Thread(() -> {
            try { VideoPlayer.prepare("http://v.io/c.mp4", false); } catch (Throwable t) { thrown[0] = t; }
        });
        engine.start();
        engine.join();
        // The spinner and the URI appear only after the main looper runs the work prepare left for
        // it.
        idle();
        assertNull(thrown[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("http://v.io/c.mp4", shadowOf(last(activity.getWindow().getDecorView(), VideoView.class)).getVideoURIString());
    }

    @Test
    public void webViewDestroyedTwiceIsGoneOnce() {
        NuoWebViewController web = new NuoWebViewController(activity, activity.mFrameLayout);
        web.destroyWebView(activity.mFrameLayout);
        // A second destroy of the same controller must neither throw nor leave a WebView behind.
        web.destroyWebView(activity.mFrameLayout);
        idle();
        List<WebView> views = new ArrayList<>();
        find(activity.mFrameLayout, WebView.class, views);
        assertEquals(List.of(), views);
    }

    @Test
    public void webViewsFollowTheEngineAndAnswerDefaultsWhenUnknown() {
        // Sizes and translations from the engine are divided by this scale.
        ShadowNuoApplicationJNI.contentScale = 2f;
        int id = NuoWebViewManager.createWebView();
        int other = NuoWebViewManager.createWebView();
        assertNotEquals(id, other);
        idle();
        List<WebView> views = new ArrayList<>();
        find(activity.mFrameLayout, WebView.class, views);
        // Views are appended as they are created, so the second from last belongs to id.
        WebView web = views.get(views.size() - 2);
        ShadowWebView shadow = shadowOf(web);
        shadow.performSuccessfulPageLoadClientCallbacks();
        shadow.pushEntryToHistory("https://example.org/home");
        shadow.pushEntryToHistory("https://example.org/news");

        NuoWebViewManager.setURL(id, "https://example.org/news");
        // With a scale of 2, 801 by 600 becomes 400 by 300, the odd half dropped, and a
        // translation of 100, 50 becomes 50, 25.
        NuoWebViewManager.setSize(id, 801, 600);
        NuoWebViewManager.setTranslation(id, 100, 50);
        NuoWebViewManager.setAlpha(id, 0.5f);
        NuoWebViewManager.setVisible(id, false);
        // The URL change has not run yet, so the title is still null.
        assertNull(NuoWebViewManager.getTitle(id));
        idle();
        assertEquals("https://example.org/news", shadow.getLastLoadedUrl());
        assertEquals(400, web.getLayoutParams().width);
        assertEquals(300, web.getLayoutParams().height);
        assertEquals(50f, web.getTranslationX(), 0f);
        assertEquals(25f, web.getTranslationY(), 0f);
        assertEquals(0.5f, web.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("https://example.org/news", NuoWebViewManager.getTitle(id));
        assertEquals("https://example.org/news", NuoWebViewManager.getURL(id));
        assertFalse(NuoWebViewManager.isLoading(id));
        // Two history entries give a back step and no forward step.
        assertTrue(NuoWebViewManager.canBack(id));
        assertFalse(NuoWebViewManager.canForward(id));

        NuoWebViewManager.goBack(id);
        NuoWebViewManager.goForward(id);
        NuoWebViewManager.refresh(id);
        NuoWebViewManager.stop(id);
        idle();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());

        NuoWebViewManager.destroyWebView(id);
        idle();
        assertNull(web.getParent());
        assertTrue(shadow.wasDestroyCalled());
        // Once destroyed, the id is unknown and getURL answers null.
        assertNull(NuoWebViewManager.getURL(id));

        // After shutdown, createWebView returns -1 and even ids that were never destroyed answer
        // null or false.
        NuoWebViewManager.shutdown();
        assertEquals(-1, NuoWebViewManager.createWebView());
        assertNull(NuoWebViewManager.getTitle(other));
        assertFalse(NuoWebViewManager.canBack(other));
    }

    @Test
    public void motionSensorsFeedTheEngineWhileRegistered() {
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accel);
        sensors.addSensor(rotation);
        // Before start, nothing is registered and sendData sends nothing.
        NuoAccelerometerManager.sendData();
        assertEquals(List.of(), calls("setAccelerometerData"));

        NuoAccelerometerManager.start();
        // A second start adds no listener, and the one listener covers both sensors.
        NuoAccelerometerManager.start();
        idle();
        assertEquals(1, sensors.getListeners().size());
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), accel));
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), rotation));

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {1f, 2f, 9.5f}).build());
        // A quarter turn about X: pitch 0, roll -pi/2, azimuth pi/2 once the axes are remapped.
        float h = (float) Math.sqrt(0.5);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {h, 0f, 0f, h, 0f}).build());
        NuoAccelerometerManager.sendData();
        List<String> sent = calls("setAccelerometerData");
        assertEquals(1, sent.size());
        // Everything but digits, points, commas, E and minus is stripped, leaving six numbers: the
        // three accelerometer axes, then pitch, roll and azimuth.
        String[] v = sent.get(0).replaceAll("[^0-9.,E-]", "").split(",");
        float[] expected = {1f, 2f, 9.5f, 0f, (float) -Math.PI / 2, (float) Math.PI / 2};
        for (int i = 0; i < 6; i++) assertEquals(sent.get(0), expected[i], Float.parseFloat(v[i]), 1e-4f);

        // Pausing unregisters the listener and resuming registers it again.
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        assertEquals(1, sensors.getListeners().size());
        NuoAccelerometerManager.stop();
        idle();
        assertTrue(sensors.getListeners().isEmpty());
        ShadowNuoApplicationJNI.reset();
        // After stop and a reset, sendData sends nothing.
        NuoAccelerometerManager.sendData();
        assertEquals(List.of(), calls("setAccelerometerData"));
    }

    @Test
    public void reverseLandscapeTurnsPitchAndRollRound() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(rotation);
        NuoAccelerometerManager.start();
        idle();
        float[][] gyro = new float[2][];
        int[] turns = {Surface.ROTATION_90, Surface.ROTATION_270};
        for (int i = 0; i < 2; i++) {
            // The same rotation vector is read with the display turned to 90 degrees and then to
            // 270.
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(turns[i]);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0.2f, 0.1f, 0f, 0.97f}).build());
            // Copied before the next event so that both readings survive.
            gyro[i] = NuoAccelerometerManager.getGyro().clone();
        }
        // Both readings must be clearly nonzero, so the sign checks below cannot pass on zeros.
        assertTrue(Math.abs(gyro[0][0]) > 0.1f && Math.abs(gyro[0][1]) > 0.1f);
        assertEquals(-gyro[0][0], gyro[1][0], 1e-5f);
        assertEquals(-gyro[0][1], gyro[1][1], 1e-5f);
    }

    @Test
    public void audioRoutesFollowTheDeviceAndTheHeadset() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        Intent plug = new Intent(AudioManager.ACTION_HEADSET_PLUG);
        // An unplug broadcast starts FMOD and leaves the default routes, input 1 and output 2.
        activity.sendBroadcast(new Intent(plug).putExtra("state", 0));
        idle();
        assertTrue(FMOD.checkInit());
        assertEquals(1, NuoSound.getCurrentInput());
        assertEquals(2, NuoSound.getCurrentOutput());
        ShadowNuoApplicationJNI.reset();

        activity.sendBroadcast(new Intent(plug).putExtra("state", 1).putExtra("microphone", 1));
        idle();
        assertTrue(NuoHeadsetManager.isHeadsetConnected());
        // Plugging in a headset with a microphone reports output 3 before input 2.
        assertEquals(List.of("onAudioOutputChanged(3)", "onAudioInputChanged(2)"), calls("onAudio"));
        assertFalse(NuoSound.isHighLatency());

        // Routing to Bluetooth A2DP gives input 3, output 4 and high latency; the speaker with a
        // muted microphone then gives input 0 and output 1.
        audio.setBluetoothA2dpOn(true);
        assertEquals(3, NuoSound.getCurrentInput());
        assertEquals(4, NuoSound.getCurrentOutput());
        assertTrue(NuoSound.isHighLatency());
        audio.setSpeakerphoneOn(true);
        audio.setMicrophoneMute(true);
        assertEquals(0, NuoSound.getCurrentInput());
        assertEquals(1, NuoSound.getCurrentOutput());
        audio.setBluetoothA2dpOn(false);
        audio.setSpeakerphoneOn(false);
        audio.setMicrophoneMute(false);

        controller.pause();
        ShadowNuoApplicationJNI.reset();
        // While paused the broadcast is ignored: no engine call is made, the headset still counts
        // as connected and input stays 2.
        activity.sendBroadcast(new Intent(plug).putExtra("state", 0));
        idle();
        assertEquals(List.of(), calls("onAudio"));
        assertTrue(NuoHeadsetManager.isHeadsetConnected());
        assertEquals(2, NuoSound.getCurrentInput());

        controller.stop().destroy();
        // Destroying the activity shuts FMOD down.
        assertFalse(FMOD.checkInit());
    }
}
