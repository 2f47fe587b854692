/*
 * Carries one user's ticket entitlement decoded by kotlinx.serialization, mapping each property to
 * a capitalized JSON key; both timestamps go through an ISO 8601 serializer.
 */
package net.belteria.ticketing.data.personalization

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Absent "EligibleUntil" or "Created" decode as null and an absent "Ticket" as an empty list,
 * while "Annotation" has no default.
 */
@Serializable
class TicketEntitlement(
    @SerialName("ID")
    val id: Long,
    @SerialName("UserID")
    val userId: Long,
    @SerialName("Annotation")
    val annotation: String?,
    @Serializable(ISO8601DateTimeSerializer::class)
    @SerialName("EligibleUntil")
    val eligibleUntil: DateTime? = null,

    @Serializable(ISO8601DateTimeSerializer::class)
    @SerialName("Created")
    val created: DateTime? = null,

    @SerialName("Ticket")
    val tickets: List<PersonalizationTicket> = listOf(),
)
