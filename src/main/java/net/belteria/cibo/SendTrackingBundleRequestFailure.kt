/*
 * Delegate callback that forwards its stored error to onCheckOutFailed, not to the check-in
 * failure hook.
 */
package net.belteria.cibo

internal class SendTrackingBundleRequestFailure(
    private val error: Error
) : (Controller.Delegate) -> Unit{
    override fun invoke(delegate: Controller.Delegate) {
        delegate.onCheckOutFailed(error)
    }
}
