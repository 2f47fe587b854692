/*
 * Returns the label for the check-in variant of the access-token check.
 */
package net.belteria.cibo

internal object CheckAccessTokenForCheckInLog : () -> Any {

    override fun invoke() = "checkAccessTokenForCheckIn()"
}
