/*
 * Contract for saving, reading, checking and deleting stored login parameters.
 */
package net.belteria.ticketing.provider.offline

import net.belteria.ticketing.data.LoginParameters

interface TokenOfflineProvider {
    fun saveLoginParameters(loginParameters: LoginParameters)
    fun readLoginParameters(): LoginParameters?
    fun deleteToken()
    fun hasLoginParameters(): Boolean
}
