/*
 * Function object returning the fixed label that names the callDelegates(log:,func:) call.
 */
package net.belteria.cibo

internal object CallDelegatesLog : () -> String {

    override fun invoke() = "callDelegates(log:,func:)"

}
