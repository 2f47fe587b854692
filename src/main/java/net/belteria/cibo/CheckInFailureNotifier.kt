/*
 * Forwards the error captured at construction to a delegate's onCheckInFailed when invoked.
 */
package net.belteria.cibo

internal class CheckInFailureNotifier(private val error: Error) : (Controller.Delegate) -> Unit {

    override fun invoke(it: Controller.Delegate) {
        it.onCheckInFailed(error)
    }

}
