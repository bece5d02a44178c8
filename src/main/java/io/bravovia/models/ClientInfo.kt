/*
 * Gathers a JSON-serializable description of the host app. It holds the package name, the
 * capability flags, the granted and requested permissions, and the version. Each call to the
 * factory queries the context afresh, combining PackageInfo with ClientFeatures.create and
 * PermissionManager.
 */
package io.bravovia.models

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.extensions.compatVersionCode
import io.bravovia.extensions.getPackageInfo
import io.bravovia.managers.PermissionManager

@JsonClass(generateAdapter = true)
internal data class ClientInfo(
    @Json(name = "appId") val appId: String,
    @Json(name = "features") val features: ClientFeatures,
    @Json(name = "permissions") val permissions: List<String>,
    @Json(name = "requestedPermissions") val requestedPermissions: List<String>,
    @Json(name = "version") val version: Long?,
    @Json(name = "versionName") val versionName: String?
) {
    companion object Factory {

        fun create(context: Context): ClientInfo {
            // The package info may be null. In that case version and versionName are sent as null,
            // while the other fields are still filled.
            val info = context.getPackageInfo(0)
            val packageName = context.packageName
            val features = ClientFeatures.create(context)
            val permissions = PermissionManager.getGranted(context)
            val requestedPermissions = PermissionManager.get(context)
            val version = info?.compatVersionCode
            val versionName = info?.versionName
            // appId comes from context.packageName rather than from the package info, so it is
            // present even when info is null.
            return ClientInfo(packageName, features, permissions, requestedPermissions, version, versionName)
        }

    }


}
