/*
 * BelteriaAuth variant that carries only a bearer access token.
 */
package net.belteria.common.http.auth

data class BearerTokenAuth(
    val accessToken: String
) : BelteriaAuth() {

}
