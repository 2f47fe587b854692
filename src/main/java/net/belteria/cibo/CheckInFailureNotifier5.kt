package net.belteria.cibo

/**
 * Same behaviour as CheckInFailureNotifier: forwards the stored error to onCheckInFailed.
 */
internal class CheckInFailureNotifier5(private val error: Error) :
    (Controller.Delegate) -> Unit {

    override fun invoke(it: Controller.Delegate) {
        it.onCheckInFailed(error)
    }
}
