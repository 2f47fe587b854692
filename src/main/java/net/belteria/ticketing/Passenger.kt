/*
 * Holds a passenger's gender, names and birth date as a mutable record that kotlinx.serialization
 * can encode and decode.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Omitted names decode as empty strings; gender and birthDate have no defaults, and birthDate goes
 * through ISO8601DateTimeSerializer.
 */
@Serializable
data class Passenger(
    var gender: Gender?,
    var firstName: String? = "",
    var lastName: String? = "",
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var birthDate: DateTime?
)
