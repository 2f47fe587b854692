/*
 * Holds a purchased ticket's tariff areas and route areas as decoded from serialized data.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

/**
 * Both properties can be reassigned and default to empty lists when their keys are absent.
 */
@Serializable
data class PurchaseTicketDetail(
  @SerialName("TariffArea")
  var tariffAreas: List<String> = emptyList(),
  @SerialName("RouteArea")
  var routeAreas: List<RelationArea> = emptyList(),
)
