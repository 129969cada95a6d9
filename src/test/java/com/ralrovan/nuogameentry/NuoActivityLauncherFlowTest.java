/*
 * Walks the launcher through its steps after the licence passes. First the required permission is
 * explained and requested, then the optional one. Next the asset installer runs, then the game
 * starts with any deep link. The launch helper is shared with the installer test. Dialogs are
 * found as the latest AlertDialog shown, and after each click the main looper is idled so the
 * launcher's next step has run.
 */
package com.ralrovan.nuogameentry;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher behind the licence: permissions, then assets, then the game. */
@RunWith(RobolectricTestRunner.class)
public class NuoActivityLauncherFlowTest {
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    // The launcher as the bootstrap opens it; the device grants the normal permissions at install.
    static NuoActivityLauncher launch(Uri data, String... granted) {
        // Normal permissions are granted first, as a device would do at install, so only the
        // permissions passed in decide the dangerous ones.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // Opening with ACTION_VIEW and the given data is how a deep link reaches the launcher.
        return Robolectric.buildActivity(NuoActivityLauncher.class, new Intent(Intent.ACTION_VIEW, data)).setup().get();
    }

    private static AlertDialog dialog(Activity a, int title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(title), shadowOf(d).getTitle().toString());
        return d;
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.PermissionsRequest asked(Activity a, int code, String... permissions) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        assertArrayEquals(permissions, r.requestedPermissions);
        return r;
    }

    @Test
    public void requiredThenOptionalPermissionsThenAssets() {
        NuoActivityLauncher l = launch(null);
        l.onLicenseCheck(true);
        click(dialog(l, R.string.launcher_permissions_required_title), AlertDialog.BUTTON_POSITIVE);
        // Request code 1 is used for the required permission.
        asked(l, 1, WRITE_EXTERNAL_STORAGE);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        l.onRequestPermissionsResult(1, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { G });
        click(dialog(l, R.string.launcher_permissions_optional_title), AlertDialog.BUTTON_POSITIVE);
        // Request code 2 is used for the optional permission.
        asked(l, 2, RECORD_AUDIO);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        l.onRequestPermissionsResult(2, new String[] { RECORD_AUDIO }, new int[] { G });
        ShadowActivity.IntentForResult next = shadowOf(l).getNextStartedActivityForResult();
        assertEquals(NuoActivityInstallAssets.class.getName(), next.intent.getComponent().getClassName());
        // Request code 1 here is an activity request, separate from the permission request that
        // used the same number.
        assertEquals(1, next.requestCode);
    }

    @Test
    public void requiredPermissionDeniedIsAskedAgainThenSettingsOrQuitOnceDeniedForGood() {
        NuoActivityLauncher l = launch(null, RECORD_AUDIO);
        l.onLicenseCheck(true);
        click(dialog(l, R.string.launcher_permissions_required_title), AlertDialog.BUTTON_POSITIVE);

        // Denied while the system still offers a rationale: the explanation comes again.
        shadowOf(l.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        l.onRequestPermissionsResult(1, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { D });
        // While the system still offers a rationale, a denial shows the explanation again instead
        // of giving up.
        click(dialog(l, R.string.launcher_permissions_required_title), AlertDialog.BUTTON_POSITIVE);

        // Denied for good: only settings or quit.
        shadowOf(l.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        l.onRequestPermissionsResult(1, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { D });
        AlertDialog d = dialog(l, R.string.launcher_permissions_required_denied);
        // With no rationale left, the dialog cannot be cancelled, so the user must either open
        // settings or quit.
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(l.getString(R.string.dialog_quit), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(l).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Settings open as request 4, and the launcher stays open to wait for the result.
        assertEquals(4, settings.requestCode);
        assertFalse(l.isFinishing());
    }

    @Test
    public void optionalPermissionDeniedForGoodIsNotedAndTheAssetsFollow() {
        NuoActivityLauncher l = launch(null, WRITE_EXTERNAL_STORAGE);
        l.onLicenseCheck(true);
        click(dialog(l, R.string.launcher_permissions_optional_title), AlertDialog.BUTTON_POSITIVE);
        asked(l, 2, RECORD_AUDIO);
        // An interrupted request brings no results: nothing was granted.
        assertFalse(NuoRuntimePermissions.checkPermissionsResult(new String[] { RECORD_AUDIO }, new int[0]));

        // The microphone as a device knows it: a dangerous permission of its group.
        PermissionInfo mic = new PermissionInfo();
        mic.name = RECORD_AUDIO;
        mic.group = "android.permission-group.MICROPHONE";
        mic.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = mic.group;
        // The permission and its group are made known to the package manager before the denial is
        // handled.
        shadowOf(l.getPackageManager()).addPermissionInfo(mic);
        shadowOf(l.getPackageManager()).addPermissionGroupInfo(group);
        l.onRequestPermissionsResult(2, new String[] { RECORD_AUDIO }, new int[] { D });
        AlertDialog d = dialog(l, R.string.launcher_permissions_optionals_denied_title);
        assertFalse(shadowOf(d).isCancelable());
        click(d, AlertDialog.BUTTON_POSITIVE);
        // After the user accepts the denial notice the launcher moves on to the installer (request
        // 1) without the microphone.
        assertEquals(1, shadowOf(l).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void installedAssetsStartTheGameWithTheDeeplinkAndItsExitClosesTheLauncher() {
        Uri link = Uri.parse("vgna://match/42");
        NuoActivityLauncher l = launch(link, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        l.onLicenseCheck(true);
        ShadowActivity.IntentForResult installer = shadowOf(l).getNextStartedActivityForResult();
        assertEquals(1, installer.requestCode);

        shadowOf(l).receiveResult(installer.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult game = shadowOf(l).getNextStartedActivityForResult();
        assertEquals(NuoActivityGame.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(2, game.requestCode);
        // The link reaches the game as a string extra, and the game uses request code 2.
        assertEquals(link.toString(), game.intent.getStringExtra("deeplink"));

        shadowOf(l).receiveResult(game.intent, Activity.RESULT_OK, null);
        // A plain RESULT_OK from the game leaves the launcher open. Only the other code pinned
        // here closes it.
        assertFalse(l.isFinishing());
        shadowOf(l).receiveResult(game.intent, 24534, null);
        assertTrue(l.isFinishing());
    }

    @Test
    public void currentAssetsWithoutReachableDataOfferOnlyQuit() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(NuoActivityLauncher.PREFERENCE_ASSET_REVISION, 147219).commit();
        NuoActivityLauncher l = launch(null, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        l.onLicenseCheck(true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(l.getString(R.string.launcher_game_data_not_found), shadowOf(d).getMessage().toString());
        // No activity is started. The launcher only reports the missing data, and its one button
        // finishes it.
        assertTrue(shadowOf(l).getNextStartedActivityForResult() == null);
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(l.isFinishing());
    }
}
