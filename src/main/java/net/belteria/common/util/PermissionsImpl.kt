/*
 * Implements the Android side of Permissions, with the JvmName making these top-level functions
 * visible to Java as PermissionsKt. Whether permission is held depends only on
 * ACCESS_FINE_LOCATION. A request launches RequestPermissionActivity and hands it the suspended
 * coroutine's continuation.
 */
@file:JvmName("PermissionsKt")

package net.belteria.common.util

import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlin.coroutines.suspendCoroutine
import net.belteria.common.logger.Logging

private val logger = Logging.logger("Permissions")

internal suspend fun requestLocationPermissionImpl(context: Context, permission: Permissions.LocationPermission): Boolean {
    val hasPermissions = hasLocationPermissionImpl(context, permission)
    logger.debug { "hasPermissions: $hasPermissions" }
    if (hasPermissions) return true
    // The continuation is handed over before the activity starts; this call returns only once that
    // continuation is resumed.
    return suspendCoroutine { continuation ->
        RequestPermissionActivity.setContinuation(continuation)
        val intent = Intent(context.ctx, RequestPermissionActivity::class.java)
        intent.putExtra("Permissions", android.Manifest.permission.ACCESS_FINE_LOCATION)
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.ctx.startActivity(intent)
    }
}

internal fun hasLocationPermissionImpl(context: Context, permission: Permissions.LocationPermission): Boolean {
    val result = ContextCompat.checkSelfPermission(context.ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)
    return result == PackageManager.PERMISSION_GRANTED
}

fun isLocationServiceEnabledImpl(context: Context): Boolean {
    val locationManager = context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
    // Only the GPS provider counts, so network location alone gives false.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

fun hasReducedAccuracyInformationImpl(context: Context): Boolean {
    return false
}
