/*
 * Callback that builds a copy of the notification carrying the stored stop, which may be null, and
 * passes it to onDisplayNotification.
 */
package net.belteria.cibo

internal class SupervisorDisplayNotification(
    private val notification: Notification,
    private val stop: Stop?
) : (Controller.Delegate) -> Unit {
    override fun invoke(delegate: Controller.Delegate) {
        val result = notification.copy(stop = stop)
        return delegate.onDisplayNotification(result)
    }
}
