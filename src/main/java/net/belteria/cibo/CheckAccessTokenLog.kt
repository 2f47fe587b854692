/*
 * Returns the fixed label naming the checkAccessToken() call when invoked.
 */
package net.belteria.cibo

internal object CheckAccessTokenLog : () -> Any {

    override fun invoke() = "checkAccessToken()"
}
