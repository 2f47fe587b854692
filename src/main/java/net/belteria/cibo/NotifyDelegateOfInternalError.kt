/*
 * Passes a check-in failure with an internal-error code, built anew on each call, to a delegate.
 */
package net.belteria.cibo

internal object NotifyDelegateOfInternalError : (Controller.Delegate) -> Unit {

    override fun invoke(it: Controller.Delegate) = it.onCheckInFailed(
        ControllerImpl.checkInError(ErrorCode.InternalError))
}
