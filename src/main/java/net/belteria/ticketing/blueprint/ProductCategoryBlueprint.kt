/*
 * Models a product category decoded from JSON with capitalized keys; Description and Name go
 * through DescriptionSerializer, so each may be an object or a bare string.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductCategoryBlueprint(
	@SerialName("Tariff") var tariff: String? = "",
	@SerialName("TariffDisplay") var tariffDisplay: String? = "",
	@SerialName("Description")
	@Serializable(with = DescriptionSerializer::class)
	var description: Map<String, String> = emptyMap(),
	@SerialName("Name")
	@Serializable(with = DescriptionSerializer::class)
	var name: Map<String, String> = emptyMap(),
	@SerialName("Sort") var sort: Int = -1
)
