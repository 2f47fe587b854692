/*
 * Holds field names under the JSON key "Fields", defaulting to an empty list when omitted.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class CreditRestrictions(
    @SerialName("Fields")
    public var fields: List<String> = listOf()
)
