/*
 * Contract for storing an access token and checking whether it is still valid.
 */
package net.belteria.cibo

interface AuthorizationManager {
    fun isLoggedIn(): Boolean
    fun isAccessTokenValid(): Boolean
    fun isAccessTokenValidForCheckIn(): Boolean
    fun login(accessToken: String, expiresIn: Long)
    fun logout()
    fun accessToken(): Token?
}
