/*
 * Drives the storage permission module as a page and the runtime would, on a Robolectric device
 * built by HostExample. The tests cover checking all-files access, opening the system access
 * screen and feeding its result back, and the runtime-permission path taken when SDK_INT is forced
 * below Android 11. Each test gets a fresh host and module from loadModule, and answers collects
 * whatever the module hands its callback, so an empty list means the callback has not run yet.
 */
package com.ralsario.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Build;
import android.provider.Settings;

import con.fddh.aiall.HostExample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionModuleTest {
    private Activity host;
    private permissionModule module;
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void loadModule() {
        // startHost leaves the all-files app op at MODE_DEFAULT, so every test starts with access
        // not allowed.
        host = HostExample.startHost();
        module = HostExample.loadPermissionModule(host);
    }

    @Test
    public void checkReportsAllFilesAccess() {
        // Setting the app op to MODE_ALLOWED is the only change between these two checks, and it
        // turns the answer from false to true.
        assertFalse(module.fileIoCheckPermission());
        HostExample.allowAllFilesAccess(host, AppOpsManager.MODE_ALLOWED);
        assertTrue(module.fileIoCheckPermission());
    }

    @Test
    public void applyOpensAllFilesAccessScreenForThisApp() {
        module.fileIoApplyPermission(answers::add);
        ShadowActivity.IntentForResult screen = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.intent.getAction());
        // The data URI carries this app's package, so the settings screen opens for this app
        // alone.
        assertEquals("package:con.fddh.aiall", screen.intent.getDataString());
        assertEquals(1027, screen.requestCode);
        // Nothing is answered while the screen is open; the callback waits for its result.
        assertTrue(answers.isEmpty());
        // The user allows access there, and the runtime hands the screen's result to the module.
        HostExample.allowAllFilesAccess(host, AppOpsManager.MODE_ALLOWED);
        // RESULT_CANCELED is passed even though access was just allowed, and the expected answer
        // is still true, so the app op decides the result, not the result code.
        module.onActivityResult(1027, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(Map.of("applyRes", true)), answers);
    }

    @Test
    public void belowAndroid11RequestsRuntimePermissionsAndCheckPasses() {
        // Forcing SDK_INT to Q (Android 10) takes the runtime-permission branch instead of opening
        // the settings screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        module.fileIoApplyPermission(answers::add);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(222, request.requestCode);
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        // The callback already answers true here, with no permission result dispatched.
        assertEquals(List.of(Map.of("applyRes", true)), answers);
        assertTrue(module.fileIoCheckPermission());
    }
}
