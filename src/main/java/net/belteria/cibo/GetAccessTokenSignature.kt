/*
 * Returns a constant call-signature string for getAccessToken, built only when invoked.
 */
package net.belteria.cibo

internal object GetAccessTokenSignature : Function0<String> {
    override fun invoke() = "getAccessToken()"
}
