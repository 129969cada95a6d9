/*
 * Builds the draggable bar shown over a replay or a live match, and drives its clock and buttons
 * through VGNAOverlay's native calls. The bar shows a LIVE or REPLAY badge, the match id and
 * section, a clock, buttons that seek ten seconds either way and an exit button. A main-thread
 * tick refreshes the clock every second from construction until dispose removes it, so whoever
 * takes the bar down must call dispose. The owner places the bar with initialLayoutParams and may
 * then call restorePosition once it sits in a FrameLayout. Dragging moves the bar by changing its
 * margins, clamped to the parent, and stores them when the finger lifts.
 */
package com.quarenex.client;

import static com.quarenex.client.VGNAOverlay.dp;
import static com.quarenex.client.VGNAReplayHub.label;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The bar shown over a replay or live match: mode, match, clock, seek and exit. The player can drag
 * it; where it was left is kept for the next one.
 */
final class VGNAReplayHUD extends LinearLayout {
    /**
     * These are the shared-preferences file and keys for the last left and top margins, in pixels.
     * KEY_X is only ever written together with KEY_Y, so its presence alone marks a saved
     * position.
     */
    private static final String PREFS = "vgna_replay_hud";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final long TICK_MILLIS = 1000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView clock;
    /**
     * These hold the finger's raw screen position and the bar's margins at ACTION_DOWN. Each move
     * adds the finger's travel since then to these margins.
     */
    private float downX;
    private float downY;
    private int startX;
    private int startY;

    /** Each run reposts itself until dispose removes it. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            int seconds = 0;
            // If the native library is not loaded, the clock shows 0:00 instead of failing. A
            // negative value is also clamped to 0.
            try { seconds = Math.max(0, VGNAOverlay.nativeReplayClockSeconds()); }
            catch (UnsatisfiedLinkError ignored) {}
            // The clock shows minutes and zero-padded seconds; for example, 125 seconds gives
            // 2:05.
            clock.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            main.postDelayed(this, TICK_MILLIS);
        }
    };

    VGNAReplayHUD(Activity owner, int latestSection, boolean live, String matchId) {
        super(owner);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(owner, 12), dp(owner, 8), dp(owner, 12), dp(owner, 8));
        setBackground(VGNAOverlay.rounded(Color.argb(215, 14, 19, 36), dp(owner, 12), 0));

        TextView badge = label(owner, live ? "LIVE" : "REPLAY", 13, Color.WHITE, true);
        badge.setPadding(dp(owner, 8), dp(owner, 2), dp(owner, 8), dp(owner, 2));
        badge.setBackground(VGNAOverlay.rounded(live ? Color.rgb(210, 31, 39) : Color.rgb(20, 122, 250), dp(owner, 6), 0));
        addView(badge);
        addView(label(owner, matchId + "  •  section " + latestSection, 13, Color.rgb(194, 207, 240), false),
            spaced());
        clock = label(owner, "0:00", 15, Color.WHITE, true);
        addView(clock, spaced());
        addView(button("−10s", new View.OnClickListener() {
            @Override public void onClick(View v) { seek(-10); }
        }), spaced());
        addView(button("+10s", new View.OnClickListener() {
            @Override public void onClick(View v) { seek(10); }
        }), spaced());
        addView(button("Exit", new View.OnClickListener() {
            @Override public void onClick(View v) {
                try { VGNAOverlay.nativeExitReplay(true); } catch (UnsatisfiedLinkError ignored) {}
            }
        }), spaced());
        // The first run fills the clock at once and starts the repeating post. From here on, one
        // tick stays pending until dispose.
        tick.run();
    }

    FrameLayout.LayoutParams initialLayoutParams(FrameLayout root) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.LEFT);
        // Top-left gravity is what lets moveTo treat these margins as the bar's x and y.
        lp.leftMargin = dp(getContext(), 16);
        lp.topMargin = dp(getContext(), 16);
        return lp;
    }

    /** Moves the HUD to where the player last left one, if anywhere. */
    void restorePosition(FrameLayout root) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // If nothing is saved yet, the initial margins stay. Saved margins pass through moveTo's
        // clamp, so a position saved on a larger screen still lands inside this root.
        if (!prefs.contains(KEY_X)) return;
        moveTo(root, prefs.getInt(KEY_X, 0), prefs.getInt(KEY_Y, 0));
    }

    void dispose() {
        main.removeCallbacks(tick);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dragging works through FrameLayout margins, so under any other parent the touch gets the
        // default handling.
        if (!(getParent() instanceof FrameLayout)) return super.onTouchEvent(event);
        FrameLayout root = (FrameLayout) getParent();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, since the view itself moves under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = lp.leftMargin;
                startY = lp.topMargin;
                // Returning true on DOWN claims the gesture, so the MOVE and UP events that follow
                // come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // For example, margins 16,16 with the finger down at 500,300 and now at 620,280
                // give 136,-4, which moveTo clamps to 136,0.
                moveTo(root, startX + Math.round(event.getRawX() - downX),
                    startY + Math.round(event.getRawY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The margins are saved on both lift and cancel, and apply writes them in the
                // background. A tap without movement stores the unchanged margins.
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_X, lp.leftMargin).putInt(KEY_Y, lp.topMargin).apply();
                return true;
            default:
                return true;
        }
    }

    /**
     * Places the bar at x,y in pixels so that it stays fully inside root: each margin is at most
     * the root size minus the bar size, and at least 0. If the bar is larger than the root, the
     * negative limit is raised to 0, so the bar sticks to the top-left edge.
     */
    private void moveTo(FrameLayout root, int x, int y) {
        // Not laid out yet right after being added: its wrapped size is measured here.
        if (getWidth() == 0)
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Before the first layout the measured size stands in for the real size, which is still 0.
        int width = getWidth() != 0 ? getWidth() : getMeasuredWidth();
        int height = getHeight() != 0 ? getHeight() : getMeasuredHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // Gravity is set to top-left here as well, so the margins always count from that corner.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = Math.max(0, Math.min(x, root.getWidth() - width));
        lp.topMargin = Math.max(0, Math.min(y, root.getHeight() - height));
        setLayoutParams(lp);
    }

    /**
     * The value is relative to the current position: -10 or +10 from the buttons. If the native
     * code is missing, the press does nothing.
     */
    private void seek(int seconds) {
        try { VGNAOverlay.nativeSeekReplay(seconds); } catch (UnsatisfiedLinkError ignored) {}
    }

    private Button button(String text, View.OnClickListener click) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        // Both minimum widths, TextView's and View's, are cleared so the button wraps its short
        // label.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(getContext(), 10), dp(getContext(), 4), dp(getContext(), 10), dp(getContext(), 4));
        button.setBackground(VGNAOverlay.rounded(Color.rgb(40, 48, 74), dp(getContext(), 6), 0));
        button.setOnClickListener(click);
        return button;
    }

    /**
     * Every child after the badge gets an 8dp gap on its left.
     */
    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(getContext(), 8);
        return lp;
    }
}
