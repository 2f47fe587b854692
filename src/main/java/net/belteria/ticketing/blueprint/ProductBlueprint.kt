/*
 * Abstract base whose subclasses must each provide these four nullable, mutable product fields.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.Serializable

@Serializable
abstract class ProductBlueprint {
	abstract var efaId: String?
	abstract var name: String?
	abstract var shortDescription: Map<String, String>?
	abstract var description: Map<String, String>?
}
