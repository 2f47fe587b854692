/*
 * Delegate callback that forwards its stored error to onCheckInFailed when invoked.
 */
package net.belteria.cibo

internal class SendCheckInRequestFailure(
    private val error: Error
) : (Controller.Delegate) -> Unit{

    override fun invoke(delegate: Controller.Delegate) {
        delegate.onCheckInFailed(error)
    }

}
