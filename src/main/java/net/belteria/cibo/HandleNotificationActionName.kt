/*
 * A lambda that returns the notification action handler signature as plain text.
 */
package net.belteria.cibo

internal val HandleNotificationActionName = { "handleNotificationAction(notificationCode:actionCode:)" }
