/*
 * Builds its text only when invoked, naming the notification and the stop; a null stop appears as
 * null.
 */
package net.belteria.cibo

internal class SupervisorNotificationLog(
    private val notification: Notification,
    private val stop: Stop?
) : () -> Any? {
    override fun invoke(): Any? =
        "Received notification: $notification. stop = $stop"
}
