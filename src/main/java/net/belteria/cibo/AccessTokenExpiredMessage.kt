/*
 * Yields the same fixed expired-token text as its check-in counterpart, as a function object.
 */
package net.belteria.cibo

internal object AccessTokenExpiredMessage : () -> Any {
    override fun invoke() = "AccessToken expired"
}
