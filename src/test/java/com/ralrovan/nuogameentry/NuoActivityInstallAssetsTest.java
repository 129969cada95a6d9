package com.ralrovan.nuogameentry;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralrovan.nuogameentry.ExpansionDownloader.Receiver;
import com.ralrovan.nuogameentry.ExpansionDownloader.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The asset installer behind the licence: unpacking, install location, and the GOOGLE download. */
@RunWith(RobolectricTestRunner.class)
public class NuoActivityInstallAssetsTest {
    private Application app;
    private File files;

    /** A device with a second storage (a card) beside the primary one. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowTwoStorages extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The second volume is a sibling folder named card next to the primary files
            // directory.
            File primary = getExternalFilesDir(type);
            return new File[] { primary, new File(primary.getParentFile(), "card") };
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh storage volume for each test (Robolectric keeps its base folder between tests).
        ShadowEnvironment.addExternalDir("sd" + System.nanoTime());
        files = app.getExternalFilesDir(null);
        // Registers block counts for the volume so the installer's free-space check has figures to
        // read.
        ShadowStatFs.registerStats(files.getParentFile(), 1000000, 1000000, 1000000);
    }

    // The installer as the launcher starts it, then put behind the licence.
    private NuoActivityInstallAssets installer() {
        NuoActivityLauncher l = NuoActivityLauncherFlowTest.launch(null, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        // The launcher, with both permissions granted and a passing licence, starts the installer.
        // Its intent is then used to build the installer as the chain would.
        l.onLicenseCheck(true);
        Intent intent = shadowOf(l).getNextStartedActivityForResult().intent;
        NuoActivityInstallAssets a = Robolectric.buildActivity(NuoActivityInstallAssets.class, intent).setup().get();
        a.onLicenseCheck(true);
        return a;
    }

    private static void zip(File to, Object... namesAndBytes) throws Exception {
        to.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(to))) {
            // Entries come in name and bytes pairs, so an odd count of arguments would run past
            // the end of the array.
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                z.write((byte[]) namesAndBytes[i + 1]);
                z.closeEntry();
            }
        }
    }

    private void placeAssets() throws Exception {
        zip(FileSystem.getExpansionFileFullPath(app), "Data/big.bin", new byte[1 << 20],
                "maps/a.txt", "a".getBytes(), "../outside.txt", "x".getBytes());
        File apk = new File(app.getCacheDir(), "app.apk");
        zip(apk, "assets/Data/apk.txt", "b".getBytes(), "classes.dex", "c".getBytes());
        // Pointing sourceDir at the fake APK makes the installer read its assets from there.
        app.getApplicationInfo().sourceDir = apk.getPath();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 1500 rounds of a 20 ms sleep plus 100 ms of looper time, so a condition never met
        // fails after roughly 30 s of real time.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean latestTitleIs(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
    }

    private void assertInstalledInto(File data, Activity a) {
        waitFor(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
        assertEquals(data.getPath(), FileSystem.getDataPath(app));
        // Expansion entries keep their paths under the data folder, while APK entries lose their
        // assets/Data/ prefix.
        assertEquals(1 << 20, new File(data, "Data/big.bin").length());
        assertTrue(new File(data, "maps/a.txt").isFile());
        assertTrue(new File(data, "apk.txt").isFile());
        // The entry that climbs out is not written beside the data folder.
        assertFalse(new File(data.getParentFile(), "outside.txt").exists());
        // The installed revision is stored in the default preferences.
        assertEquals(147219, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(NuoActivityInstallAssets.PREFERENCE_ASSET_REVISION, 0));
    }

    @Test
    public void unpacksExpansionAndApkAssetsIntoTheOnlyLocation() throws Exception {
        placeAssets();
        assertInstalledInto(new File(files, "Data"), installer());
    }

    @Test
    @Config(shadows = ShadowTwoStorages.class)
    public void asksWhichLocationWhenThereAreSeveral() throws Exception {
        placeAssets();
        NuoActivityInstallAssets a = installer();
        String title = a.getString(R.string.installer_dialog_select_install_location) + ": 11 "
                + a.getString(R.string.installer_mb_required);
        waitFor(() -> latestTitleIs(title));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With several locations on offer, the install button stays disabled until one is chosen.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Item 1 is the card volume added by ShadowTwoStorages.
        shadowOf(d).clickOnItem(1);
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstalledInto(new File(new File(files.getParentFile(), "card"), "Data"), a);
    }

    @Test
    public void withoutAssetsTheGoogleDownloadEndsUnlicensedAndQuitFinishesWithZero() {
        // The system's part: the download service, bound when the client connects.
        ServiceController<Service> service = Robolectric.buildService(Service.class).create();
        // Binding to the download service component hands back the service's own binder, so the
        // client talks to the real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class),
                service.get().onBind(null));
        NuoActivityInstallAssets a = installer();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Service.class.getName(), started.getComponent().getClassName());
        // A started service is not run on its own here, so the test delivers the start command
        // itself.
        service.withIntent(started).startCommand(0, 1);

        String failure = app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed);
        waitFor(() -> latestTitleIs(failure));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_quit), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(a).getResultIntent() != null);
        // Quitting after the failed download gives result code 0 with a result intent set.
        assertEquals(0, shadowOf(a).getResultCode());
    }

    @Test
    public void downloaderAlarmRestartsTheService() throws Exception {
        // The downloader's alarm receiver starts the download service again.
        new Receiver().onReceive(app, new Intent());
        assertEquals(Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
