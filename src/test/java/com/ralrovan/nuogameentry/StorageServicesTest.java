/*
 * Robolectric tests of storage. They cover passwords sealed by NuoSecureStorePassword with
 * NuoKeyStore's key, expansion downloads by HttpDownloadTask from a local HttpServer, and
 * FileSystem's temp folder clean-up, data path and recursive deletion. Most tests first launch a
 * NuoActivityGame through start(), which clears the recorded engine calls. Errors the code is
 * expected to swallow are checked through the Crittercism stub's handled-exception list, by
 * comparing its size before and after a step.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import com.crittercism.app.Crittercism;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderCallback;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderCallback.ProgressInfo;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderCallback.State;
import com.ralrovan.nuogameentry.ExpansionDownloader.HttpDownloadTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** Issue 5, jobs 7-9: password store and its key, downloads, the file system. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNuoApplicationJNI.class)
public class StorageServicesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private NuoActivityGame activity;

    /**
     * Clears the recorded calls first, so the list holds only the calls made by this activity's
     * startup. setup() takes the activity through create, start and resume.
     */
    private void start() {
        ShadowNuoApplicationJNI.reset();
        activity = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
    }

    /**
     * That list only grows during a run, so tests compare a count taken before a step with the
     * count after it, never an absolute number.
     */
    private static int reported() {
        return Crittercism.getHandledExceptions().size();
    }

    /**
     * Writes the file's own name as its content and creates any missing parent folders. It
     * backdates the file so age-based clean-up can be tested; the assert fails if the file system
     * refuses the time.
     */
    private static File file(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes());
        assertTrue(f.setLastModified(modified));
        return f;
    }

    @Test
    public void passwordsAreStoredEncryptedAndReadBack() {
        start();
        assertTrue(NuoSecureStorePassword.set("main", "iv1", "s3cret-Pass"));
        SharedPreferences prefs = activity.getSharedPreferences("iv1", Context.MODE_PRIVATE);
        String stored = prefs.getString("main_value", null);
        // Base64 output read as Latin-1 maps each byte to one char. Any plain-text bytes in the
        // decoded value would therefore show up in this string.
        assertFalse(stored.contains("s3cret"));
        assertFalse(new String(Base64.decode(stored, 0), java.nio.charset.StandardCharsets.ISO_8859_1).contains("s3cret"));
        // Storing the same password again must give a different stored string, so equal plain
        // texts do not map to equal stored values.
        assertTrue(NuoSecureStorePassword.set("main", "iv1", "s3cret-Pass"));
        assertNotEquals(stored, prefs.getString("main_value", null));
        assertEquals("s3cret-Pass", NuoSecureStorePassword.get("main", "iv1"));

        // A name that was never set reads as "" and reports nothing. The next test shows the
        // contrast: a value that cannot be opened is reported.
        int before = reported();
        assertEquals("", NuoSecureStorePassword.get("other", "iv1"));
        assertEquals(before, reported());
        assertTrue(NuoSecureStorePassword.delete("main", "iv1"));
        assertFalse(prefs.contains("main_value"));
        assertEquals("", NuoSecureStorePassword.get("main", "iv1"));
    }

    @Test
    public void theKeyIsMadeOnceAndADamagedOneReplaced() {
        start();
        SharedPreferences keys = app.getSharedPreferences("NuoKeyStore", Context.MODE_PRIVATE);
        // The key made during start() is saved in the "NuoKeyStore" preferences as Base64. A valid
        // key must survive Validate unchanged.
        String key = keys.getString("key", null);
        NuoSecureStorePassword.set("main", "iv", "pw");
        NuoKeyStore.Validate(app);
        assertEquals(key, keys.getString("key", null));
        assertEquals("pw", NuoSecureStorePassword.get("main", "iv"));

        // commit() writes synchronously, so the following Validate sees the damaged value.
        keys.edit().putString("key", "damaged").commit();
        NuoKeyStore.Validate(app);
        String fresh = keys.getString("key", null);
        assertNotEquals(key, fresh);
        // 32 decoded bytes, that is a 256-bit key.
        assertEquals(32, Base64.decode(fresh, 0).length);
        // What the old key sealed no longer opens: reported, and read as nothing.
        int before = reported();
        assertEquals("", NuoSecureStorePassword.get("main", "iv"));
        assertEquals(before + 1, reported());
        // After the key is replaced, new writes are sealed with the fresh key and read back.
        assertTrue(NuoSecureStorePassword.set("main", "iv", "pw2"));
        assertEquals("pw2", NuoSecureStorePassword.get("main", "iv"));
    }

    @Test
    public void downloadsArriveThroughTheTmpFileOrFail() throws Exception {
        start();
        // 300000 bytes from a fixed seed of 5, so every run serves the same body.
        byte[] body = new byte[300_000];
        new Random(5).nextBytes(body);
        // Port 0 lets the OS pick a free loopback port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/pack.obb");
            // Only /pack.obb exists. Any other path gets 404 with a length of -1, which means no
            // body.
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) { if (found) out.write(body); }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File dir = new File(activity.getFilesDir(), "dl");
            File dst = new File(dir, "pack.obb"), tmp = new File(dir, "pack.obb.tmp");
            // The first array names the two files whose existence each callback snapshots; the
            // rest are the task's arguments (URL, folder, file name).
            List<Object[]> seen = download(new Object[] {tmp, dst}, base + "/pack.obb", dir.getPath(), "pack.obb");
            assertEquals(State.STATE_FETCHING_URL, seen.get(0)[0]);
            assertEquals(base + "/pack.obb", seen.get(0)[1]);
            // The expected order is FETCHING_URL carrying the URL, then progress updates, then
            // DONE. The entry just before DONE must report all 300000 of 300000 bytes.
            assertEquals(State.STATE_DONE, seen.get(seen.size() - 1)[0]);
            ProgressInfo last = (ProgressInfo) seen.get(seen.size() - 2)[1];
            assertEquals(body.length, last.mBytesDownloaded);
            assertEquals(body.length, last.mBytesPackageSize);
            for (Object[] s : seen.subList(1, seen.size() - 1)) {
                assertEquals(State.STATE_PROGRESS_UPDATE, s[0]);
                // While progress is reported, the bytes exist only in pack.obb.tmp. Once the
                // download ends, pack.obb holds the whole body and the tmp file is gone.
                assertEquals("tmp file written, destination not yet", List.of(true, false), List.of(s[2], s[3]));
            }
            assertArrayEquals(body, Files.readAllBytes(dst.toPath()));
            assertFalse(tmp.exists());

            seen = download(new Object[] {tmp, dst}, base + "/missing.obb", dir.getPath(), "missing.obb");
            // A 404 ends with INVALID_URL and leaves no file under the requested name.
            assertEquals(State.STATE_INVALID_URL, seen.get(seen.size() - 1)[0]);
            assertFalse(new File(dir, "missing.obb").exists());

            // With a URL but no folder or name, the task sends a single FAILED callback and no
            // FETCHING_URL before it.
            seen = download(new Object[] {tmp, dst}, base + "/pack.obb");
            assertEquals(1, seen.size());
            assertEquals(State.STATE_FAILED, seen.get(0)[0]);

            // An error without a message (no file name) is a failure too.
            seen = download(new Object[] {tmp, dst}, base + "/pack.obb", dir.getPath(), null);
            assertEquals(State.STATE_FAILED, seen.get(seen.size() - 1)[0]);

            // Cancelled while downloading: the wake lock is let go.
            HttpDownloadTask[] task = new HttpDownloadTask[1];
            // The one-slot array lets the lambda refer to the task built in the same statement.
            // cancel(false) does not interrupt, so the task has to notice the cancellation itself.
            task[0] = new HttpDownloadTask(activity, (state, data) -> { if (state == State.STATE_PROGRESS_UPDATE) task[0].cancel(false); });
            task[0].execute(base + "/pack.obb", dir.getPath(), "c.obb");
            // The newest wake lock that Robolectric saw is taken as the download task's own lock.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            // Polls for up to 400 × 25 ms = 10 s. It idles the main looper each round so the
            // callbacks posted there run.
            for (int i = 0; i < 400 && lock.isHeld(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(lock.isHeld());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Runs one task to its end: it waits up to 20 s on get(), then idles the main looper so
     * callbacks posted there arrive before it returns. Each entry holds the state, the data, and
     * whether files[0] and files[1] existed at that moment. The list is synchronized because
     * entries may be added off the test thread.
     */
    private List<Object[]> download(Object[] files, String... args) throws Exception {
        List<Object[]> seen = Collections.synchronizedList(new ArrayList<>());
        DownloaderCallback callback = (state, data) ->
                seen.add(new Object[] {state, data, ((File) files[0]).exists(), ((File) files[1]).exists()});
        HttpDownloadTask task = new HttpDownloadTask(activity, callback);
        task.execute(args);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return seen;
    }

    @Test
    public void fileSystemKeepsTheTempFolderTidyAndTheDataPath() throws Exception {
        // The files are made before start(), because the clean-up under test runs during the
        // activity's startup.
        File tmp = app.getExternalCacheDir();
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        // Files 4 days old are deleted and files 2 days old are kept, so the age limit lies
        // between 2 and 4 days.
        File stale = file(tmp, "1.0.vgr", now - 4 * day);
        File recent = file(tmp, "2.0.vgr", now - 2 * day);
        File emptied = file(tmp, "old/deep/3.0.vgr", now - 4 * day);
        File kept = file(tmp, "new/4.0.vgr", now);
        File data = new File(app.getFilesDir(), "Data");
        // Set before the activity exists, so startup must pick up the stored path.
        assertTrue(FileSystem.setDataPath(app, data));

        start();
        assertFalse(stale.exists());
        assertTrue(recent.exists());
        // That is tmp/old. Once its only file is deleted, the emptied folders old/deep and old are
        // removed too.
        assertFalse(emptied.getParentFile().getParentFile().exists());
        assertTrue(kept.exists());
        assertEquals(data.getPath(), FileSystem.getDataPath(activity));
        // The temp path is passed to the engine with a trailing slash.
        assertTrue(ShadowNuoApplicationJNI.calls().contains("mountDataPath(" + data.getPath() + "," + tmp.getAbsolutePath() + "/)"));

        FileSystem.deleteFileRecursive(tmp);
        assertFalse(tmp.exists());
        // onResume creates the temp folder again when it is missing.
        FileSystem.onResume(activity);
        assertTrue(tmp.isDirectory());
    }

    @Test
    public void deletingNeverFollowsASymlink() throws Exception {
        start();
        File data = new File(app.getFilesDir(), "Data");
        File pak = file(data, "sub/a.pak", System.currentTimeMillis());
        File keep = file(new File(app.getFilesDir(), "outside"), "keep.txt", System.currentTimeMillis());
        // A link inside the data folder points to a folder outside it that must survive.
        Path link = Files.createSymbolicLink(new File(data, "sub/link").toPath(), keep.getParentFile().toPath());
        int before = reported();

        FileSystem.deleteFileRecursive(data);
        assertFalse(pak.exists());
        assertTrue(keep.exists());
        assertTrue(Files.isSymbolicLink(link));
        // Deleting removes the real files but leaves both the link and its target untouched, and
        // it reports exactly one handled exception.
        assertEquals(before + 1, reported());
    }
}
