/*
 * Holds an error and, when invoked with a delegate, reports it through onCheckInFailed.
 */
package net.belteria.cibo

internal class SendCheckInConfirmedFailure(
    private val confirmedError: Error
) : (Controller.Delegate) -> Unit {
    override fun invoke(delegate: Controller.Delegate) {
        delegate.onCheckInFailed(confirmedError)
    }
}
