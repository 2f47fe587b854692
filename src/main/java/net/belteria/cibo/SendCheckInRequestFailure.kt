package net.belteria.cibo

import kotlin.jvm.internal.Ref

/**
 * Delegate callback reporting a check-in request error through onCheckInFailed.
 */
internal class SendCheckInRequestFailure(
    // Read when invoked, so a later reassignment of the captured error is seen.
    private val error: Ref.ObjectRef<Error>
) : (Controller.Delegate) -> Unit{
    /**
     * Reads the element at call time, not at construction.
     */
    override fun invoke(delegate: Controller.Delegate) {
        delegate.onCheckInFailed(error.element)
    }

}
