/*
 * Builds, on each invocation, a missing-coordinates message from the check-in stop's name and
 * global id.
 */
package net.belteria.cibo

internal class CheckInCannotVerifyStopMessage(
    private val withData: CheckInData,
) : () -> String {

    override fun invoke() =
        "Can not verify stop '${withData.stop.name}' (${withData.stop.globalId}) because no coordinates have been specified"
}
