/*
 * Holds the runtime permissions the camera screen needs and checks whether all of them are
 * granted.
 */
package id.my.imocam.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionManager {

    // Camera for the selfie, location for the coordinates and address stamped on it.
    val REQUIRED_PERMISSIONS = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * This is false as soon as any one permission is not granted, so fine and coarse location must
     * both be granted.
     */
    fun hasAllPermissions(context: Context): Boolean = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
