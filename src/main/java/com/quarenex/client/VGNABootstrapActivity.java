/*
 * Runs a one-time setup screen that makes sure a single large expansion file sits in the app's OBB
 * directory with the expected size and SHA-256 digest, then hands off to a launcher activity.
 * onCreate builds the views in code and calls begin, which runs the check, download and verify
 * sequence on one background thread. Every UI change goes back to the main-thread Handler through
 * launchGame, updateDownload, showChecking or showError. Downloaded bytes land in a .part file
 * that a later pass resumes with an HTTP Range request. The running flag allows one pass at a
 * time, and the leaving flag stops the download loop and makes pending UI posts return without
 * touching views.
 */
package com.quarenex.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VGNABootstrapActivity extends Activity {
    private static final String OBB_NAME = "main.147219.net.vgna.client.obb";
    private static final String OBB_URL = "https://files.example/android/main.147219.net.vgna.client.obb";
    private static final String OBB_SHA256 = "0b6e23e46d0fd359011addc2984b533d0ca9acf51a59ebda5105d756f4d795fb";
    /**
     * Exact byte length of the expansion file; it bounds the resume offset, scales every progress
     * figure and forms half of the verified marker.
     */
    private static final long OBB_SIZE = 2145040930L;
    /**
     * Headroom of 128 MiB that must be free beyond the bytes still to download before a download
     * is attempted.
     */
    private static final long FREE_SPACE_MARGIN = 128L * 1024L * 1024L;
    private static final String PREFS = "vgna_bootstrap";
    /**
     * Key for the "hash:size" marker written after a successful verification, so later launches
     * can skip rehashing roughly 2 GB.
     */
    private static final String VERIFIED = "verified_obb";

    /**
     * Views are only touched inside runnables posted to this handler, never directly from the
     * worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs the hashing and downloading; onDestroy shuts it down with interrupts.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Set by begin with compareAndSet and cleared in the worker's finally block, so Retry taps
     * during a pass are ignored.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Volatile because the main thread sets it while the worker polls it between reads.
     */
    private volatile boolean leaving = false;

    private TextView title;
    private TextView detail;
    private TextView speed;
    private ProgressBar progress;
    private Button retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which buildUi calls, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildUi();
        // begin writes to the views, so buildUi must come first.
        begin();
    }

    @Override
    protected void onDestroy() {
        // Set before shutdownNow so the read loop exits at its next chunk and queued UI posts skip
        // the views of a destroyed activity.
        leaving = true;
        work.shutdownNow();
        super.onDestroy();
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(6, 9, 15));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(32), dp(28), dp(32), dp(26));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.rgb(17, 23, 35));
        cardBg.setCornerRadius(dp(15));
        cardBg.setStroke(dp(1), Color.rgb(48, 60, 82));
        card.setBackground(cardBg);

        TextView brand = label("VGNA CLIENT", 13, Color.rgb(210, 31, 39), true);
        brand.setGravity(Gravity.CENTER);
        card.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(28)));

        title = label("Preparing Vainglory game data", 25, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
        titleLp.topMargin = dp(2);
        card.addView(title, titleLp);

        detail = label("Checking game files…", 15, Color.rgb(220, 224, 232), false);
        detail.setGravity(Gravity.CENTER);
        card.addView(detail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(34)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A 0 to 1000 scale lets a 2 GB file move in tenth-of-a-percent steps; updateDownload maps
        // bytes onto it.
        progress.setMax(1000);
        progress.setProgress(0);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(18));
        progressLp.topMargin = dp(12);
        card.addView(progress, progressLp);

        speed = label("", 13, Color.rgb(159, 171, 193), false);
        speed.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams speedLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(31));
        speedLp.topMargin = dp(5);
        card.addView(speed, speedLp);

        TextView note = label("First-time setup downloads about 2 GB. Keep VGNA Client open. If the connection is interrupted, the download resumes where it stopped.", 13, Color.rgb(176, 183, 198), false);
        note.setGravity(Gravity.CENTER);
        note.setLineSpacing(0, 1.08f);
        LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(57));
        noteLp.topMargin = dp(7);
        card.addView(note, noteLp);

        retry = new Button(this);
        retry.setText("Retry");
        retry.setAllCaps(false);
        retry.setTextColor(Color.WHITE);
        retry.setTextSize(14);
        retry.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        GradientDrawable retryBg = new GradientDrawable();
        retryBg.setColor(Color.rgb(153, 13, 18));
        retryBg.setCornerRadius(dp(8));
        retry.setBackground(retryBg);
        // Hidden until showError reveals it; clicking calls begin, which the running flag guards.
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { begin(); }
        });
        LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(dp(140), dp(42));
        retryLp.topMargin = dp(8);
        card.addView(retry, retryLp);

        // Caps the card at 620 dp and leaves 24 dp on each side of narrow screens, so a 360 dp
        // wide display gives a 312 dp card.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                Math.min(dp(620), getResources().getDisplayMetrics().widthPixels - dp(48)),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        root.addView(card, cardLp);
        setContentView(root);
    }

    private void begin() {
        // Returns silently if a pass is already running, for example on a double tap of Retry.
        if (!running.compareAndSet(false, true)) return;
        retry.setVisibility(View.GONE);
        progress.setIndeterminate(true);
        title.setText("Preparing Vainglory game data");
        detail.setText("Checking game files…");
        speed.setText("");

        work.execute(new Runnable() {
            @Override public void run() {
                try {
                    File dir = getObbDir();
                    // The code treats a null OBB directory as storage being unavailable.
                    if (dir == null) throw new Exception("Game storage is unavailable.");
                    if (!dir.exists() && !dir.mkdirs()) throw new Exception("Game storage could not be created.");
                    File obb = new File(dir, OBB_NAME);
                    File part = new File(dir, OBB_NAME + ".part");
                    // Fast path: a file of the right length plus the stored marker skips the long
                    // hash.
                    if (isVerified(obb)) { launchGame(); return; }
                    // The right length without a marker means hashing once and recording the
                    // marker on a match; a mismatch falls through and the file is replaced.
                    if (obb.isFile() && obb.length() == OBB_SIZE) {
                        showChecking("Verifying existing game data…");
                        if (OBB_SHA256.equals(sha256(obb))) { rememberVerified(obb); launchGame(); return; }
                    }
                    // A wrong-size or mismatched final file is removed so that only a verified
                    // .part can become the result.
                    if (obb.exists() && !obb.delete()) throw new Exception("Old game data could not be replaced.");
                    // A part longer than the expected size cannot be resumed, so it is reset and
                    // the download starts at zero.
                    if (part.length() > OBB_SIZE && !part.delete()) throw new Exception("Incomplete game data could not be reset.");
                    // With 1073741824 bytes already in the part, 1071299106 remain; adding the
                    // margin requires 1205516834 free bytes, which human shows as "1.1 GB".
                    long remaining = OBB_SIZE - Math.max(0L, part.length());
                    long freeAfter = availableBytes(dir);
                    if (freeAfter < remaining + FREE_SPACE_MARGIN) {
                        throw new Exception("Not enough storage. Free at least " + human(remaining + FREE_SPACE_MARGIN) + " and retry.");
                    }
                    // Storage is checked before the network, so a full disk is reported even while
                    // offline.
                    if (!hasNetwork()) throw new Exception("No internet connection. Connect and retry.");
                    // download can return normally at end of stream with a short file; the length
                    // test below decides what happens next.
                    download(part);
                    showChecking("Verifying downloaded game data…");
                    // Length and hash must both match before the part becomes the final file. A part
                    // cut short is kept for Retry to resume; a full one that does not hash right is
                    // discarded.
                    if (part.length() == OBB_SIZE && OBB_SHA256.equals(sha256(part))) {
                        if (obb.exists() && !obb.delete()) throw new Exception("Old game data could not be replaced.");
                        if (!part.renameTo(obb)) throw new Exception("Downloaded game data could not be finalized.");
                        rememberVerified(obb);
                        launchGame();
                    } else if (part.length() < OBB_SIZE) {
                        throw new Exception("The download stopped early. Tap Retry to resume.");
                    } else {
                        if (part.exists() && !part.delete()) throw new Exception("The download did not verify and could not be reset.");
                        throw new Exception("The download did not verify and was reset. Tap Retry.");
                    }
                } catch (Exception ex) {
                    // Exception messages here are user-facing text; a null message gets a generic
                    // one.
                    showError(ex.getMessage() == null ? "Download failed. Please retry." : ex.getMessage());
                } finally {
                    // Cleared in finally so Retry works after any outcome, including a thrown
                    // error.
                    running.set(false);
                }
            }
        });
    }

    private void download(File part) throws Exception {
        // The resume offset is simply the current size of the part file.
        long offset = part.isFile() ? part.length() : 0L;
        HttpURLConnection c = (HttpURLConnection) new URL(OBB_URL).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        // Identity encoding keeps byte counts and Range offsets aligned with the file's own bytes
        // rather than a compressed stream.
        c.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        int code = c.getResponseCode();
        // A 416 with the offset equal to the full size means the part already holds every byte;
        // the caller then verifies it.
        if (code == 416 && offset == OBB_SIZE) { c.disconnect(); return; }
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            c.disconnect();
            throw new Exception("Download server returned HTTP " + code + ".");
        }
        // A 206 must start exactly at the offset, so offset 1000 expects a header beginning "bytes
        // 1000-"; anything else would write bytes at the wrong position.
        if (offset > 0 && code == HttpURLConnection.HTTP_PARTIAL) {
            String range = c.getHeaderField("Content-Range");
            String expectedStart = "bytes " + offset + "-";
            if (range == null || !range.startsWith(expectedStart)) {
                c.disconnect();
                throw new Exception("Download server returned an invalid resume range.");
            }
        }
        // A full response to a range request means the file starts over.
        if (offset > 0 && code != HttpURLConnection.HTTP_PARTIAL) offset = 0L;
        RandomAccessFile out = new RandomAccessFile(part, "rw");
        // Truncating on a fresh start drops stale bytes that would otherwise trail past the new
        // data.
        if (offset == 0L) out.setLength(0L);
        out.seek(offset);
        InputStream in = c.getInputStream();
        byte[] buffer = new byte[128 * 1024];
        // Counting from the offset makes progress and the size guard cover the whole file, not
        // just this response.
        long downloaded = offset;
        long lastUi = 0L;
        long speedWindowStart = System.nanoTime();
        // The speed window starts at the resumed size, so bytes from earlier runs do not inflate
        // the measured speed.
        long speedWindowBytes = downloaded;
        try {
            while (!leaving) {
                int n = in.read(buffer);
                if (n < 0) break;
                if (n == 0) continue;
                out.write(buffer, 0, n);
                downloaded += n;
                long nowNs = System.nanoTime();
                // Throttles UI posts to at most one every 250 ms.
                if (nowNs - lastUi >= 250000000L) {
                    // The 1 ms floor prevents division by zero; 6 MB received over a 2.0 s window
                    // reports 3 MB/s.
                    double windowSeconds = Math.max(0.001, (nowNs - speedWindowStart) / 1000000000.0);
                    double bytesPerSecond = (downloaded - speedWindowBytes) / windowSeconds;
                    updateDownload(downloaded, bytesPerSecond);
                    // Restart the speed measurement window every two seconds.
                    if (windowSeconds >= 2.0) {
                        speedWindowStart = nowNs;
                        speedWindowBytes = downloaded;
                    }
                    lastUi = nowNs;
                }
                // Stops a stream longer than expected; the oversized part is then reset on the
                // next pass.
                if (downloaded > OBB_SIZE) throw new Exception("Download exceeded the expected size.");
            }
            // Throwing stops the caller from verifying a partial file; showError then returns
            // early because leaving is set.
            if (leaving) throw new InterruptedException("Download paused.");
            // Flushes the written bytes to storage before the caller hashes and renames the file.
            out.getFD().sync();
        } finally {
            try { in.close(); } catch (Exception ignored) {}
            try { out.close(); } catch (Exception ignored) {}
            c.disconnect();
        }
        // A speed of 0 makes updateDownload show "Finalizing download…" with the final byte count.
        updateDownload(downloaded, 0);
    }

    private boolean isVerified(File obb) {
        // The length check comes first, so a replaced or truncated file never counts as verified
        // even when the marker is present.
        if (!obb.isFile() || obb.length() != OBB_SIZE) return false;
        // The marker joins hash and size, so changing either constant makes older markers stop
        // matching.
        String marker = OBB_SHA256 + ":" + OBB_SIZE;
        return marker.equals(getSharedPreferences(PREFS, MODE_PRIVATE).getString(VERIFIED, ""));
    }

    private void rememberVerified(File obb) {
        if (!obb.isFile() || obb.length() != OBB_SIZE) return;
        // commit writes synchronously; callers reach this on the worker thread.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(VERIFIED, OBB_SHA256 + ":" + OBB_SIZE).commit();
    }

    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(file);
        // Reads in 1 MiB chunks, skipping zero-length reads, until end of file.
        byte[] buffer = new byte[1024 * 1024];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) if (n > 0) digest.update(buffer, 0, n);
        } finally { in.close(); }
        StringBuilder out = new StringBuilder(64);
        // Lowercase two-digit hex per byte, matching the case-sensitive equals against OBB_SHA256.
        for (byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    private void launchGame() {
        main.post(new Runnable() {
            @Override public void run() {
                // Does nothing once the activity is finishing or destroyed.
                if (leaving) return;
                title.setText("Game data ready");
                detail.setText("Opening VGNA Client…");
                progress.setIndeterminate(false);
                progress.setProgress(1000);
                speed.setText("");
                // The 350 ms delay keeps the "ready" state visible before the handoff.
                main.postDelayed(new Runnable() {
                    @Override public void run() {
                        try {
                            // The launcher is resolved by name at run time; if that fails, the
                            // error screen offers Retry, whose next pass takes the verified fast
                            // path.
                            Class<?> launcher = Class.forName("com.ralrovan.nuogameentry.NuoActivityLauncher");
                            Intent intent = new Intent(VGNABootstrapActivity.this, launcher);
                            // Forwards any data URI that started this activity to the launcher.
                            Uri data = getIntent() == null ? null : getIntent().getData();
                            if (data != null) intent.setData(data);
                            startActivity(intent);
                            // Set before finish so posts still queued do not touch the views.
                            leaving = true;
                            finish();
                        } catch (Exception ex) {
                            showError("VGNA Client could not be opened.");
                        }
                    }
                }, 350L);
            }
        });
    }

    private void updateDownload(final long current, final double bytesPerSecond) {
        main.post(new Runnable() {
            @Override public void run() {
                if (leaving) return;
                progress.setIndeterminate(false);
                // Halfway, at 1072520465 bytes, this gives 500 of 1000 and pct gives 50; the
                // products stay far below long overflow.
                progress.setProgress((int) Math.min(1000L, (current * 1000L) / OBB_SIZE));
                int pct = (int) Math.min(100L, (current * 100L) / OBB_SIZE);
                detail.setText("Downloading game data  •  " + pct + "%  •  " + human(current) + " / " + human(OBB_SIZE));
                if (bytesPerSecond > 1.0) {
                    // With 1072520465 bytes left at 4194304 B/s the estimate is 256 s, which
                    // duration shows as "4 min".
                    long remaining = (long) Math.ceil((OBB_SIZE - current) / bytesPerSecond);
                    speed.setText(human((long) bytesPerSecond) + "/s  •  about " + duration(remaining) + " remaining");
                } else {
                    speed.setText("Finalizing download…");
                }
            }
        });
    }

    private void showChecking(final String message) {
        main.post(new Runnable() {
            @Override public void run() {
                if (leaving) return;
                // Indeterminate because hashing reports no byte progress.
                progress.setIndeterminate(true);
                detail.setText(message);
                speed.setText("");
            }
        });
    }

    private void showError(final String message) {
        main.post(new Runnable() {
            @Override public void run() {
                if (leaving) return;
                title.setText("Game data setup paused");
                detail.setText(message);
                // The same text appears for every error, including ones raised before any
                // download.
                speed.setText("Your completed download progress has been saved.");
                progress.setIndeterminate(false);
                retry.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns false when there is no connectivity service or no connected active network.
     */
    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private static long availableBytes(File dir) {
        // Bytes available to this app on the volume that holds the directory.
        return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
    }

    /**
     * Divides by 1024 until the value drops below 1024 or reaches GB; the full size 2145040930
     * gives 1.998, shown as "2.0 GB".
     */
    private static String human(long bytes) {
        String[] units = new String[] { "B", "KB", "MB", "GB" };
        double value = bytes;
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) { value /= 1024.0; unit++; }
        // Whole numbers for plain bytes and for values of 100 or more, such as "150 MB"; one
        // decimal otherwise.
        if (value >= 100.0 || unit == 0) return String.format(Locale.US, "%.0f %s", value, units[unit]);
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Negative inputs clamp to zero; under a minute is shown in seconds.
     */
    private static String duration(long seconds) {
        seconds = Math.max(0, seconds);
        if (seconds < 60) return seconds + " sec";
        // Rounds to the nearest minute: 89 s gives 1 min, 90 s gives 2 min, and 3725 s gives 62
        // minutes, shown as "1h 02m".
        long minutes = (seconds + 30) / 60;
        if (minutes < 60) return minutes + " min";
        return String.format(Locale.US, "%dh %02dm", minutes / 60, minutes % 60);
    }

    private TextView label(String value, int sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return v;
    }

    private int dp(int value) {
        // Rounds to whole pixels; at density 2.75, dp(15) is 41.25 and returns 41.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
