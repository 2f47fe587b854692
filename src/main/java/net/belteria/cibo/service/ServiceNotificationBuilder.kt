/*
 * Defines how the service's two notifications get their content from a builder prepared by
 * ForegroundService: one when the service starts, one after check-in.
 */
package net.belteria.cibo.service

import android.app.Notification
import android.content.Context

import net.belteria.cibo.CheckInData
import net.belteria.cibo.Ticket

interface ServiceNotificationBuilder {
    fun buildServiceStartedNotification(context: Context, builder: Notification.Builder): Notification
    fun buildUserCheckedInNotification(context: Context, checkInData: CheckInData, ticket: Ticket, builder: Notification.Builder): Notification
}
