/*
 * Keeps one process-wide overlay for an Android activity: a replay hub and a replay HUD placed on
 * a FrameLayout root, plus a full-screen upgrade gate shown when a remote version policy forces a
 * newer client. attach records the activity and root, builds the views on the main thread, runs a
 * version check at once and schedules one every six hours. checkVersionPolicy fetches JSON on a
 * worker thread and posts the result to applyVersionPolicy on the main looper. The views and
 * activity live in static fields, and LOCK guards the activity, gate and in-flight flag where they
 * are written and read. The native methods bind to a loaded library and carry replay and
 * navigation actions to it.
 */
package com.quarenex.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Cannot be instantiated and all state is static, so a second attach replaces the activity and
 * root for every caller.
 */
public final class VGNAOverlay {
    private static final String VERSION_URL = "https://updates.example/client/version";
    private static final String DEFAULT_UPGRADE_URL = "https://updates.example/";
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private static final long RECHECK_MILLIS = 6L * 60L * 60L * 1000L;
    /**
     * Sent as the version query parameter and compared with the policy's version; a policy version
     * that does not compare higher never shows the gate.
     */
    public static final String CLIENT_VERSION = "1.0";

    private static final Object LOCK = new Object();
    /**
     * Main-looper handler; every view change in this class is posted through it, because Android
     * views may only be touched on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static VGNAReplayHub replayHub;
    private static VGNAReplayHUD replayHud;

    private static FrameLayout upgradeGate;
    private static Activity activity;
    private static FrameLayout activityRoot;

    /**
     * True from the start of a fetch until its result is applied, so overlapping calls from attach
     * and the periodic timer start at most one request.
     */
    private static boolean checkInFlight;

    /**
     * Re-posts itself after each run, giving a check every RECHECK_MILLIS; attach removes it
     * before posting it again, so repeated attaches never stack timers.
     */
    private static final Runnable periodicVersionCheck = new Runnable() {
        @Override public void run() {
            checkVersionPolicy();
            MAIN.postDelayed(this, RECHECK_MILLIS);
        }
    };

    private VGNAOverlay() {}

    /** Attaches the replay hub and the upgrade gate to the given root and starts version checks. */
    public static void attach(final Activity owner, final FrameLayout root) {
        if (owner == null || root == null) return;
        // Runs on the main thread because it adds views to the root.
        MAIN.post(new Runnable() { @Override public void run() {
            synchronized (LOCK) {
                activity = owner;
                activityRoot = root;
                // When both are created here, the hub is added first, so the gate added after it
                // draws above it in the FrameLayout.
                ensureReplayUi(owner, root);
                // Re-use the existing gate if it's still attached to this root;
                // otherwise move a fresh one onto the new root.
                if (upgradeGate == null || upgradeGate.getParent() != root) {
                    if (upgradeGate != null && upgradeGate.getParent() instanceof ViewGroup)
                        ((ViewGroup) upgradeGate.getParent()).removeView(upgradeGate);
                    upgradeGate = buildUpgradeGate(owner);
                    root.addView(upgradeGate, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            // The timer restarts from this moment, so the next periodic check comes six hours
            // after the latest attach.
            checkVersionPolicy();
            MAIN.removeCallbacks(periodicVersionCheck);
            MAIN.postDelayed(periodicVersionCheck, RECHECK_MILLIS);
        }});
    }

    public static void setHomeVisible(boolean visible) {}

    /**
     * Does nothing until attach has built the hub.
     */
    public static void showReplayHub() {
        MAIN.post(new Runnable() { @Override public void run() {
            if (replayHub == null) return;
            replayHub.showHub();
        }});
    }

    public static void showReplayHud(final int latestSection,
                                     final boolean live,
                                     final String matchId) {
        MAIN.post(new Runnable() { @Override public void run() {
            if (activity == null || activityRoot == null) return;
            // Only one HUD exists at a time; an earlier one is disposed and detached before the
            // new one is added.
            removeReplayHud();
            replayHud = new VGNAReplayHUD(activity, latestSection, live, matchId);
            activityRoot.addView(replayHud, replayHud.initialLayoutParams(activityRoot));
            replayHud.restorePosition(activityRoot);
            replayHud.bringToFront();
            // A visible upgrade gate is raised again, so the new HUD never covers it.
            if (upgradeGate != null && upgradeGate.getVisibility() == View.VISIBLE)
                upgradeGate.bringToFront();
        }});
    }

    public static void replayDidExit(final boolean showHub) {
        MAIN.post(new Runnable() { @Override public void run() {
            removeReplayHud();
            // The hub reappears 1250 ms later; the field is read again then, so the current hub is
            // the one shown.
            if (showHub && replayHub != null) {
                MAIN.postDelayed(new Runnable() { @Override public void run() {
                    if (replayHub != null) replayHub.showHub();
                }}, 1250L);
            }
        }});
    }

    /**
     * Must run on the main thread; dispose runs before the view is detached and the field cleared,
     * and a second call returns at once.
     */
    private static void removeReplayHud() {
        if (replayHud == null) return;
        replayHud.dispose();
        if (replayHud.getParent() instanceof ViewGroup)
            ((ViewGroup) replayHud.getParent()).removeView(replayHud);
        replayHud = null;
    }

    private static void ensureReplayUi(final Activity owner, final FrameLayout root) {
        // Keeps the hub when it already sits on this root; otherwise it detaches the hub from any
        // old parent and builds a new one, hidden until showHub.
        if (replayHub != null && replayHub.getParent() == root) return;
        if (replayHub != null && replayHub.getParent() instanceof ViewGroup)
            ((ViewGroup) replayHub.getParent()).removeView(replayHub);
        replayHub = new VGNAReplayHub(owner, new VGNAReplayHub.Host() {
            @Override public void closeReplayHub() {
                replayHub.hideHub();
                // The UnsatisfiedLinkError raised when the library failed to load is swallowed, so
                // the hub still hides without a crash.
                try { nativeReturnHome(); } catch (UnsatisfiedLinkError ignored) {}
            }
            @Override public void openSpectator(VGNAReplayHub.Match match, int section) {
                try {
                    // The match's file list goes to native code as a String array, along with its
                    // latest value and live flag, and the section chosen by the caller.
                    nativeOpenSpectator(match.id, match.files.toArray(new String[0]),
                                        match.latest, section, match.live);
                } catch (UnsatisfiedLinkError ignored) {}
            }
        });
        replayHub.setVisibility(View.GONE);
        root.addView(replayHub, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // A load is attempted each time a new hub is built; any failure is swallowed, and the host
        // callbacks above catch the UnsatisfiedLinkError their native calls then raise.
        try {
            System.loadLibrary("vg_unlock");
            nativeBind();
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the gate hidden; the tagged views let applyVersionPolicy find and fill in the
     * version, message and button later without holding them in fields.
     */
    private static FrameLayout buildUpgradeGate(final Activity owner) {
        FrameLayout root = new FrameLayout(owner);
        root.setVisibility(View.GONE);
        // Clickable and focusable, so the full-size gate consumes touches meant for the views
        // beneath it.
        root.setClickable(true);
        root.setFocusable(true);
        root.setBackgroundColor(Color.rgb(6, 9, 19));
        root.setPadding(dp(owner, 20), dp(owner, 20), dp(owner, 20), dp(owner, 20));

        LinearLayout card = new LinearLayout(owner);
        card.setTag("vgna_upgrade_card");
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(owner, 42);
        card.setPadding(pad, dp(owner, 28), pad, dp(owner, 26));
        card.setBackground(rounded(Color.rgb(14, 19, 36), dp(owner, 24), Color.rgb(83, 88, 111)));
        root.addView(card, new FrameLayout.LayoutParams(
            dp(owner, 620), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        card.addView(label(owner, "VGNA", 34, Color.WHITE, true), wrap());
        LinearLayout.LayoutParams t = wrap(); t.topMargin = dp(owner, 10);
        card.addView(label(owner, "CLIENT UPDATE REQUIRED", 30, Color.WHITE, true), t);
        TextView version = label(owner, "VGNA Client v1.0", 17, Color.rgb(194, 207, 240), true);
        version.setTag("vgna_upgrade_version");
        LinearLayout.LayoutParams vp = wrap(); vp.topMargin = dp(owner, 12);
        card.addView(version, vp);
        TextView msg = label(owner, "A newer VGNA Client build is required to continue.",
            18, Color.rgb(235, 235, 235), false);
        msg.setTag("vgna_upgrade_message");
        msg.setMaxWidth(dp(owner, 500));
        LinearLayout.LayoutParams mp = wrap(); mp.topMargin = dp(owner, 12);
        card.addView(msg, mp);
        Button button = new Button(owner);
        button.setTag("vgna_upgrade_button");
        button.setText("Upgrade Now");
        button.setTextColor(Color.WHITE);
        button.setTextSize(19);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setBackground(rounded(Color.rgb(20, 122, 250), dp(owner, 14), 0));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(owner, 260), dp(owner, 54));
        bp.topMargin = dp(owner, 17);
        card.addView(button, bp);
        TextView note = label(owner, "This update is required to continue using the client.",
            13, Color.rgb(158, 158, 158), false);
        LinearLayout.LayoutParams np = wrap(); np.topMargin = dp(owner, 13);
        card.addView(note, np);
        return root;
    }

    private static void checkVersionPolicy() {
        synchronized (LOCK) {
            // The flag is tested and set under LOCK, so only one caller goes on to start a thread.
            if (checkInFlight) return;
            checkInFlight = true;
        }
        new Thread(new Runnable() { @Override public void run() {
            JSONObject fetched = null;
            HttpURLConnection connection = null;
            try {
                // The timestamp parameter makes each URL distinct; together with
                // setUseCaches(false) and the no-cache header, no cached answer is reused.
                URL url = new URL(VERSION_URL + "?version=" + CLIENT_VERSION +
                    "&platform=android&t=" + System.currentTimeMillis());
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                // The connect and each read wait at most 8000 ms before throwing.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Cache-Control", "no-cache");
                // A non-200 response or any exception leaves the policy null. The connection, and
                // with it the stream, is released in finally, also when the read fails.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = input.read(buffer)) >= 0) out.write(buffer, 0, n);
                    input.close();
                    // The body is decoded as UTF-8 and must be a single JSON object, or a
                    // JSONException discards it.
                    fetched = new JSONObject(out.toString("UTF-8"));
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            final JSONObject policy = fetched;
            // The flag is cleared in the same main-thread runnable that applies the result, so a
            // new check cannot start until this one has been applied.
            MAIN.post(new Runnable() { @Override public void run() {
                synchronized (LOCK) { checkInFlight = false; }
                applyVersionPolicy(policy);
            }});
        }}, "VGNA-Version").start();
    }

    private static void applyVersionPolicy(final JSONObject policy) {
        final FrameLayout root;
        Activity owner;
        synchronized (LOCK) {
            root = upgradeGate;
            owner = activity;
        }
        // A null policy, from a failed or non-200 fetch, leaves the gate as it is, so a gate
        // already shown stays up through network errors.
        if (root == null || owner == null || policy == null) return;
        String latest = policy.optString("version", CLIENT_VERSION);
        // The gate shows only when force is true and the server version is higher: version 1.2
        // with force gives compareVersions("1.0", "1.2") = -1 and shows it, while 1.0 or a missing
        // version gives 0.
        boolean forced = policy.optBoolean("force", false)
            && compareVersions(CLIENT_VERSION, latest) < 0;
        // Hiding here also lifts a gate shown earlier once the policy no longer forces an upgrade.
        if (!forced) { root.setVisibility(View.GONE); return; }

        TextView version = (TextView) root.findViewWithTag("vgna_upgrade_version");
        TextView message = (TextView) root.findViewWithTag("vgna_upgrade_message");
        Button button = (Button) root.findViewWithTag("vgna_upgrade_button");
        version.setText("VGNA Client v" + latest);
        message.setText(policy.optString("message", "A newer VGNA Client build is required to continue."));
        // Only an https URL from the policy is used; any other scheme or an unparsable value falls
        // back to DEFAULT_UPGRADE_URL.
        final String upgradeUrl = safeHttpsUrl(policy.optString("upgrade_url", DEFAULT_UPGRADE_URL));
        button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The static activity is read at click time, so the browser intent starts from
            // whichever activity is attached then.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl))); }
            catch (Exception ignored) {}
        }});
        // Raised above the hub and HUD before it is shown and given focus.
        root.bringToFront();
        root.setVisibility(View.VISIBLE);
        root.requestFocus();
    }

    /**
     * Compares dotted versions one segment at a time as numbers, with missing segments counted as
     * 0, so "1.0" equals "1" and "1.10" is above "1.9"; it returns -1, 0 or 1.
     */
    static int compareVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        int max = Math.max(a.length, b.length);
        for (int i = 0; i < max; i++) {
            int x = i < a.length ? numericPart(a[i]) : 0;
            int y = i < b.length ? numericPart(b[i]) : 0;
            if (x < y) return -1;
            if (x > y) return 1;
        }
        return 0;
    }

    private static int numericPart(String value) {
        // Keeps a segment's leading digits, so "2rc1" gives 2; a segment that starts with a
        // non-digit becomes empty and fails to parse, and it counts as 0, as does one too large
        // for an int.
        try { return Integer.parseInt(value.replaceAll("[^0-9].*$", "")); }
        catch (Exception ignore) { return 0; }
    }

    private static String safeHttpsUrl(String value) {
        try {
            Uri uri = Uri.parse(value);
            if ("https".equalsIgnoreCase(uri.getScheme())) return value;
        } catch (Exception ignore) {}
        return DEFAULT_UPGRADE_URL;
    }

    private static TextView label(Activity owner, String text, int size, int color, boolean bold) {
        TextView view = new TextView(owner);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * The radius is in pixels; stroke is a color drawn 1 px wide, and 0 means no border, so fully
     * transparent black can never be a border.
     */
    static GradientDrawable rounded(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke != 0) drawable.setStroke(1, stroke);
        return drawable;
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel: 20 dp at
     * density 2.5 gives 50 px.
     */
    static int dp(Context owner, int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }

    /**
     * Bound to the library loaded in ensureReplayUi; nativeBind runs right after the load, and the
     * package-private methods can be called from elsewhere in this package.
     */
    private static native void nativeBind();
    static native void nativeExitReplay(boolean widget);
    static native void nativeSeekReplay(int seconds);
    static native int nativeReplayClockSeconds();
    static native void nativeReplayExtended(int expiresMs);
    private static native void nativeOpenSpectator(String matchId, String[] files,
                                                   int latest, int section, boolean live);
    private static native void nativeReturnHome();
}
