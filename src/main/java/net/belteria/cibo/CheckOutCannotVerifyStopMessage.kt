/*
 * Builds the same missing-coordinates text as the check-in variant, but takes the Stop directly.
 */
package net.belteria.cibo

internal class CheckOutCannotVerifyStopMessage(
    private val stop: Stop,
) : () -> String {

    override fun invoke() =
        "Can not verify stop '${stop.name}' (${stop.globalId}) because no coordinates have been specified"
}
