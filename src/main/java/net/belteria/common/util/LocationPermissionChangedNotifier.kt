/*
 * Reports GPS provider switches to the callback, with enabling mapped to ALWAYS and disabling to
 * DENIED. The listener is registered in init, and only when fine location permission is already
 * granted. stop() removes it.
 */
package net.belteria.common.util

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

class LocationPermissionChangedNotifier(val context: Context, val callback: (Permissions.LocationPermission) -> Unit) {
    private val locationManager = context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
            callback(true.toPermission())
        }

        override fun onProviderDisabled(provider: String) {
            callback(false.toPermission())
        }

    }

    init {
        if (Permissions.hasLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)) {
            // Requests updates at most every 60 000 ms (1000*60) or 5 metres; the location fixes
            // themselves are ignored, and only provider changes reach the callback.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000*60, 5f, locationListener)
        }
    }

    /**
     * Until this is called, the LocationManager keeps the listener and keeps invoking the
     * callback.
     */
    fun stop() {
        locationManager.removeUpdates(locationListener)
    }

    private fun Boolean.toPermission(): Permissions.LocationPermission {
        return if (this) {
             Permissions.LocationPermission.ALWAYS
        } else {
            Permissions.LocationPermission.DENIED
        }
    }

}
