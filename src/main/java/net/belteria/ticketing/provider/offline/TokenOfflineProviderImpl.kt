/*
 * Stores LoginParameters as a JSON string under one settings key. Saving overwrites the key and
 * deleting removes it. Reading returns null when nothing is stored. hasLoginParameters checks only
 * that the key exists and does not decode its value.
 */
package net.belteria.ticketing.provider.offline

import kotlinx.serialization.serializer

import net.belteria.ticketing.jsonTicketingParser
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.util.MultiplatformSettings

class TokenOfflineProviderImpl : TokenOfflineProvider {

    private val multiplatformSettings = MultiplatformSettings()
    private val loginParametersStorageKey = "loginParametersStorageKey"

    override fun saveLoginParameters(loginParameters: LoginParameters) {
        val loginStorage =
            jsonTicketingParser.encodeToString(
                jsonTicketingParser.serializersModule.serializer<LoginParameters>(),
                loginParameters
            )
        multiplatformSettings.setString(loginParametersStorageKey, loginStorage)
    }

    override fun readLoginParameters(): LoginParameters? {
        // A missing key reads as the empty-string default, which maps to null below.
        val loginStorage = multiplatformSettings.getString(loginParametersStorageKey, "")
        return if (loginStorage.isNotEmpty()) {
            jsonTicketingParser.decodeFromString(LoginParameters.serializer(), loginStorage)
        } else {
            null
        }
    }

    override fun deleteToken() {
        multiplatformSettings.remove(loginParametersStorageKey)
    }

    override fun hasLoginParameters(): Boolean {
        // True for any value stored under the key, even one that would fail to decode.
        return multiplatformSettings.contains(loginParametersStorageKey)
    }

}
