/*
 * Returns a constant call-signature string for deleteAccessToken, built only when invoked.
 */
package net.belteria.cibo

internal object DeleteAccessTokenSignature : Function0<String> {
    override fun invoke() = "deleteAccessToken()"
}
