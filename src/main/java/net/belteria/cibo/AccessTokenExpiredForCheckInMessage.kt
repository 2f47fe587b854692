/*
 * Function object that yields a fixed expired-access-token text each time it is invoked.
 */
package net.belteria.cibo

internal object AccessTokenExpiredForCheckInMessage : () -> Any {
    override fun invoke() = "AccessToken expired"
}
