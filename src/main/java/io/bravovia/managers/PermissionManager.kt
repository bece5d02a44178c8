package io.bravovia.managers

import android.content.Context
import android.content.pm.PackageManager
import io.bravovia.extensions.getPackageInfo

/**
 * Both lists are empty when package info can't be read or no permission is requested.
 */
internal object PermissionManager {

    /**
     * The permissions the app's manifest requests.
     */
    fun get(context: Context): List<String> =
        context.getPackageInfo(PackageManager.GET_PERMISSIONS)?.requestedPermissions?.toList().orEmpty()

    /**
     * The requested permissions that are granted now.
     */
    fun getGranted(context: Context): List<String> = get(context).filter(PermissionChecker(context)::isGranted)
}
