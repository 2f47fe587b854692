/*
 * Provides the default ServiceNotificationBuilder used by ForegroundService at start and by Proxy
 * after check-in. Both notifications take the app's label as their title. The check-in text shows
 * the ticket's validFrom as HH:mm together with the stop name from the check-in data.
 */
@file:JvmName("ServiceNotificationBuilderKt")

package net.belteria.cibo.service

import android.app.Notification
import android.content.Context

import net.belteria.cibo.CheckInData
import net.belteria.cibo.Ticket
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601

/**
 * A var, so the host app can assign its own builder; each use reads the current value.
 */
var defaultServiceNotificationBuilder: ServiceNotificationBuilder = object : ServiceNotificationBuilder {
    override fun buildServiceStartedNotification(
        context: Context,
        builder: Notification.Builder
    ): Notification {
        return builder
            .setContentTitle(context.applicationName())
            .setContentText("CheckIn wir vorbereitet.")
            .build()
    }

    override fun buildUserCheckedInNotification(
        context: Context,
        checkInData: CheckInData,
        ticket: Ticket,
        builder: Notification.Builder
    ): Notification {
        // An unparsable validFrom falls back to a newly constructed DateTime instead of failing.
        val validFrom = ticket.validFrom.parseIso8601() ?: DateTime()
        return builder
            .setContentTitle(context.applicationName())
            .setContentText("Eingecheckt um ${validFrom.format("HH:mm")} Uhr bei Haltestelle ${checkInData.stop.name}")
            .build()
    }
}

/**
 * A labelRes of 0 means the label has no resource, so the literal nonLocalizedLabel is used
 * instead.
 */
private fun Context.applicationName(): String {
    val resourceId = applicationInfo.labelRes
    return if (resourceId == 0) {
        applicationInfo.nonLocalizedLabel.toString()
    } else {
        getString(resourceId)
    }
}
