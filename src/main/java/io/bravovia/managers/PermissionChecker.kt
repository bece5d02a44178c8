package io.bravovia.managers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

internal class PermissionChecker(private val context: Context) {

    /**
     * Checks this process's own pid and uid, so the answer is this app's grant, not a caller's.
     */
    fun isGranted(permission: String): Boolean =
        context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED

    fun hasBackgroundLocation(): Boolean = isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    fun hasCoarseLocation(): Boolean = isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasGpsLocation(): Boolean = isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
}
