/*
 * Keeps one access token per configuration in user preferences, decoding it again on every read
 * and committing on every write. Login stores the token with an expiry computed from the current
 * time, and the validity checks compare that expiry against the time of the call.
 */
package net.belteria.cibo

import net.belteria.cibo.configuration.Configuration
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.UserPreferences

class AuthorizationManagerImpl(private val config: Configuration, context: Context): AuthorizationManager {
    private val logger: Logger = Logging.logger("Authorization")

    private val userPreferences: UserPreferences = context.getUserPreferences()

    /**
     * Including config.key gives each configuration its own stored token.
     */
    private val tokenKey = "CiBo.AuthToken.${config.key}"
    private var token: Token?
        get() = Token.fromJson(userPreferences.getString(tokenKey))
        set(value) {
            if(value != null) {
                userPreferences.setString(tokenKey, value.toJson())
            } else {
                userPreferences.remove(tokenKey)
            }
            // Commit runs after both storing and removing, so a logout is persisted just like a
            // login.
            userPreferences.commit()
        }

    override fun isLoggedIn(): Boolean = token != null

    override fun login(accessToken: String, expiresIn: Long) {
        // Expiry is the current time advanced by expiresIn.
        val token = Token(accessToken, DateTime().plus(expiresIn))
        logger.debug { "LogIn with accessToken \"$token\"" }
        this.token = token
    }

    override fun logout() {
        logger.debug { "Logout" }
        token = null
    }

    override fun accessToken(): Token? = token

    override fun isAccessTokenValid(): Boolean {
        // A missing token or expiry returns false from inside the expression; zero remaining time
        // still counts as valid.
        return (accessToken()?.expiresOn?.minus(DateTime()) ?: return false) >= 0.0
    }

    override fun isAccessTokenValidForCheckIn(): Boolean {
        // Remaining time until expiry; a missing token or expiry means not valid.
        val validityDuration = accessToken()?.expiresOn?.minus(DateTime()) ?: return false
        // Token is only valid for Check-In when it is still valid for at least minTokenValidityForCheckIn

        return validityDuration >= 0.0 && validityDuration >= config.minTokenValidityForCheckIn
    }
}
