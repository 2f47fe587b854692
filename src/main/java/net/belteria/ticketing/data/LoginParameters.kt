/*
 * Serializable login result holding an access token and its expiresIn value.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginParameters(
    val accessToken: String,
    val expiresIn: Long
)
