package com.ixvoza.netperform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * NetPerformContext.Permissions: the runtime permissions the SDK needs and the usage access state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class PermissionsTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
    }

    @Test
    public void missingPermissionsUntilGranted() {
        List<String> missing = Arrays.asList(NetPerformContext.Permissions.getRequiredPermissionsNotGranted());
        assertTrue(missing.toString(), missing.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)));
        // Not declared by the host, so not asked for (call log), or not needed when targeting R+.
        assertFalse(missing.contains(Manifest.permission.READ_CALL_LOG));
        assertFalse(missing.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        assertFalse(NetPerformContext.Permissions.hasRequiredPermissionsGranted());

        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions that were reported missing; afterwards none may remain
        // missing.
        Shadows.shadowOf(app).grantPermissions(missing.toArray(new String[0]));

        assertArrayEquals(new String[0], NetPerformContext.Permissions.getRequiredPermissionsNotGranted());
        assertTrue(NetPerformContext.Permissions.hasRequiredPermissionsGranted());
    }

    @Test
    public void usageAccessState() {
        // The host declares no usage access permission: from Android N usage access is required.
        NetPerformContext.Permissions.hasRequiredPermissionsGranted();
        assertTrue(NetPerformContext.Permissions.isUsageAccessPermissionRequired());
        assertEquals(NetPerformContext.Permissions.UsageAccessState.MISSING_MANIFEST_DECLARATION,
                NetPerformContext.Permissions.getUsageAccessState());

        // Declared, but the user has not allowed it (the app-op is at its default).
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_DEFAULT stands for "not allowed by the user" here; the state must then be
        // PERMISSION_NOT_GRANTED, not GRANTED.
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Edits the package info the shadow package manager reports, so the declaration appears
        // without a manifest change.
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> declared = new java.util.ArrayList<>(Arrays.asList(info.requestedPermissions));
        // Both names are declared together; the test declares them as a pair.
        declared.add(Manifest.permission.PACKAGE_USAGE_STATS);
        declared.add("android.permission.READ_NETWORK_USAGE_HISTORY");
        info.requestedPermissions = declared.toArray(new String[0]);
        NetPerformContext.Permissions.hasRequiredPermissionsGranted();
        assertTrue(NetPerformContext.Permissions.isUsageAccessPermissionRequired());
        assertEquals(NetPerformContext.Permissions.UsageAccessState.PERMISSION_NOT_GRANTED,
                NetPerformContext.Permissions.getUsageAccessState());

        // Allowed in the settings.
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        NetPerformContext.Permissions.hasRequiredPermissionsGranted();
        // Once the app-op is MODE_ALLOWED, usage access is no longer reported as required.
        assertFalse(NetPerformContext.Permissions.isUsageAccessPermissionRequired());
        assertEquals(NetPerformContext.Permissions.UsageAccessState.GRANTED,
                NetPerformContext.Permissions.getUsageAccessState());
    }
}
