/*
 * Two ways to get GPS fixes. start registers one shared listener on the main looper and fans each
 * fix out to the listeners passed in; stop removes it. oneTimeLocation registers a separate
 * temporary listener that removes itself after the first fix, so it works apart from start/stop.
 * Both convert Android Location objects with toSystemLocation.
 */
package net.belteria.common.util

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import net.belteria.common.geo.Coordinate
import net.belteria.common.logger.Logging

/**
 * GPS fixes of the device, handed to every listener between start and stop.
 */
class SystemLocationProvider(private val listeners: List<Listener>, private val context: Context) {

    interface Listener {
        fun onUpdate(location: SystemLocation)
    }

    private val logger = Logging.logger("SystemLocationProvider")
    /**
     * The LocationManager is fetched once, when the provider is created.
     */
    private val locationManager =
        context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val systemLocation = location.toSystemLocation()
            // Runs on the main looper, so each onUpdate runs on the main thread, in list order.
            listeners.forEach { it.onUpdate(systemLocation) }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Without the location permission nothing is requested and no update comes.
     */
    fun start() {
        // Checked once, at start. If permission is missing, the call is logged as an error and no
        // updates are registered.
        if (!Permissions.hasLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)) {
            logger.error { "start() without location permission" }
            return
        }
        // At most one fix a second; the listeners filter by distance and time themselves.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper())
    }

    /**
     * Removes only the shared listener. A pending oneTimeLocation keeps waiting.
     */
    fun stop() {
        locationManager.removeUpdates(locationListener)
    }

    /**
     * Waits for the next GPS fix; the listeners are not told of it.
     */
    suspend fun oneTimeLocation(): SystemLocation = suspendCancellableCoroutine { continuation ->
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Unregisters itself after the first fix, so at most one result is delivered.
                locationManager.removeUpdates(this)
                // After cancellation the continuation is no longer active, and a late fix is
                // dropped.
                if (continuation.isActive) continuation.resume(location.toSystemLocation())
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // Cancelling the waiting coroutine unregisters the listener, so GPS does not keep running
        // for nobody.
        continuation.invokeOnCancellation { locationManager.removeUpdates(listener) }
        // Minimum time and distance are zero, so the first fix available is taken.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
    }

    /**
     * Altitude and speed become null when the fix lacks them. level is left at its default null.
     * Mock detection uses isMock on Android 12 (S) and later, and isFromMockProvider before that.
     * time is epoch milliseconds.
     */
    @Suppress("DEPRECATION")
    private fun Location.toSystemLocation() = SystemLocation(
        wgs84 = Coordinate(latitude, longitude),
        accuracy = accuracy.toDouble(),
        altitude = if (hasAltitude()) altitude else null,
        speed = if (hasSpeed()) speed.toDouble() else null,
        isMockLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider,
        timeStamp = DateTime(time),
    )
}
