/*
 * Builds an area-number log message, producing the text only when invoked.
 */
package net.belteria.ticketing.validator

internal class AreaNumberLog(
    private val areaNumber: String?,
) : () -> Any? {

    override fun invoke(): Any = "areaNumber: $areaNumber"
}
