package net.belteria.cibo

/**
 * Lambda yields the labelled signature of the notification action handler.
 */
private val HandleNotificationActionName = { "handleNotificationAction(notificationCode:actionCode:)" }
