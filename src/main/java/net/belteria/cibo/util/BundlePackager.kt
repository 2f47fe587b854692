/*
 * Decides when a tracking bundle should be built for a ticket and hands the assembly to the
 * tracking library's packager. Outside a check-out, bundleToSend sends only when the config flag
 * is set, the packager isn't paused, waitUntil has passed and ten minutes have elapsed since the
 * last send or ticket validity. A check-out skips all of these checks. The builder supplies
 * events, beacons, logs and last-sent info, and getAdditionalInfo adds device and check-in stop
 * data.
 */
package net.belteria.cibo.util

import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.DeviceInfo
import net.belteria.common.util.ISO8601Formatter
import net.belteria.tracking.Bundle
import net.belteria.tracking.BundleBuilder
import net.belteria.tracking.util.DataVersion

class BundlePackager(val config: Configuration, val checkInStop: Stop, val ticket: Ticket, private val bundleBuilder: BundleBuilder) {
    /**
     * Falls back to the configured current time if the ticket's validFrom fails to parse, so the
     * interval check still has a baseline.
     */
    private val validFrom = ISO8601Formatter.parse(ticket.validFrom) ?: config.currentTime()
    /**
     * Set to construction time, so no extra wait applies until a caller moves it forward.
     */
    var waitUntil = DateTime()
    var paused = false

    fun resume() {
        paused = false
    }

    fun pause() {
        paused = true
    }

    fun bundleToSend(context: Context, isCheckOut: Boolean = false): Pair<Bundle, BundleBuilder.LastSentInfo>? {

        // A check-out always passes; otherwise both the config flag and an unpaused state are
        // needed.
        if (!isCheckOut && !(config.has10MinutePackageSupport && !paused)) {
            return null
        }

        val lastSentInfo = bundleBuilder.lastSentInfo

        // Outside of a check-out, a package is only created every 10 minutes.
        if (!isCheckOut) {
            val now = DateTime()
            // No package before the configured wait time has passed.
            if (now < waitUntil) return null
            // No package if less than 10 minutes passed since the last one (or since the ticket became valid).
            if (now.minus(lastSentInfo?.datetime ?: validFrom) < 60.0 * 10)
                return null
        }

        val events = bundleBuilder.events
        val beacons = bundleBuilder.beacons
        val logs = bundleBuilder.logs
        return net.belteria.tracking.BundlePackager().getPackage(
            ticket.tripId,
            config.client,
            events,
            beacons,
            lastSentInfo,
            getAdditionalInfo(context),
            config.currentTime(),
            logs,
            {
                // Check given to the library packager, which tests values against the configured
                // area of validity.
                config.areaOfValidity.isAllowed(it)
            }
        )
    }

    private fun getAdditionalInfo(context: Context): Bundle.AdditionalInfo {
        // Device info is read fresh from the context on every call.
        val deviceInfo = DeviceInfo(context)
        return Bundle.AdditionalInfo(
            deviceInfo.name,
            deviceInfo.version,
            deviceInfo.deviceName,
            deviceInfo.deviceModel,
            deviceInfo.appVersion,
            DataVersion.fromContext(context).name,
            deviceInfo.appName,
            "CiBo",
            "1.3.2",
            checkInStop.globalId,
            validFrom,
            checkInStop.wgs84
        )
    }
}
